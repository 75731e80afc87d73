/*
 * Lets the user pick emergency contacts from the phone's contact list and edit the emergency SMS
 * text. getPhoneContacts reads phone rows from the contacts provider, filters them by the search
 * box when it is shown, and drops empty or blacklisted numbers. It marks each row checked if its
 * number is already in the local sos table and puts checked rows first. Ticking a row goes through
 * MyAdapter.onClick to save, which adds or deletes that number in sos. Edits to the search text
 * are batched through mHandler into one reload. Reading contacts needs READ_CONTACTS, and a
 * granted request reloads the list through onRequestPermissionsResult.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Sossetting extends Activity {	
	/**
	 * Rebuilt by each getPhoneContacts call; rows already in the sos table sit at the front, in
	 * query order, ahead of all unchecked rows.
	 */
	private ArrayList<bookinfo> arraylist = new ArrayList<bookinfo>();//返回的联系人数组
	private TextView nocontacttext;
	private EditText searchtext;
	private RelativeLayout searchlayout;
	private ImageButton searchbtn;
	private ListView listview;
	private TextView sossmstext;
	private MyAdapter adapter;
	/**
	 * True while a delayed reload is pending, so further keystrokes do not queue more reloads.
	 */
	private boolean searching = false;
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	final int RESULT_CONTACTS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		//去掉title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//创建程序界面
		setContentView(R.layout.activity_sossetting);
		//返回按钮
		ImageButton returnbtn = (ImageButton)findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Sossetting.this.finish();
			}});
		//搜索条
		searchlayout = (RelativeLayout)findViewById(R.id.searchlayout);
		searchlayout.setVisibility(View.GONE);
		//搜索btn
		searchbtn = (ImageButton)findViewById(R.id.searchbtn);
		searchbtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Hiding the bar does not clear its text, but getPhoneContacts ignores the text
				// while the bar is GONE.
				searchlayout.setVisibility(searchlayout.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
			}
		});
		//删除搜索文本
		ImageButton clearsearchtxtbtn = (ImageButton)findViewById(R.id.ImageButton01);
		clearsearchtxtbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				searchtext.setText("");
			}
		});
		//搜索文本
		searchtext = (EditText)findViewById(R.id.searchtext);
		searchtext.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}			
			@Override
			public void afterTextChanged(Editable s) {
				// Only the first edit after a reload schedules one; later edits within the second
				// are picked up because the reload reads the box's current text. Example: typing
				// "a", "b", "c" within 1000 ms gives a single query for "abc".
				if(!searching)
				{
					searching = true;					
					
					mHandler.postDelayed(reloadrunnable, 1000);
				}
			}
		});
		//没有通讯录提示文本
		nocontacttext = (TextView)findViewById(R.id.nocontact);
		nocontacttext.setVisibility(View.GONE);
		//紧急联系人短信内容
		sossmstext = (TextView)findViewById(R.id.sossmstext);
		String smstxt = setup.getsetupinfo(setup.sossmstxt);
		// An empty stored value keeps whatever text the layout gives the view.
		if(smstxt.length()>0)
        {
			sossmstext.setText(smstxt);			
        }
		sossmstext.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit writes the whole text back at once, so leaving the screen needs no
				// separate save step.
				setup.savesetupinfo(s.toString(), 8);
			}
		});
		//清除联系人按钮
		Button clearbtn = (Button)findViewById(R.id.clearbtn);
		clearbtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only asks for confirmation; the sos table is emptied later in onActivityResult.
				globalClass.Messagebox(Sossetting.this, getString(R.string.MessageTitle),
						getString(R.string.confirm)+getString(R.string.sosclearcontact)+"?",
						getString(R.string.button_yes)+"",getString(R.string.button_no),
						0,"",0);	
			}
		});
		//列表
		listview = (ListView)findViewById(R.id.listView1);
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
		//取得通讯录
		getPhoneContacts();
	}
	
	@SuppressLint("InlinedApi")
	private void getPhoneContacts()
	{
		// Below Android M the permission is granted at install time. Otherwise a missing
		// permission starts a request and returns false, so nothing is loaded until
		// onRequestPermissionsResult calls this method again.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M||
				checkAndRequestPermission(new String[] { 
	    				Manifest.permission.READ_CONTACTS },false,RESULT_CONTACTS)   ){
			
			// Cleared first so that repeated searches replace the rows rather than append to them.
			arraylist.clear();

			String[] projection = new String[] {
					ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
			};
			// SORT_KEY_PRIMARY exists only from Honeycomb; older systems sort by display name.
			String sortOrder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
					: ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
			Cursor phoneCursor=null;
			String searchtxt = searchtext.getText().toString();						
						
			//查询电话，以及查询的结果，
			if(searchtxt.length()==0||searchlayout.getVisibility()==View.GONE){				
				phoneCursor = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, sortOrder);
			}
			else{
				//使用查询条件
				String where = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME 
						+" like ?";
				where +=" or REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",' ','') LIKE ?";
				where +=" or REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",'-','') LIKE ?";
				// Wraps the text for a substring match, e.g. "li" becomes "%li%"; the same
				// argument fills all three placeholders.
				String likeArg = "%"+searchtxt+"%";
				//查询
				phoneCursor = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, where,
					new String[] {likeArg, likeArg, likeArg}, sortOrder);				
				
			}
			if (phoneCursor != null) {
				//判断是否有通讯录的权限
				if( projection.length != phoneCursor.getColumnCount()){
					phoneCursor.close();
					nocontacttext.setText(getString(R.string.read_Permissions_no));
					nocontacttext.setVisibility(View.VISIBLE);
					return;
				}
				// Counts checked rows placed so far; it is the insert position for the next
				// checked row.
				int sortindex = 0;
				//数据库
				DB db = new DB();
				//循环返回数据
				while (phoneCursor.moveToNext()) {
					// 得到手机号码
					String phoneNumber = phoneCursor.getString(phoneCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					//去掉空号码
					//去掉黑名单号码
					phoneNumber = globalClass.clearphoneNumberformat(phoneNumber);
					// Numbers that are empty after clearphoneNumberformat are dropped, as are
					// numbers in the blacklist.
					if (TextUtils.isEmpty(phoneNumber)) continue;
					if(globalClass.inblacklist(phoneNumber))continue;
					//联系人信息
					bookinfo book = new bookinfo();
					//头像ID					
					long photoid = phoneCursor
							.getLong(phoneCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
					//查找是否已经选中
					boolean checked;
					//查询是否有
					String sqlstr = "select id from sos where ";
					// One placeholder is built per formatted variant, so a number with two
					// variants gives " REPLACE(phoneNumber,' ','') =? or  REPLACE(phoneNumber,'
					// ','') =?", bound to those variants.
					String[] phonenumbers = globalClass.phoneNumberformat(phoneNumber);
					String where = "";
					for(int i=0;i<phonenumbers.length;i++)
					{
						//拼接SQL字符串
						if(!where.isEmpty())where +=" or ";
						where += " REPLACE(phoneNumber,' ','') =?";
					}
					sqlstr += where;
					// Each DB call also receives the sos table's create-if-not-exists statement.
					// Any matching row means the number is already an emergency contact.
					Cursor rs = db.db_select("create table if not exists sos(ID integer primary key,phoneNumber text)", sqlstr, phonenumbers);
					if(rs.getCount()>0)
						checked = true;
					else
						checked = false;
					rs.close();
					//赋值
					book.contactid = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					book.contactName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					book.phoneNumber = phoneNumber;
					book.photoid = photoid;
					book.checked = checked;
					// Checked rows go in at sortindex and unchecked rows at the end. Example: A
					// unchecked, then B and C checked gives [A], then [B,A], then [B,C,A].
					if(arraylist.size()==0||!book.checked)
						arraylist.add(book);
					else
						arraylist.add(sortindex,book);
					
					if(book.checked)sortindex++;
					
				}
				phoneCursor.close();
				db.close();
				// The adapter is notified once, after the whole list has been built.
				adapter.notifyDataSetChanged();
			}
			// Also runs on a null cursor, so an empty result shows the no-contact text.
			nocontacttext.setVisibility(arraylist.size()>0?View.GONE:View.VISIBLE);
		}
	}

	//紧急号码保存
	private void save(String phone, boolean checked) {
		//数据库
		DB db = new DB();
		// Checking adds the number to sos unless one of its formatted variants is already stored;
		// unchecking deletes every row that matches any variant.
		if(checked)
		{
			//查询是否有
			String sqlstr = "select id from sos where ";
			String[] phonenumbers = globalClass.phoneNumberformat(phone);
			String where = "";
			for(int i=0;i<phonenumbers.length;i++)
			{
				//拼接SQL字符串
				if(!where.isEmpty())where +=" or ";
				where += " REPLACE(phoneNumber,' ','') =?";
			}
			sqlstr += where;
			Cursor rs = db.db_select("create table if not exists sos(ID integer primary key,phoneNumber text)", sqlstr, phonenumbers);
			//如果有
			if(rs.getCount()>0){
				rs.close();
				db.close();
				return;
			}
			rs.close();
			//没有
			sqlstr = "insert into sos (phoneNumber) values (?)";
			String[] values = new String[] {phone};
			db.db_cmd("create table if not exists sos(ID integer primary key,phoneNumber text)",sqlstr,values);
		}
		else
		{
			//删除
			String sqlstr = "delete from sos where ";
			// Uses the same variant matching as the lookup, so rows saved in a different format
			// are removed too.
			String[] phonenumbers = globalClass.phoneNumberformat(phone);
			String where = "";
			for(int i=0;i<phonenumbers.length;i++)
			{
				//拼接SQL字符串
				if(!where.isEmpty())where +=" or ";
				where += " REPLACE(phoneNumber,' ','') =?";
			}
			sqlstr += where;
			
			db.db_cmd("create table if not exists sos(ID integer primary key,phoneNumber text)",sqlstr,phonenumbers);
		}
		//关闭数据库
		db.close();
	}
	//查询定时器
	private final Handler mHandler = new Handler();
	/**
	 * Runs 1000 ms after the first edit of a batch. It reloads the list, then clears searching so
	 * the next edit can schedule another reload.
	 */
	private Runnable reloadrunnable =  new Runnable() {
        public void run() {
        	//查询
        	getPhoneContacts();        	
        	searching = false;
        	// Drops any copy of this runnable that is still queued on mHandler.
        	mHandler.removeCallbacks(reloadrunnable);
        }
    };
	
	//返回数据处理
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			//如果返回清空联系人的要求
			if(resultCode==globalClass.okbtn_result&&data!=null)
			{
				DB db = new DB();
				//清空记事本
				String sqlstr = "delete from sos";
				db.db_cmd("create table if not exists sos(ID integer primary key,phoneNumber text)",sqlstr);
				//设定列表
				for(int i=0;i<arraylist.size();i++)
				{
					// Unchecks the rows in memory instead of querying the contacts again.
					arraylist.get(i).checked = false;
				}
				//关闭数据库
				db.close();
				//显示
				adapter.notifyDataSetChanged();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One phone row of a contact. contactid is kept as the provider's string and parsed to a long
	 * only when the photo is loaded.
	 */
	private class bookinfo{
		public String contactName;
		public String contactid;
	    public String phoneNumber;
	    public long photoid;
	    public boolean checked = false;
	}
	
	/**
	 * Binds arraylist to the rows and acts as the single click listener for every row's checkbox.
	 */
	private class MyAdapter extends BaseAdapter implements OnClickListener{

		private LayoutInflater mInflater;
		ContentResolver resolver;
		Bitmap bmp = null;
		public MyAdapter(){
			resolver = getContentResolver();
			this.mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return arraylist.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position itself, not the bookinfo object.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its views cached in a ViewHolder tag only when no recycled
			// view is offered.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.activity_location_item, null);
				//联系人头像
				holder.rowlayout = (RelativeLayout)convertView.findViewById(R.id.rowlayout);
				holder.photo = (ImageView)convertView.findViewById(R.id.photo);
				//联系人姓名
				holder.name = (TextView)convertView.findViewById(R.id.name);
				//联系人号码
				holder.tel = (TextView)convertView.findViewById(R.id.phone);
				holder.checkbox = (CheckBox)convertView.findViewById(R.id.CheckBox1);
				// The checkbox's tag, set on every bind, tells onClick which row was tapped.
				holder.checkbox.setOnClickListener(this);
				//文本大小                
				holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(StaticValue.getfontsize(-8)));
		        holder.tel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(StaticValue.getfontsize(-6)));
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();;
			}
			//联系人姓名
			holder.name.setText(arraylist.get(position).contactName);
			//联系人号码
			holder.tel.setText(arraylist.get(position).phoneNumber);
			//复选框记录行位置
			holder.checkbox.setTag(position);
			
			//次判断有无照片
			if(arraylist.get(position).photoid>0)
			{
				//源ID
				long contactid= Long.parseLong (arraylist.get(position).contactid);
				//URI
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactid);
				//用输入流取得数据
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
				//如果存在
				bmp = BitmapFactory.decodeStream(input);
				// The photo is decoded on the UI thread at each bind. A row with no photo, or
				// whose stream gives no bitmap, hides the image view so a recycled row does not
				// keep the previous contact's photo.
				if(bmp!=null){
					//显示图片
					holder.photo.setImageBitmap(bmp);
					holder.photo.setVisibility(View.VISIBLE);
				}
				else{
					holder.photo.setVisibility(View.GONE);
				}
			}
			else
			{
				//是否有图片
				holder.photo.setVisibility(View.GONE);
			}
			//选中状态
			holder.checkbox.setChecked(arraylist.get(position).checked==true);
			// Checked rows get the F1F1F1 background and unchecked rows white; this too is reset
			// on every bind.
			holder.rowlayout.setBackgroundResource(arraylist.get(position).checked?R.color.F1F1F1:R.color.white);
			
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The position is read back from the tag set in getView.
			int currposition = Integer.parseInt(v.getTag().toString());
			
			switch (v.getId()) {
            case R.id.CheckBox1:
            	// The row is updated from the checkbox state first, then saved, and then all rows
            	// are redrawn.
            	arraylist.get(currposition).checked = ((CheckBox)v).isChecked()?true:false;	   
            	//保存
                save(arraylist.get(currposition).phoneNumber,arraylist.get(currposition).checked);
            	//刷新
            	adapter.notifyDataSetChanged();
                break;
            default:
                break;
			}
		
		}
	}
	
	public static class ViewHolder{
		public RelativeLayout rowlayout;
		//头像
		public ImageView photo;
		//姓名
		public TextView name;
		public TextView tel;
		public CheckBox checkbox;
	}
	
	/**
	 * Fails on any denied entry. An empty array, a cancelled request, fails too.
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
	 * Returns true only when every listed permission is already granted. Otherwise, unless
	 * checkonly is set, it asks for just the missing ones and returns false; the answer arrives
	 * later in onRequestPermissionsResult with the given request code.
	 */
	private boolean checkAndRequestPermission(String[] permissionName,boolean checkonly,int result) {
		boolean rtn = false;
		List<String> lackedPermission = new ArrayList<String>();
		for(String permission:permissionName){
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				lackedPermission.add(permission);
			}
		}

		// 权限都已经有了
		if (lackedPermission.size() == 0) {
			rtn = true;
		} else {
			if(!checkonly){
				// 请求权限方法
				String[] requestPermissions = new String[lackedPermission.size()];
				lackedPermission.toArray(requestPermissions);
				requestPermissions(requestPermissions, result);
			}
		}
		return rtn;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case RESULT_CONTACTS:
			// Reloads only when every permission was granted; on a denial the list stays as it is.
			if (hasAllPermissionsGranted(grantResults)) {
				getPhoneContacts();
			} 
			break;
		default:
			break;
		}
	}
}
