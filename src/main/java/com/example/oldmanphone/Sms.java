/*
 * Lists the SMS inbox as one row per conversation, newest message first, and lets the user open,
 * delete or clear conversations. getsmsgroup rebuilds the shared arraylist from the SMS provider
 * after permission checks, and MyAdapter draws it, looking up sender names from contacts as rows
 * appear. Unread state is adjusted against the highest message id saved by an earlier load
 * (Lastid), and the new highest id is saved for the next load. Permission answers, the
 * default-SMS-app prompt, the detail screen and the settings screen come back through
 * onRequestPermissionsResult or onActivityResult, which mostly end by calling getsmsgroup again.
 * When the app is not the default SMS app, a header row of type 1 sits at index 0 while
 * smsdefaultlayout is shown.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Sms extends Activity {

	/**
	 * Rows shown by the list. getsmsgroup rebuilds it, and positions from the adapter, click
	 * handlers and onActivityResult all index into it, so each change must be followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<smsarray> arraylist = new ArrayList<smsarray>();
	private MyAdapter adapter;
	private ListView listview;
	private Button clearbtn;
	private TextView noinfotext;
	private boolean ineditstate = false;
	private ProgressBar progressbar;
	private RelativeLayout smsdefaultlayout;
	boolean readcontact = false;
	/**
	 * Largest message _id seen so far. It starts from Lastid so it never drops below the saved
	 * value, and getsmsgroup saves it.
	 */
	private long maxid = 0;
	/**
	 * Highest _id kept from an earlier load, or -1 when nothing is saved; unread messages at or
	 * below it are shown as read.
	 */
	private long Lastid = -1;
	final int detail_result = 1;
	final int setsmsdefault = 2;
	final int RESULT_SMS=10;
	final int RESULT_SMS_openprogram=11;
	final int RESULT_SMS_closeprogram=12;
	final int RESULT_CONTACTS=20;
	/**
	 * One list row. It is either a conversation summary taken from that thread's newest inbox
	 * message, or the header row when type is 1. read holds the provider's text "0" or "1".
	 */
	public class smsarray {
		public String groupid;
		public String address;
		public String person;
		public String date;
		public String body;
		public String read;
		public long ID;
		public boolean check;
		public int type;// 0普通数据 1表头数据
		public smsarray(){
			groupid = "";
			address = "";
			person = "";
			date = "";
			body = "";
			read = "0";
			ID=0;
			check = false;
			type = 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sms);

		final ImageButton returnbtn = (ImageButton) findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Clearing asks through a dialog first. onActivityResult treats a result of
		// globalClass.okbtn_result with non-null data as the go-ahead to delete every message.
		clearbtn = (Button) findViewById(R.id.clearbtn);
		clearbtn.setVisibility(View.GONE);
		clearbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				globalClass.Messagebox(Sms.this,
						getString(R.string.MessageTitle),
						getString(R.string.clearallsms),
						getString(R.string.button_yes),
						getString(R.string.button_no), 0, "", 0);
			}
		});
		progressbar = (ProgressBar) findViewById(R.id.progressBar1);
		progressbar.setVisibility(View.GONE);
		noinfotext = (TextView) findViewById(R.id.noinfo);
		noinfotext.setVisibility(View.GONE);
		smsdefaultlayout = (RelativeLayout) findViewById(R.id.smsdefaultlayout);
		smsdefaultlayout.setVisibility(View.GONE);
		// Asks the system to make this app the default SMS app; the answer is checked in
		// onActivityResult under setsmsdefault.
		final Button setsmsdefaultbtn = (Button) findViewById(R.id.setsmsdefaultbtn);
		setsmsdefaultbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
				intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
				startActivityForResult(intent,setsmsdefault);
			}
		});


		listview = (ListView) findViewById(R.id.listView1);
		listview.setOnScrollListener(new OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								 int totalItemCount) {
				// The banner is visible only while the header row at index 0 is on screen:
				// firstVisibleItem 1 hides it, and 0 shows it again.
				if(arraylist.size()!=0)
				{
					if (arraylist.get(0).type == 1) {
						smsdefaultlayout.setVisibility(firstVisibleItem > 0 ? View.GONE : View.VISIBLE);
					}
				}
			}
		});
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Header rows (type 1) ignore clicks.
				if (arraylist.get(position).type == 0) {
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("groupid", arraylist.get(position).groupid);
					intent.putExtra("groupindex", position);
					intent.putExtra("lastid", Lastid);
					intent.setClass(Sms.this, Smsdetail.class);
					startActivityForResult(intent, detail_result);
					// Marks the row read locally at once, so the unread badge disappears without
					// waiting for a reload.
					if(arraylist.get(position).read.equals("0"))
					{
						arraylist.get(position).read="1";
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
		arraylist.clear();

		// A saved id lets getsmsgroup treat older unread messages as already seen. An empty value
		// leaves Lastid at -1 and maxid at 0.
		String tmp =setup.getsetupinfo(setup.smsLastid);
		if (!tmp.equals("")) {
			Lastid = Long.parseLong(tmp);
			maxid=Lastid;
		}
		// Before KitKat there is no default SMS app, so the banner stays hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if(!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this)))
			{
				smsdefaultlayout.setVisibility(View.VISIBLE);
			}
		}
		// Loading is delayed by 500 ms, so the layout shows before the provider query runs on the
		// main thread.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getsmsgroup();
				handler.removeCallbacks(this);
			}
		}, 500);
		// When a new message arrives, the stored new-message count is reset to 0 and the list is
		// reloaded.
		SmsReceiver.newsmsback(new SmsReceiver.SmsInterface() {
			@Override
			public void receiversmsback() {
				StaticValue.setsmsnums(0);
				getsmsgroup();
			}
		});
	}

	public static class holdernull {
		public TextView text;
	}

	public static class ViewHolder {
		public TextView title;
		public TextView text;
		public TextView numstext;
		public TextView datetext;
		public CheckBox checkbox;
		public TextView delbtn;
	}

	/**
	 * Serves two view types that match smsarray.type: 0 for conversation rows and 1 for the
	 * header. getViewTypeCount must stay 2 so recycled views are kept apart by type.
	 */
	private class MyAdapter extends BaseAdapter implements
			OnClickListener {
		private LayoutInflater mInflater;
		Cursor phones;
		public MyAdapter() {
			mInflater = (LayoutInflater) Sms.this.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return arraylist.size();
		}
		@Override
		public int getItemViewType(int position) {
			return arraylist.get(position).type;
		}
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public Object getItem(int arg0) {
			return arg0;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holdernull	holdernullview = null;
			ViewHolder holder = null;
			int type = getItemViewType(position);
			// A recycled view is only handed back for the same view type, so the cast of its tag
			// matches the type.
			if (convertView == null) {
				switch (type) {
				case 0:
					holder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.activity_sms_item, parent,false);
					holder.title = (TextView) convertView
							.findViewById(R.id.titletext);
					holder.text = (TextView) convertView
							.findViewById(R.id.textView1);
					holder.numstext = (TextView) convertView
							.findViewById(R.id.counttext);
					holder.checkbox = (CheckBox) convertView
							.findViewById(R.id.checkBox1);
					holder.delbtn = (TextView) convertView
							.findViewById(R.id.delbtn);
					holder.datetext = (TextView) convertView
							.findViewById(R.id.datetext);
					holder.delbtn.setOnClickListener(this);
					holder.checkbox.setOnClickListener(this);
					holder.title
							.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(0));
					holder.text
							.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(-4));;
					convertView.setTag(holder);
					break;
				case 1:
					holdernullview = new holdernull();
					convertView = mInflater.inflate(
							R.layout.activity_header_list_view, parent,false);
					holdernullview.text = (TextView) convertView
							.findViewById(R.id.textView1);
					convertView.setTag(holdernullview);
					break;
				}
			} else {
				switch (type) {
				case 0:
					holder = (ViewHolder) convertView.getTag();
					break;
				case 1:
					holdernullview = (holdernull) convertView.getTag();
					break;
				}
			}

			switch (type) {
			case 0:
				// Each row's name is looked up once. The found name, or the address when nothing
				// matches, is stored in person, so later redraws skip the query until getsmsgroup
				// rebuilds the list. If the cursor is null, person stays empty and the lookup runs
				// again on the next draw.
				if ((arraylist.get(position).person == null||arraylist.get(position).person.equals("")|| arraylist.get(position).person.equals("0"))){
					if(readcontact) {
						// Adds one placeholder per number variant, joined by "or". With two
						// variants the selection reads "REPLACE(data1,' ','') =? or
						// REPLACE(data1,' ','') =?", so stored numbers are compared with their
						// spaces removed.
						String[] selectionArgs = globalClass.phoneNumberformat(arraylist.get(position).address);
						String selection="";
						for(int i=0;i<selectionArgs.length;i++)
						{
							if(!selection.isEmpty()){
								selection += " or "; // 查询所有号码。
							}
							selection+=" REPLACE(data1,' ','') =?";
						}
						phones = (getContentResolver().query(Phone.CONTENT_URI,new String[]{Phone.DISPLAY_NAME},selection,selectionArgs,null));
						if(phones != null){
							if (phones.moveToNext()) {
								arraylist.get(position).person = phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));
							}
							else {
								arraylist.get(position).person=arraylist.get(position).address;
							}
							phones.close();
						}
					}
					else{
						arraylist.get(position).person=arraylist.get(position).address;
					}
				}
				holder.title.setText(arraylist.get(position).person);
				holder.text.setText(arraylist.get(position).body);
				holder.numstext.setVisibility(arraylist.get(position).read.equals("0")? View.VISIBLE:View.GONE);
				holder.checkbox.setVisibility(ineditstate?View.VISIBLE:View.GONE);
				holder.checkbox.setChecked(arraylist.get(position).check);
				holder.datetext.setText(arraylist.get(position).date);
				// Views are recycled, so the position tag is written again on every bind; onClick
				// reads it back to find the row.
				holder.delbtn.setTag(position);
				holder.checkbox.setTag(position);
				break;
			case 1:
				break;
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Only the delete button acts here. On success the row is removed, and the empty text
			// and the clear button follow the new list size.
			int currposition = Integer.parseInt(v.getTag().toString());
			switch (v.getId()) {
				case R.id.delbtn:
					if (delsmsgroup(currposition)) {
						arraylist.remove(currposition);
						adapter.notifyDataSetChanged();
						noinfotext.setVisibility(arraylist.size() > 0 ? View.GONE : View.VISIBLE);
						clearbtn.setVisibility(arraylist.size() == 0 ? View.GONE	: View.VISIBLE);
					}
					break;
			}
		}
	}

	private void getsmsgroup() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissionlist={Manifest.permission.READ_SMS,Manifest.permission.RECEIVE_SMS,Manifest.permission.SEND_SMS};
			if(!checkAndRequestPermission(permissionlist,false,RESULT_SMS)){
				return;
			}
			if(checkAndRequestPermission(new String[]{Manifest.permission.READ_CONTACTS},false,RESULT_CONTACTS)) {
				readcontact = true;
			}
		}

		progressbar.setVisibility(View.VISIBLE);
		try {
			arraylist.clear();
			// 将毫秒数转换成日期
			// 通过format将Date转化为制定格式的String
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",	Locale.getDefault());
			String[] projection = new String[] { "thread_id", "_id", "address", "person", "date", "read","body" };
			// Sorting by _id descending makes the first row of each thread_id its newest message,
			// and that row is the one kept.
			Cursor rs = getContentResolver().query(Uri.parse("content://sms/inbox"), projection, null, null, "_id desc");
			if (rs != null) {
				// A result whose column count differs from the projection is treated as
				// unreadable. The finally block still hides the progress bar.
				if (projection.length != rs.getColumnCount()) {
					noinfotext.setText(getString(R.string.read_sms_no));
					noinfotext.setVisibility(View.VISIBLE);
					rs.close();
					return;
				}
				rs.moveToFirst();

				while (!rs.isAfterLast()) {
					// Skips any later message whose thread is already listed. For example, rows
					// with ids 9, 7 and 4 in threads A, B and A give rows for A (id 9) and B (id
					// 7).
					if (arraylist.size() > 0) {
						String tmp = rs.getString(rs.getColumnIndex("thread_id"));
						boolean exists=false;
						for (int i = 0; i < arraylist.size(); i++) {
							if (tmp.equals(arraylist.get(i).groupid)) {
								exists = true;
								break;
							}
						}
						if(exists){
							rs.moveToNext();
							continue;
						}
					}
					smsarray item = new smsarray();
					item.groupid = rs.getString(rs.getColumnIndex("thread_id"));
					item.ID = rs.getInt(rs.getColumnIndex("_id"));
					item.address = rs.getString(rs.getColumnIndex("address"));
					// The provider's person is a contact id, not a name: the row's name is
					// looked up from the address when it is drawn.
					item.person = "";
					item.body=rs.getString(rs.getColumnIndex("body"));
					// 将取出的日期转换成对应格式的日期表示
					Date dd = new Date(rs.getLong(rs.getColumnIndex("date")));
					// The date column holds milliseconds. It is formatted as yyyy-MM-dd HH:mm and
					// then passed through globalClass.dateformatShow.
					item.date=globalClass.dateformatShow(dateFormat.format(dd));
					item.read = rs.getString(rs.getColumnIndex("read"));//短信状态 0 未读 1 已读
					item.type = 0;
					// With Lastid 100, an unread message with _id 105 stays unread, and one with
					// _id 95 is shown as read.
					if((Lastid!=-1)&&item.read.equals("0")){
						item.read=item.ID>Lastid?"0":"1";
					}
					if(item.ID>maxid)maxid=item.ID;
					arraylist.add(item);
					rs.moveToNext();
				}
				rs.close();
				// maxid stays 0 only when no id was saved and no message was read, and then
				// nothing is written.
				if(maxid>0){
					setup.savesetupinfo(String.valueOf(maxid), 23);
				}
				// The header row goes at index 0 only while the banner is visible and there are
				// conversations. onScroll and onActivityResult expect it to be first.
				if((arraylist.size()>0)&&(smsdefaultlayout.getVisibility()==View.VISIBLE)){
					smsarray item = new smsarray();
					item.address = "";
					item.person = "";
					item.body = "";
					item.date = "";
					item.type = 1;
					arraylist.add(0,item);
				}
			}
			noinfotext.setVisibility(arraylist.size() > 0 ? View.GONE : View.VISIBLE);
			adapter.notifyDataSetChanged();
		} finally {
			progressbar.setVisibility(View.GONE);
			clearbtn.setVisibility(arraylist.size() == 0 ? View.GONE: View.VISIBLE);
		}
	}
	private boolean delsmsgroup(int index) {
		try {
			int rs = getContentResolver().delete(Uri.parse("content://sms"),"thread_id="+arraylist.get(index).groupid, null);
			if (rs > 0) {
				return true;
			}
			else{
				globalClass.Messagebox(globalClass.myactivity ,getString(R.string.MessageTitle) ,getString(R.string.del_sms_no) ,"" ,""  ,1 ,"",0);
			}
		} catch (Exception ex) {

		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// This test runs before requestCode is checked. The detail branch after it reloads on
			// any non-negative result code, which includes RESULT_CANCELED (0).
			if (resultCode == globalClass.okbtn_result && data != null) {
				int rs = getContentResolver().delete(
						Uri.parse("content://sms"), null, null);
				if (rs == 0) {
					globalClass.Messagebox(globalClass.myactivity ,getString(R.string.MessageTitle) ,getString(R.string.del_sms_no) ,"" ,""  ,1 ,"",0);
				} else {
					getsmsgroup();
				}
			} else if (requestCode == detail_result && resultCode >= 0) {
				getsmsgroup();
			}
			else if(requestCode==setsmsdefault){
				// After the system dialog returns, if this app is now the default, the banner and
				// the header row are removed.
				if(Telephony.Sms.getDefaultSmsPackage(this).equals(getPackageName())) {
					smsdefaultlayout.setVisibility(View.GONE);
					if((arraylist.size()>0)&&(arraylist.get(0).type==1)){
						arraylist.remove(0);
						adapter.notifyDataSetChanged();
					}
				}
			}
			else{
				// Round trip through settings after a denial. A resultCode equal to
				// RESULT_SMS_openprogram opens this app's details page. Coming back from it under
				// RESULT_SMS_closeprogram reloads, which checks permissions again. Any other
				// result closes the screen.
				switch (requestCode){
					case RESULT_SMS_openprogram:
					case RESULT_SMS_closeprogram:
						if(resultCode==RESULT_SMS_openprogram) {
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.parse("package:" + getPackageName());
							intent.setData(uri);
							startActivityForResult(intent,RESULT_SMS_closeprogram);
						}
						else if (requestCode==RESULT_SMS_closeprogram){
							getsmsgroup();
						}
						else{
							finish();
						}
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the rows and tells the adapter, so the list keeps no old data.
		arraylist.clear();
		adapter.notifyDataSetChanged();
	}
	/**
	 * An empty result array, a cancelled request, counts as not granted.
	 */
	private boolean hasAllPermissionsGranted(int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return grantResults.length > 0;
	}
	/**
	 * True unless some permission that is not granted has shouldShowRequestPermissionRationale
	 * false. In that case onRequestPermissionsResult points the user to settings instead of
	 * closing the screen.
	 */
	private boolean hasAllPermissionsRationale(String permission[]) {
		for (String p : permission) {
			if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
					&& !ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns true only when every named permission is granted. Otherwise, unless checkonly is
	 * set, it requests only the missing ones under the given request code and returns false; the
	 * answer arrives later in onRequestPermissionsResult.
	 */
	private boolean checkAndRequestPermission(final String[] permissionName, boolean checkonly, int result){
		boolean rs = false;
		List<String> lackedPermission = new ArrayList<String>();
		for(String spermission :permissionName) {
			if(!(checkSelfPermission(spermission) == PackageManager.PERMISSION_GRANTED)){
				lackedPermission.add(spermission);
			}
		}
		if(lackedPermission.size()==0){
			rs = true;
		}
		else if(!checkonly){
			rs=false;
			String[] requestPermissions = new String[lackedPermission.size()];
			lackedPermission.toArray(requestPermissions);
			requestPermissions(requestPermissions,result);
		}
		return rs;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only RESULT_SMS is handled; a contacts answer takes effect on the next getsmsgroup call.
		switch (requestCode){
			case RESULT_SMS:
				if(hasAllPermissionsGranted(grantResults)){
					getsmsgroup();
				}
				else{
					if (hasAllPermissionsRationale(permissions)) {
						finish();
					}
					else{
						globalClass.Messagebox(this, getString(R.string.MessageTitle),
								getString(R.string.read_sms_no), getString(R.string.setpermission), "取消", 1,
								"", RESULT_SMS_openprogram);
					}
				}
				break;
		}
	}
}
