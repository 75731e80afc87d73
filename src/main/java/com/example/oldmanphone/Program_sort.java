/*
 * Lets the user reorder the programs stored in the programlist table and write that order back.
 * getProgramList loads the rows into arraylist and drops non-fixed rows whose package is no longer
 * installed. MyAdapter shows each entry with up and down buttons; a press swaps neighbours in
 * arraylist and enables savebtn. save writes descending sort values keyed by packageName and
 * finishes with result code 1. Leaving with unsaved moves goes through scansave, which shows a
 * message box instead of finishing, and onActivityResult acts on a reply with request code
 * okbtn_result by saving or finishing.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Program_sort extends Activity implements View.OnClickListener {

	/**
	 * Entries in display order; the adapter draws from it and save writes sort values from it, so
	 * whatever order it has when saving is the order stored.
	 */
	private ArrayList<AppInfo> arraylist=new ArrayList<AppInfo>();
	private MyAdapter adapter;
	private Button savebtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_program_sort);
		ImageButton returnbtn=(ImageButton)findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(this);
		savebtn=(Button)findViewById(R.id.savebtn);
		// Save stays disabled until the first move, and scansave reads its enabled state as the
		// "unsaved changes" flag.
		savebtn.setEnabled(false);
		savebtn.setOnClickListener(this);
		// The list is filled before the adapter is attached, so the first layout already sees
		// every row.
		getProgramList();
		ListView listview=(ListView)findViewById(R.id.listView1);
		adapter=new MyAdapter();
		listview.setAdapter(adapter);
	}

	private void getProgramList(){
		String sqlstr;
		DB database=new DB();
		arraylist.clear();
		PackageManager pm=this.getPackageManager();
		Cursor rs;
		// Picks every non-fixed row, plus fixed rows only when both checked and canhide are '1',
		// ordered by canhide ascending and then sort descending; two rows with equal canhide and
		// sort 3 and 5 show 5 first.
		sqlstr="select * from  programlist where fixed!='1' or (fixed='1' and checked='1' and canhide='1') order by canhide,sort desc";
		rs=database.db_select("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",sqlstr);

		if (rs!=null){
			while (rs.isAfterLast()==false)
			{
				AppInfo tmpInfo =new AppInfo();
				tmpInfo.packageName=rs.getString(rs.getColumnIndex("packageName"));
				tmpInfo.appName=rs.getString(rs.getColumnIndex("appName"));
				// Fixed rows are built-in entries: known names get a drawable resource id stored
				// as a string, the rest take appIconfile, and getView passes any non-null appIcon
				// to Integer.valueOf.
				if (rs.getString(rs.getColumnIndex("fixed")).equals("1")){
					if (tmpInfo.packageName.equals("sms")) 
						tmpInfo.appIcon=String.valueOf(R.drawable.sms);
					else if (tmpInfo.packageName.equals("message")) 
						tmpInfo.appIcon=String.valueOf(R.drawable.message);
					else if (tmpInfo.packageName.equals("soscall")) 
						tmpInfo.appIcon=String.valueOf(R.drawable.sos);
					else if (tmpInfo.packageName.equals("mylocation")) 
						tmpInfo.appIcon=String.valueOf(R.drawable.location);
					else if (tmpInfo.packageName.equals("sanyanggjbtn")) 
						tmpInfo.appIcon=String.valueOf(R.drawable.favicon);
					else if (tmpInfo.packageName.equals("Magnifying")) 
						tmpInfo.appIcon=String.valueOf(R.drawable.magnifying);
					else if (tmpInfo.packageName.equals("jisuan")) 
						tmpInfo.appIcon=String.valueOf(R.drawable.jisuan);
					else tmpInfo.appIcon=rs.getString(rs.getColumnIndex("appIconfile"));
				}
				else
				{
					// Non-fixed rows keep appIcon null so getView loads the icon from the package
					// manager, and the stored appName is replaced by the installed label.
					try {
						final ApplicationInfo applicationInfo = pm.getPackageInfo(tmpInfo.packageName, 0).applicationInfo;
						tmpInfo.appName = applicationInfo.loadLabel(pm).toString();                   
					} catch (final PackageManager.NameNotFoundException e) {
						// skip apps that are no longer installed
						rs.moveToNext();
						// The cursor is advanced before continue; without it the loop would read
						// the same row again and never end.
						continue;
					}
				}
				arraylist.add(tmpInfo);
				rs.moveToNext(); 
			}
			rs.close();	
		}				

	}

	@Override
	public void onClick(View v) {
		// StaticValue's busy flag drops clicks that arrive while another action runs; it is
		// cleared after the switch even when finish() was called.
		if (!StaticValue.getsystembusy())
		{
			StaticValue.setsystembusy(true);
			switch(v.getId()){
			case R.id.returnbtn:
				// Return only finishes when nothing is unsaved; otherwise scansave has shown the
				// prompt and the activity stays open.
				if (scansave()) finish();
				break;
			case R.id.savebtn:
				save();
				break;
			}
			StaticValue.setsystembusy(false);
		}
	}

	/**
	 * Returns true when savebtn is disabled; when it is enabled it shows the save prompt and
	 * returns false.
	 */
	private boolean scansave(){
		boolean back=false;
		if (savebtn.isEnabled()){
			globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.savechange), getString(R.string.button_yes)+"", getString(R.string.button_nosave)+"", 0, "", 0);
		}
		else back=true;
		return back;
	}

	private void save(){
		String sqlstr;
		DB database=new DB();
		// the first row gets the highest sort value
		int sort=arraylist.size();
		for (int i=0;i<arraylist.size();i++)
		{
			// Three entries get sort values 3, 2 and 1 from top to bottom, which the "sort desc"
			// in the load query reads back in the same order.
			sqlstr="update programlist set sort="+sort+" where packageName=?";
			String[] arg={arraylist.get(i).packageName};
			database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)", sqlstr, arg);
			sort=sort-1;
		}
		database.close();
		savebtn.setEnabled(false);
		Intent intent=new Intent();
		// Result code 1 is set only here, after a save.
		setResult(1, intent);
		finish();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		arraylist.clear();
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Back is consumed while busy or while unsaved moves wait on the prompt; otherwise it
			// goes to the default handling.
			if(StaticValue.getsystembusy()||!scansave()){
				return true;
			}
		}    	
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) { 
		case globalClass.okbtn_result:
			// An okbtn_result reply saves, which also finishes; a cancelbtn_result reply finishes
			// without saving; any other reply leaves the screen open.
			if (resultCode==globalClass.okbtn_result) save();
			else if (resultCode==globalClass.cancelbtn_result) finish();
			break;
		default: 
			break; 
		} 
	}

	/**
	 * doindex is the position of the row last moved and is drawn highlighted; info is only a
	 * holder for the swap.
	 */
	private class MyAdapter extends BaseAdapter implements View.OnClickListener{
		PackageManager pm;
		ApplicationInfo  applicationInfo;
		AppInfo info;
		int	doindex;
		private LayoutInflater mInflater;
		public MyAdapter(){
			// -1 matches no position, so no row is highlighted before the first move.
			doindex=-1;
			info=new AppInfo();
			pm=getPackageManager();
			mInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arraylist.size();
		}

		@Override
		public Object getItem(int position) {
			return arraylist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView==null){
				holder=new ViewHolder();
				convertView=mInflater.inflate(R.layout.programsort_item, null);
				holder.icon=(ImageView)convertView.findViewById(R.id.icon);
				holder.appName=(TextView)convertView.findViewById(R.id.name);
				holder.indextext=(TextView)convertView.findViewById(R.id.indextext);
				holder.upbtn=(ImageButton)convertView.findViewById(R.id.upbtn);
				holder.downbtn=(ImageButton)convertView.findViewById(R.id.downbtn);
				holder.rowlayout=(RelativeLayout)convertView.findViewById(R.id.rowlayout);
				holder.upbtn.setOnClickListener(this);
				holder.downbtn.setOnClickListener(this);
				convertView.setTag(holder);
			}
			else {
				holder=(ViewHolder)convertView.getTag();
			}

			// The top row hides its up button and the bottom row its down button, which keeps each
			// swap inside the list.
			holder.upbtn.setVisibility(position==0?View.INVISIBLE:View.VISIBLE);
			holder.downbtn.setVisibility(position==arraylist.size()-1?View.INVISIBLE:View.VISIBLE);
			holder.rowlayout.setBackgroundResource(position==doindex?R.color.A4F894:R.color.white);
			holder.indextext.setText(String.valueOf(position+1));
			holder.appName.setText(arraylist.get(position).appName);
			// Recycled views keep one listener per button, so the current position is stored in
			// the tag and read back in onClick.
			holder.upbtn.setTag(position);
			holder.downbtn.setTag(position);
			// A missing package falls back to the default activity icon instead of leaving the
			// recycled view's old image.
			if (arraylist.get(position).appIcon==null){
				try {
					applicationInfo = pm.getPackageInfo(arraylist.get(position).packageName, 0).applicationInfo;
					holder.icon.setImageDrawable(applicationInfo.loadIcon(pm));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					holder.icon.setImageDrawable(pm.getDefaultActivityIcon());
				}
			}
			else {
				holder.icon.setImageResource(Integer.valueOf(arraylist.get(position).appIcon));
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Both buttons carry the row position as their tag, so the row is known before the
			// switch picks the direction.
			doindex=Integer.parseInt(v.getTag().toString());
			switch(v.getId()){
			case R.id.upbtn:
				// Swaps with the previous entry and moves doindex with it so the highlight follows
				// the moved row; pressing up on position 2 swaps entries 1 and 2 and sets doindex
				// to 1.
				if (doindex>0){
					info=arraylist.get(doindex-1);
					arraylist.set(doindex-1,arraylist.get(doindex));
					arraylist.set(doindex,info);
					doindex=doindex-1;
					savebtn.setEnabled(true);
					adapter.notifyDataSetChanged();
				}
				break;
			case R.id.downbtn:
				// Mirrors the up case with the next entry; pressing down on position 0 swaps
				// entries 0 and 1 and sets doindex to 1.
				if (doindex!=arraylist.size()-1){
					info=arraylist.get(doindex+1);
					arraylist.set(doindex+1,arraylist.get(doindex));
					arraylist.set(doindex,info);
					doindex=doindex+1;
					savebtn.setEnabled(true);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}

	}

	/**
	 * appIcon is null for installed apps and a resource id in string form for fixed entries;
	 * versionName is never set by the code here.
	 */
	public class AppInfo {
		public String appName = "";
		public String packageName = "";
		public String versionName = "";
		public String appIcon=null;
	}

	/**
	 * Caches a row's child views in the row's tag so a recycled row skips findViewById.
	 */
	public	static class ViewHolder{
		public ImageView icon;
		public TextView appName,indextext;
		public ImageButton upbtn,downbtn;
		public RelativeLayout rowlayout;
	}

}
