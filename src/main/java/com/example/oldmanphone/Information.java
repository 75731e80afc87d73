/*
 * Shows the stored notices from the information table as a list, newest first, 50 rows at a time.
 * Another page is read when scrolling stops at the bottom. arraylist is the adapter's data and
 * also the paging position, because each query asks only for IDs below its last entry. Opening the
 * screen marks every notice read and sets StaticValue's count to 0. The clear button deletes all
 * rows, and each row has its own delete button. Each row's title and text are chosen by its
 * infotype.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Information extends Activity {
	private MyAdapter adapter;
	private ListView listview;
	private Button clearbtn;
	private TextView noinfotext;
	/**
	 * Rows loaded so far, in descending ID order. The adapter reads it directly, and the ID of its
	 * last entry is where the next page starts.
	 */
	private ArrayList<infoarray> arraylist = new ArrayList<infoarray>();
	/**
	 * Read on every bind to decide whether row checkboxes are shown. Nothing in this class sets it
	 * to true.
	 */
	private boolean ineditstate = false;
	
	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips findViewById.
	 */
	public static class ViewHolder {   
        public TextView title,text,numstext, delbtn,datetext;
        public CheckBox checkbox;  
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_information);
		
		ImageButton returnbtn=(ImageButton)findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) { exitme();	}});
		
		clearbtn=(Button)findViewById(R.id.clearbtn);
		clearbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try { 
					// Deletes every stored notice, resets the count, then empties the list and
					// shows the empty text instead of the button. Any exception is discarded, and
					// the steps after it are skipped.
					DB db = new DB(); db.db_select("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)","delete from information");db.close();
				    StaticValue.setinfonums(0);
					arraylist.clear();
					adapter.notifyDataSetChanged();
					noinfotext.setVisibility(View.VISIBLE);
					clearbtn.setVisibility(View.GONE);
				}catch(Exception e){}
			}
			
		});
		noinfotext=(TextView)findViewById(R.id.noinfo);
		listview=(ListView)findViewById(R.id.listView1);
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			   if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) loadmore(); //滑动停止时加载数据
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			private void loadmore(){
		        // Loads only when the last loaded row is on screen. With 50 rows loaded, last
		        // visible position 49 meets 49 >= 49 and fetches the next page.
		        if (listview.getLastVisiblePosition() >= arraylist.size() - 1) {     
		        	getdatafromDB();adapter.notifyDataSetChanged();
		    }}});
		arraylist.clear();
		adapter=new MyAdapter();
		listview.setAdapter(adapter);
		// The first page is read before the update below, so rows with readyet 1 still show their
		// marker on this visit. Afterwards every row is stored as read.
		getdatafromDB(); 
		DB db = new DB();
		db.db_select("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)","update information set readyet=0");
		db.close();StaticValue.setinfonums(0);
	}
	

	/**
	 * Deletes the stored row whose ID matches the entry at index and passes on db_cmd's result.
	 * The caller removes the entry from the list.
	 */
	private boolean delfromdb(int index){
		DB db = new DB();boolean rett;
		if (db.db_cmd("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)","delete from information where ID=?",new String[]{String.valueOf(arraylist.get(index).ID)})){
			rett=true;
		}else rett=false;
		db.close();
		return rett;
	}
	/**
	 * Appends up to 50 more rows to arraylist. An empty list gets the newest 50. Otherwise only
	 * older rows are read: if the last loaded ID is 120, rows with ID < 120 come next.
	 */
	private void getdatafromDB(){
		DB db = new DB();
		String sqlstr=("select infotype,title,time,txt,readyet,ID from information ");
		if (arraylist.size()>0) sqlstr+=" where id<"+arraylist.get(arraylist.size()-1).ID;
		sqlstr+=(" order by id desc limit 0,50");
		Cursor rs=db.db_select("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)",sqlstr);
		while (!rs.isAfterLast()){
			infoarray iar=new infoarray();
			iar.infotype=rs.getString(0); iar.title=rs.getString(1); iar.time=globalClass.dateformatShow(rs.getString(2));iar.txt=rs.getString(3);iar.readyet=rs.getString(4);iar.ID=rs.getInt(5);
			arraylist.add(iar);
			rs.moveToNext();
		}
		rs.close();db.close();
		// The clear button is visible exactly when at least one row is loaded.
		noinfotext.setVisibility(arraylist.size()>0?View.GONE:View.VISIBLE);
		clearbtn.setVisibility(noinfotext.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
		adapter.notifyDataSetChanged();
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		arraylist.clear();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		boolean ret=false;
		switch (keyCode) {		
		    // Back is routed through exitme and returns true, so the default back handling does
		    // not run.
		    case KeyEvent.KEYCODE_BACK: ret=true; exitme();break;
		    default:ret = super.onKeyDown(keyCode, event);	    		
		}	
		return ret;
	}	
	private void exitme(){
		finish();
        // Called straight after finish so it applies to this activity's exit.
        overridePendingTransition(-1,-1);		
	}		
	/**
	 * Has one view type. getItem and getItemId both return the position, and clicks on the delete
	 * button and checkbox come back to this adapter.
	 */
	private class MyAdapter extends BaseAdapter implements View.OnClickListener {  
		private LayoutInflater mInflater; //得到一个LayoutInfalter对象用来导入布局 
        public MyAdapter () {  
            mInflater  = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        }  
        @Override  
        public int getCount() { return arraylist.size();}  
          
        @Override  
        public Object getItem(int position) {return position;} 
        @Override  
        public long getItemId(int position) {return position;} 
        @Override  
        public int getItemViewType(int position) { return 0; } 
        @Override  
        public int getViewTypeCount() { return 1;}
        @Override  
        public View getView(int position, View convertView, ViewGroup parent) {  
            ViewHolder viewholder = null;  
            if (convertView == null) {  
                viewholder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.activity_information_item,parent, false);
                viewholder.title = (TextView)convertView.findViewById(R.id.titletext);
                viewholder.text = (TextView)convertView.findViewById(R.id.textView1);
                viewholder.numstext =(TextView)convertView.findViewById(R.id.counttext);
                viewholder.checkbox = (CheckBox)convertView.findViewById(R.id.checkBox1);
                viewholder.delbtn = (TextView)convertView.findViewById(R.id.delbtn);
                viewholder.datetext = (TextView)convertView.findViewById(R.id.datetext);
                viewholder.delbtn.setOnClickListener(this);
                viewholder.checkbox.setOnClickListener(this);
                convertView.setTag(viewholder);
            } else viewholder = (ViewHolder) convertView.getTag();  
            // Types 1, 2 and 3 take their titles from string resources. Type 3 shows a fixed text
            // and ignores txt, and type 2 appends a resource string to txt. Any other type shows
            // txt with an empty title.
            switch (Integer.valueOf(arraylist.get(position).infotype)){
            case 1:viewholder.title.setText(getString(R.string.AutoRejectcall));viewholder.text.setText(arraylist.get(position).txt);break;
            case 2:viewholder.title.setText(getString(R.string.locationtitle));viewholder.text.setText(arraylist.get(position).txt+getString(R.string.locationfeifa));break;
            case 3:viewholder.title.setText(getString(R.string.callscan));viewholder.text.setText(getString(R.string.read_Permissions_no));break;
            default:viewholder.title.setText("");viewholder.text.setText(arraylist.get(position).txt);break;
            }
            viewholder.datetext.setText(arraylist.get(position).time);
            // The counter marker appears only for rows whose readyet is "1".
            viewholder.numstext.setVisibility(arraylist.get(position).readyet.equals("1")?View.VISIBLE:View.GONE);
            viewholder.checkbox.setVisibility(ineditstate?View.VISIBLE:View.GONE);
            viewholder.checkbox.setChecked(arraylist.get(position).check);
            // Positions are stored again on every bind because views are recycled. onClick reads
            // them back to find the entry.
            viewholder.delbtn.setTag(Integer.valueOf(position));
            viewholder.checkbox.setTag(Integer.valueOf(position));
            return convertView;  
		}
        @Override  
        public void onClick(View v) {  
        	int currposition= Integer.parseInt(v.getTag().toString());  
            switch (v.getId()) {
            // The entry is removed only after the delete succeeds. getdatafromDB then appends rows
            // older than the current last ID and refreshes the list and button visibility.
            case R.id.delbtn: if (delfromdb(currposition)){arraylist.remove(currposition);getdatafromDB();}break;
            // Keeps the check state in the entry, so it survives when the row view is recycled.
            case R.id.checkBox1: arraylist.get(currposition).check=((CheckBox) v).isChecked(); break;
            }
        }  
    }

	
	/**
	 * One notice row. The default readyet "0" means a new entry shows no unread marker.
	 */
	public class infoarray{ 
		public String infotype,title,time,txt,readyet;
		public int ID;
		public boolean check;
		public infoarray(){infotype="";title="";time="";txt="";readyet="0";ID=0;check=false;}}
}
