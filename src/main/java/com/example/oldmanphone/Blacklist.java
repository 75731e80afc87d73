/*
 * Lists the phone numbers stored in the phoneblacklist table, shows a matching contact name where
 * one exists, and lets the user remove numbers. getphonenumber reloads the list from the database;
 * getView looks up each row's contact name the first time it is shown and keeps it in the row's
 * Info. A row's delete button records its position and shows a yes/no message box;
 * onActivityResult, given globalClass.okbtn_result and non-null data, deletes that number and
 * reloads. After any deletion, leaving by the return button or the back key sets result 1 for the
 * caller.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Blacklist extends Activity {
	private TextView headertext;
	private ArrayList<Info> arraylist = new ArrayList<Info>();
	private ListView listview;
	private MyAdapter adapter;
	/**
	 * -1 until a delete button is pressed; afterwards it holds the row that onActivityResult
	 * removes.
	 */
	private int currposition = -1;
	/**
	 * Becomes true after a successful delete, which makes leaving return result 1 instead of just
	 * finishing.
	 */
	private boolean changed = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_blacklist);
		headertext=(TextView)findViewById(R.id.navigationTitle);
		listview=(ListView)findViewById(R.id.listView1);
		ImageButton returnbtn = (ImageButton)findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (changed)
				{
					exitme();
				}
				else
				{
					finish();
				}
			}
		});
		adapter=new MyAdapter();
		listview.setAdapter(adapter);
		getphonenumber();
	}
	//读取黑名单
	private void getphonenumber()
	{
		arraylist.clear();
		DB db = new DB();
		// The first statement makes sure the table exists; the loop reads from the cursor's
		// current row without moving first, so it relies on db_select returning the cursor already
		// on its first row.
		Cursor rs =db.db_select("create table if not exists phoneblacklist(ID integer primary key,tel text)", "select tel from phoneblacklist");
		while(!rs.isAfterLast())
		{
			Info info=new Info();
		    // A null Name means the contact lookup has not run yet for this number.
		    info.Name=null;
			info.phoneNumber=rs.getString(0);
			arraylist.add(info);
			rs.moveToNext();
		}
		rs.close();
		db.close();
		headertext.setText(String.valueOf(arraylist.size())+"个"+getString(R.string.blacklist));
		adapter.notifyDataSetChanged();
	}
	private class Info{
		public String phoneNumber,Name;
	}
	private class MyAdapter extends BaseAdapter  implements View.OnClickListener {
		private LayoutInflater mInflater;
		MyAdapter(){
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}	 
		@Override
		public int getCount(){
			return arraylist.size();
		}

		@Override
		public int getViewTypeCount(){
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		Cursor phones = null ;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			ViewHolder1 holder =null; 
			if(null==convertView){ 
				holder =new ViewHolder1(); 
				convertView=mInflater.inflate(R.layout.activity_blacklistitem, parent,false); 
				holder.name =(TextView)convertView.findViewById(R.id.textView1); 
				holder.numbers =(TextView)convertView.findViewById(R.id.textView2); 
				holder.delbtn = (ImageButton)convertView.findViewById(R.id.delbtn);
				holder.delbtn.setOnClickListener(this);
				convertView.setTag(holder); 
			} 
			else{ 
				holder =(ViewHolder1) convertView.getTag(); 
			} 
			// Rows are recycled, so the button's position tag must be set on every bind, not only
			// when the row is inflated.
			holder.delbtn.setTag(position);
			if (arraylist.get(position).Name==null)
			{ 
				
				//查找名称
				//condition:条件字段，要查询的号码会对这一个参数进行匹配
				String[] tmp=globalClass.phoneNumberformat(arraylist.get(position).phoneNumber);
				String strwhere="";
				for (int i=0; i<tmp.length; i++)
				{
					if (!strwhere.isEmpty())strwhere = strwhere + " or " ;
					strwhere += " REPLACE(data1,' ','') =?";
				}
		        phones =getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
		                new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, 
		                strwhere, 
		                tmp,
		                null);
		        if (phones!=null)
		        {
		        	//取第一个匹配的联系人名称
		        	while (phones.moveToNext()) {
						arraylist.get(position).Name = phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
						break;
					}
		        	phones.close();
		        }
			}
			// An empty Name means "looked up, no contact found", which hides the name view and
			// stops the query from running again for this row.
			if (arraylist.get(position).Name==null)arraylist.get(position).Name="";
			holder.name.setVisibility(arraylist.get(position).Name.equals("") ? View.GONE : View.VISIBLE);
			holder.name.setText(arraylist.get(position).Name);
			holder.numbers.setText(arraylist.get(position).phoneNumber);
			return convertView;
		}
		@Override
		public void onClick(View v) {
			currposition= Integer.parseInt(v.getTag().toString());
			switch (v.getId())
			{
			case R.id.delbtn:
				globalClass.Messagebox(Blacklist.this, getString(R.string.MessageTitle), getString(R.string.removeblacklistmsg), getString(R.string.button_yes), getString(R.string.button_no), 0, "", 0);
				break;
			}
		}	 
	}
	//删除黑名单
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			super.onActivityResult(requestCode, resultCode, data);
			if (resultCode == globalClass.okbtn_result)
			{
				if(data!=null)
				{
					if (currposition!=-1)
					{
						// The list may have been reloaded since the click, so the stored position
						// is checked against the current size.
						if (currposition < arraylist.size())
						{
							DB db=new DB();
							// Deletes every stored row with this exact number, then reloads the
							// list and count on success.
							if (db.db_cmd("create table if not exists phoneblacklist(ID integer primary key,tel text)","delete from phoneblacklist where tel=?",new String[] {arraylist.get(currposition).phoneNumber}))
							{
								changed=true;
								getphonenumber();
							}
							db.close();
						}
					}
				}
			}
		}
		catch(Exception ex) { }
	}
	  
	public static class ViewHolder1{
		public ImageButton delbtn;
		public TextView name;
		public TextView numbers;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		arraylist.clear();
	}

	//退出并返回结果
	private void exitme() {
		Intent intent = new Intent();
		setResult(1, intent);
		finish();
	}
	//重载,当按返回键时的处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With changes pending, the back key returns result 1 instead of the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			if (changed)
			{
				exitme();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
