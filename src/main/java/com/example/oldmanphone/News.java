/*
 * Shows a list of news items fetched as JSON rows through httpjson, drawn by MyAdapter with an
 * image row, a text-only row or a blank row. getnewslist sends action, vid, sid and a new/old
 * flag. Its success handler merges rows into arraylist and tracks the lowest id seen in lastid,
 * which the footer button uses to page further. The menu button opens Newssort for a result, whose
 * result code becomes the new sid and resets the list. Tapping a row opens Web for that item's id,
 * and row images download asynchronously into the app's newsimage folder.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class News extends Activity{

	 //用于提示加载信息的组件
	 private ProgressBar busy;
	 private ListView listview;
	 private Button footbutton;
	 private TextView navigationTitle;
	 /**
	  * Request code for Newssort; onActivityResult matches on it.
	  */
	 final int _selsortbtn=1;
	 /**
	  * These are static, so they outlive one instance of the activity; onDestroy ends the process,
	  * which clears them.
	  */
	 private static int lastid=0;
	 private static int maxid=0;
	 private static int SID=0;
	 private static int Gettype=0;
	 
	 private Button noworknettext;
	 
	 downloadimage taskimage;
	 
	 private httpjson jsontask = null;
	 
	 private ArrayList<newsInfo> arraylist=new ArrayList<newsInfo>();
	 
	 private MyAdapter adapter;
     String newsimagepath = "";
	 
	 private class MyAdapter extends BaseAdapter
	 {
		private LayoutInflater mInflater;
		
		public MyAdapter()
		{
		 mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return arraylist.size();
		}
		@Override
		public int getItemViewType(int pos) {
			// Type 1 is a row with image, 2 a text-only row, and 0 a blank layout for a null
			// entry. getViewTypeCount returns 3 to cover 0 to 2, so a recycled view always has the
			// same type and the tag casts below hold.
			return arraylist.get(pos)==null ? 0: arraylist.get(pos).type;
		}
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder1 = null;
		    ViewHolder2 holder2 = null;
			holdernull holdernull =null;
		int  type = getItemViewType(position);
		if(convertView==null)
		{
			switch(type)
			{
			   case 0:
				   holdernull = new holdernull();
				   convertView = mInflater.inflate(R.layout.activity_null,parent,false);
				   convertView.setTag(holdernull);
					break;
				case 1:
					holder1 = new ViewHolder1();
					convertView = mInflater.inflate(R.layout.activity_news_item1,parent,false);
					holder1.title = ((TextView) convertView.findViewById(R.id.title));
				    holder1.image = ((ImageView) convertView.findViewById(R.id.imageView1));
				    holder1.content = ((TextView) convertView.findViewById(R.id.content));
				    holder1.progressbar = ((ProgressBar) convertView.findViewById(R.id.progressBar1));
					convertView.setTag(holder1);
					break;
				case 2:
					holder2 = new ViewHolder2();
					convertView = mInflater.inflate(R.layout.activity_news_item2, parent, false);
					holder2.title = ((TextView) convertView.findViewById(R.id.title));
				    holder2.content = ((TextView) convertView.findViewById(R.id.content));
				    convertView.setTag(holder2);
					break;
				default:
					break;
			}
			}
			else
			{
				switch(type)
				{
				case 0:
					holdernull =(holdernull)convertView.getTag();
					break;
					case 1:
						 holder1 =(ViewHolder1)convertView.getTag();
						break;
					case 2:
						holder2 =(ViewHolder2)convertView.getTag();	
						break;	
					default:
						break;
				}

			}
			
			switch(type)
			{
				case 1:
                     // Index 1 of the row fills the title, 5 the content and 4 names the image
                     // file under uploadfile/s/.
                     holder1.title.setText(arraylist.get(position).info[1]);
                     holder1.content.setText(arraylist.get(position).info[5]);
				     // Each bind starts a fresh download, including for recycled rows.
				     loadimages(getString(R.string.app_url) + "uploadfile/s/" + arraylist.get(position).info[4], holder1.image, holder1.progressbar);
					break;
				case 2:
					holder2.title.setText(arraylist.get(position).info[1]);
		       	    holder2.content.setText(arraylist.get(position).info[5]);
					break;
				default:
					break;
			}
			return convertView;
		}
	 }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_news);
		ImageButton returnbtn=(ImageButton)findViewById(R.id.returnbtn);
		
		returnbtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		
		ImageButton menubtn=(ImageButton)findViewById(R.id.menubtn);
		
		menubtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(News.this, Newssort.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(intent, _selsortbtn);
			}

		});
		
		navigationTitle=(TextView)findViewById(R.id.navigationTitle);
		noworknettext=(Button)findViewById(R.id.noworknettext);
		noworknettext.setVisibility(View.GONE);
		noworknettext.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				getnewslist(SID,lastid,Gettype);
			}

		});
		busy = (ProgressBar) findViewById(R.id.progressBar1);
		busy.setVisibility(View.GONE);
		arraylist.clear();
		listview = (ListView)findViewById(R.id.listView1);
		listview.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Index 0 of the row is the item id passed as vid to the HTML page, with font size
				// 25.
				intent.putExtra("url", getString(R.string.app_url) + "APP/apphtml.php?action=showhtml&vid=" + arraylist.get(position).info[0]+"&fontsize=25");
				intent.setClass(News.this,Web.class);
				startActivity(intent);
			}
		});
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.activity_newsfooter, listview, false);
		listview.addFooterView(view);
	    footbutton = (Button) view.findViewById(R.id.button1);
	    footbutton.setVisibility(View.GONE);
	    // Tag "1" blocks clicks, meaning loading or nothing more; "0" allows a click. A click sets
	    // "1" before requesting, so repeated taps send one request.
	    footbutton.setTag("1");
	    footbutton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!v.getTag().toString().equals("1"))
				{
				((Button) v).setText(getString(R.string.loading));
			    v.setTag("1");
                // Passes lastid as vid with gettype 1, so the request is sent with gettype "old".
                getnewslist(SID,lastid,1);
				}
			}

		});
	    
	    // Folder handed to downloadimage for the row images.
	    newsimagepath = getApplicationContext().getFilesDir().getAbsolutePath() + "/newsimage";
	    
	    getnewslist(0,0,0);
	    
	    adapter = new MyAdapter();
	    
	    listview.setAdapter(adapter);   
	}
	
	/**
	 * Stores sid and gettype in the statics so the retry button repeats the same request from
	 * lastid. With no network it sends nothing. It shows the load-fail button on an empty list, or
	 * otherwise sets the footer to the connection-error text with tag "0" so a tap retries.
	 */
	private void getnewslist(int sid,int vid,int gettype)
	{
		SID = sid;
		Gettype = gettype;
		if(globalClass.Scannetword(this)<0)
		{ 
			if(arraylist.size()==0)
			{
				noworknettext.setText(getString(R.string.loadfail));
				noworknettext.setVisibility(View.VISIBLE);
			}
			else
			{
				footbutton.setText(getString(R.string.connectionErr));
				footbutton.setTag("0");
			}
		     return;
		}
		busy.setVisibility(View.VISIBLE);
		noworknettext.setVisibility(View.GONE);
		footbutton.setVisibility(View.GONE);
		
		// LinkedHashMap keeps the parameters in insertion order.
		Map<String, String> hashmap= new LinkedHashMap<String, String>();
		hashmap.put("0-action","getnewslist");
		hashmap.put("0-vid",String.valueOf(vid));
		hashmap.put("0-sid",String.valueOf(SID));
		if(gettype==0)
		 hashmap.put("0-gettype","new");
		else 
		 hashmap.put("0-gettype","old");
		
		String action = "adhtml_oldmanphone.php";
		
		jsontask = new httpjson(getString(R.string.app_url));
		
		jsontask.setTaskHandler(new httpjson.HttpTaskHandler(){
			@Override
			public void taskSuccessful(ArrayList<String[]> jsondata,String othervalue)
			{
			    try
			    {
				if(jsondata.size()>0)
				{
					// Row 0 is status: [0] "Y" means success and [1] "ok" means more pages. On
					// failure, [1] is the message shown on the retry button.
					if(jsondata.get(0)[0].equals("Y"))
					{
					
					// Rows are walked from first to last. An item whose id beats the current first
					// entry goes to the front, otherwise to the end. With ids [50, 40], 60 is put
					// first and 30 last.
					for(int i = 1; i < jsondata.size(); i++)
					{
						newsInfo amodel = new newsInfo();
						amodel.type = 1;
						// An empty image name selects the text-only layout.
						if(jsondata.get(i)[4].equals(""))
							amodel.type = 2;
						amodel.info = jsondata.get(i);
						if(arraylist.size()==0)
							arraylist.add(amodel);
						else if(Integer.parseInt(amodel.info[0])>Integer.parseInt(arraylist.get(0).info[0]))
							arraylist.add(0, amodel);
						else
							arraylist.add(amodel);
						// maxid keeps the highest id and lastid the lowest, with 0 meaning unset.
						// Ids 50 then 40 from a fresh start give maxid 50 and lastid 40.
						if(Integer.parseInt(amodel.info[0])>maxid)maxid=Integer.parseInt(amodel.info[0]);
						if(Integer.parseInt(amodel.info[0])<lastid||lastid==0)lastid=Integer.parseInt(amodel.info[0]);
					}
					adapter.notifyDataSetChanged();
					// "ok" makes the footer clickable for more; anything else shows no-more and
					// locks it with tag "1".
					if(jsondata.get(0)[1].equals("ok"))
					{
						footbutton.setText(getString(R.string.loadmore));
						footbutton.setTag("0");
					}
					else
					{
						footbutton.setText(getString(R.string.nomore));
                        footbutton.setTag("1");
					}
					footbutton.setVisibility(View.VISIBLE);
					}
					else
					{
					   noworknettext.setVisibility(View.VISIBLE);
						noworknettext.setText(jsondata.get(0)[1]);
					}
				}
			    }catch(Exception e){}
				busy.setVisibility(View.GONE);
			}
			
			@Override
			public void taskFailed(String othervalue)
			{
			 //提示请求出现了异常
			 busy.setVisibility(View.GONE);
			 // A failure on an empty list shows the full-screen retry button. Otherwise the footer
			 // becomes a clickable connection-error retry.
			 if(arraylist.size()==0)
			 {
				 noworknettext.setText(getString(R.string.loadfail));
	             noworknettext.setVisibility(View.VISIBLE);
	             footbutton.setVisibility(View.GONE);
			 }
			 else
			 {
				 footbutton.setText(getString(R.string.connectionErr));
				 footbutton.setTag("0");
				 footbutton.setVisibility(View.VISIBLE);
			 }
			}
		});
		
		jsontask.setparam(hashmap);
		
		jsontask.execute(action);
	}
	/**
	 * Each call makes its own downloadimage task; success tags the image view "1", and either
	 * outcome hides that row's progress bar.
	 */
	private void loadimages(String webpathfile, final ImageView imagesview, final ProgressBar progressbar)
	{
		 //异步下载图片，完成后隐藏进度条
		taskimage = new downloadimage(imagesview,newsimagepath,false);
		
		taskimage.setTaskHandlerimage(new com.example.oldmanphone.downloadimage.HttpTaskHandlerimage(){

			@Override
			public void loadimageSuccessful() {
				 imagesview.setTag("1");
				 progressbar.setVisibility(View.GONE);
			}

			@Override
			public void loadimageFailed() {
				 progressbar.setVisibility(View.GONE);
			}
			
		});
		
		taskimage.execute(webpathfile);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
		// Ending the process after destruction also discards the static paging state.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	/**
	 * One list entry: type picks the row layout (1 or 2) and info is the raw JSON row.
	 */
	public class newsInfo
	{
	 public int type=1;
	 public String[] info;
	}
	 public static class ViewHolder1
	    {
	        public TextView title;
	        public ImageView image;
	        public TextView content;
	        public ProgressBar progressbar;
	    }
	 public static class ViewHolder2
	    {
	        public TextView title;
	        public TextView content;
	    }
	 public static class holdernull
	    {
	        public TextView text;
	    }
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data){  
	        try {
				super.onActivityResult(requestCode, resultCode, data);
				if(data!=null) {
					switch(requestCode)
					 {
					 case _selsortbtn:
						 // Newssort returns the category title in "resultvalue" and its id as the
						 // result code, which becomes the sid. The list, lastid and maxid are
						 // reset so loading restarts with vid 0 and gettype new.
						 String sortname=data.getStringExtra("resultvalue").toString();
			             navigationTitle.setText(sortname);
			             arraylist.clear();
			      		 footbutton.setVisibility(View.GONE);
			             adapter.notifyDataSetChanged();
			             lastid=0;
			             maxid=0;
			             getnewslist(resultCode,0,0);
			             
				        break;
					 }
				}
			} catch (Exception e) {}
	 }
}
