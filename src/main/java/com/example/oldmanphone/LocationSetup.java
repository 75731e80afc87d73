/*
 * Lets the user switch location sharing on or off and choose which phone contacts are allowed to
 * ask for it. The switch state is kept through setup as "1" or "0". Turning it on checks runtime
 * permissions and the location service before saving. Contacts are read from the Android contacts
 * provider, optionally filtered by a delayed search, and listed with chosen members first. Each
 * checkbox change is written at once to the locationmenber table through DB. Permission and dialog
 * outcomes come back through onRequestPermissionsResult and onActivityResult, which resume the
 * same steps.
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class LocationSetup extends Activity 
{
	private ListView listview;
	private RelativeLayout listlayout,searchlayout;
	private MyAdapter adapter;
	/**
	 * Rows shown by the adapter; rebuilt by getPhoneContacts and read by position in MyAdapter, so
	 * the two must stay in step.
	 */
	private ArrayList<bookinfo> arraylist = new ArrayList<bookinfo>();
	private ImageButton locationbtn,searchbtn,updownbtn;
	private Button clearbtn;
	/**
	 * searching is true while a delayed reload is pending, so typing posts at most one reload;
	 * loadyet records whether contacts were loaded successfully, so that onoff does not reload on
	 * every switch-on.
	 */
	private boolean searching = false,loadyet = false;
	private EditText searchtext;
	private TextView nocontacttext,hinttext;
	/**
	 * Request code used when opening the system location settings screen.
	 */
	private final int location_return=1;
	/**
	 * RESULT_LOCATION and RESULT_CONTACTS tag permission requests, and RESULT_openprogram is
	 * handed to the settings dialog; onRequestPermissionsResult and onActivityResult switch on
	 * these values.
	 */
	final int RESULT_CONTACTS=10,
	RESULT_openprogram=11,RESULT_closeprogram=12,RESULT_LOCATION=30;
	private DB database;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_location_setup);  
		ImageButton returnbtn = (ImageButton) findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				finish();
			} 
		});
		nocontacttext=(TextView) findViewById(R.id.nocontact);
		nocontacttext.setVisibility(View.GONE);
		clearbtn=(Button) findViewById(R.id.clearbtn);
		clearbtn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				// Only asks for confirmation; the tables are cleared in onActivityResult when the
				// result code equals globalClass.okbtn_result.
				globalClass.Messagebox(
						LocationSetup.this,getString(R.string.MessageTitle),
						getString(R.string.confirm) +  
						getString(R.string.Disableallmenber) + "?",
						getString(R.string.button_yes),getString(R.string.button_no),
						0,"",0);
			} 
		});
		listview=(ListView) findViewById(R.id.listView1);
		listlayout=(RelativeLayout) findViewById(R.id.listlayout);

		locationbtn=(ImageButton) findViewById(R.id.locationbtn);
		locationbtn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				String result;
				// The button's tag holds the current state string, so a click asks for the
				// opposite; onoff updates the tag only if the change succeeds.
				if (v.getTag().toString().equals("0"))
					result="1";
				else
					result="0";
				onoff(result);
			} 
		});
		hinttext=(TextView) findViewById(R.id.textView2);
		hinttext.setText(getString(R.string.locationhint,getString(R.string.locationask)));//提示亲友要发的短信
		updownbtn=(ImageButton)findViewById(R.id.imageButton1);
		updownbtn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				hinttext.setVisibility(View.GONE);
				updownbtn.setVisibility(View.GONE);
			} 
		});

		searchlayout=(RelativeLayout) findViewById(R.id.searchlayout);
		searchlayout.setVisibility(View.GONE);
		searchbtn=(ImageButton) findViewById(R.id.searchbtn);
		searchbtn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				searchlayout.setVisibility(searchlayout.getVisibility()==View.VISIBLE?
						View.GONE:View.VISIBLE);
			} 
		});

		ImageButton clearsearchtxtbtn = (ImageButton) findViewById(R.id.ImageButton01);
		clearsearchtxtbtn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				searchtext.setText("");
			}
		});
		searchtext=(EditText) findViewById(R.id.searchtext);
		searchtext.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, 
					int before, int count) 
			{
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, 
					int count,	int after) 
			{
			}
			@Override
			public void afterTextChanged(Editable s) 
			{
				// Debounces typing: the first change schedules a reload one second later, and
				// later changes in that window ride on the same reload, which resets searching
				// when it runs.
				if (!searching) 
				{
					searching = true;
					mHandler.postDelayed(reloadrunnable, 1000);
				}
			}
		});
		database=new DB();

		adapter = new MyAdapter();
		listview.setAdapter(adapter);
		// An unset value (empty string) counts as off.
		String result=setup.getsetupinfo(setup.enabledloction);
		if (result.equals(""))
		{
			result="0";
		}
		if (result.equals("1")) 
		{
			// With checkonly true the permissions are only checked, not requested, so opening the
			// screen never raises a prompt; if any is missing the switch is shown as off without
			// changing the saved value.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) 
			{
				String[] permissions = {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.READ_CONTACTS,
						Manifest.permission.READ_SMS,
						Manifest.permission.RECEIVE_SMS,
						Manifest.permission.SEND_SMS,
				};
				if (!checkAndRequestPermission(permissions,true,0))
				{
					result="0";
				}
			}
			if (result.equals("1"))//只判斷時不往下
			{
				// The contact load is posted shortly after onCreate instead of being run inline.
				mHandler.postDelayed(reloadrunnable, 100);
			}
		}
		// Tag, icon and list visibility are all derived from the same result, so they agree with
		// what the click handler will flip.
		locationbtn.setTag(result);
		locationbtn.setImageResource(result.equals("0")?
				R.drawable.noselect:R.drawable.select);
		listlayout.setVisibility(result.equals("0")?
				View.GONE:View.VISIBLE);
	}
	/**
	 * Applies a new switch state ("1" or "0") and returns false when switching on has to wait or
	 * fail. Turning on needs every permission, then a usable location from
	 * locationService.scanlocation; only after both pass is the state saved and the UI changed.
	 * Turning off skips all checks.
	 */
	private boolean onoff(String result)
	{
		boolean success=true;
		if (result.equals("1"))//開啟
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) 
			{
				String[] permissions = {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.READ_CONTACTS,
						Manifest.permission.READ_SMS,
						Manifest.permission.RECEIVE_SMS,
						Manifest.permission.SEND_SMS,
				};
				// Missing permissions are requested here; onRequestPermissionsResult calls
				// onoff("1") again once they are all granted.
				if (!checkAndRequestPermission(
						permissions,false,RESULT_LOCATION))
					return false;
			}
			int cmdresult=locationService.
					scanlocation(LocationSetup.this);
			// A result of 0 sends the user to the location source settings and leaves the switch
			// off; -1 shows a no-location message. Any other value lets the switch-on go ahead.
			if (cmdresult==0)
			{
				Intent localIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(localIntent, location_return);
				globalClass.Messagebox(
						LocationSetup.this,getString(R.string.MessageTitle),
						getString(R.string.enabledlocation),
						"","",1,"",0);
				return false;
			}
			else
			if (cmdresult==-1)
			{
				globalClass.Messagebox(
						LocationSetup.this,getString(R.string.MessageTitle),
						getString(R.string.nolocation),"","",1,"",0);
				return false;
			}
		}
		setup.savesetupinfo(result,setup.enabledloction);
		locationbtn.setImageResource(result.equals("0")?
				R.drawable.noselect:R.drawable.select);
		listlayout.setVisibility(result.equals("0")?
				View.GONE:View.VISIBLE);
		locationbtn.setTag(result);

		// Contacts load only on the first successful switch-on; later toggles reuse the list
		// already built.
		if (result.equals("1") && !loadyet)
		{
			loadyet=getPhoneContacts();
		}
		return success;
	}
	@SuppressLint("InlinedApi")
	private boolean getPhoneContacts()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) 
		{
			String[] permissions = {
					Manifest.permission.READ_CONTACTS,
			};
			if (!checkAndRequestPermission(
					permissions,false,RESULT_CONTACTS))
				return false;
		}
		arraylist.clear();
		String columns[]= new String[]{
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
		};
		String order=ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
		// SORT_KEY_PRIMARY is used from Honeycomb on; older versions sort by display name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			order=ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY;
		Cursor phoneCursor;
		String Selection;
		Selection=searchtext.getText().toString();
		if (Selection.length()==0
				|| searchlayout.getVisibility()==View.GONE)//不搜尋
		{
			phoneCursor = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					columns,
					null,null,order);
		}
		else//搜尋
		{
			// The typed text is wrapped in % wildcards and matched against the name, the number
			// with spaces removed, and the number with dashes removed. Example: "0912" finds a
			// contact stored as "0912 345 678".
			String Selectionarg="%"+searchtext.getText().toString()+"%";
			Selection=ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+
					" like ?";
			Selection=Selection+" or " +
					"REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",' ','') " +
					"LIKE ?";
			Selection=Selection+" or " +
					"REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",'-','') " +
					"LIKE ?";
			phoneCursor = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					columns,
					Selection,
					new String[]{Selectionarg,Selectionarg,Selectionarg},
					order);
		}
		if (phoneCursor!=null)
		{
			// A cursor that does not return the four requested columns is treated as a failed read
			// and shown with the no-permission text.
			if (columns.length!=phoneCursor.getColumnCount())//權限否
			{
				nocontacttext.setText(getString(R.string.read_Permissions_no));
				nocontacttext.setVisibility(View.VISIBLE);
				phoneCursor.close();phoneCursor=null;
				return false;
			}
			int listviewTop=0;
			while (phoneCursor.moveToNext())// 得到手机号码 
			{  
				String phoneNumber =phoneCursor.getString(
						phoneCursor.getColumnIndex(
								ContactsContract.CommonDataKinds.Phone.NUMBER));
				if (!TextUtils.isEmpty(phoneNumber))
				{
					bookinfo info =new bookinfo();
					long photo_id = phoneCursor.getLong(
							phoneCursor.getColumnIndex(
									ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
					boolean checked=false;
					// Builds one equality test per number variant from
					// globalClass.phoneNumberformat, joined by or, so a saved member matches
					// however its spaces were written; with two variants the where clause holds
					// two placeholders.
					String sqlstr="select id from locationmenber where ";
					String values[] = globalClass.
							phoneNumberformat(phoneNumber);
					Selection="";
					for (int i = 0; i < values.length; i++) 
					{
						if (!Selection.isEmpty()) 
							Selection=Selection+" or ";
						Selection=Selection + 
								" REPLACE(phoneNumber,' ','') =?";
					}
					sqlstr=sqlstr+Selection;
					Cursor rs=database.
							db_select(
									"create table if not exists locationmenber(ID integer primary key,phoneNumber text)",
									sqlstr,//where
									values);//selectionArgs											
					if (rs.getCount()>0) 
					{
						checked=true;//预设勾选到前面
					}
					rs.close();rs=null;
					info.contactid=phoneCursor.getString(
							phoneCursor.getColumnIndex(
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

					info.contactName =phoneCursor.getString(
							phoneCursor.getColumnIndex(
									ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					info.phoneNumber = globalClass.clearphoneNumberformat(phoneNumber);
					info.photoid = photo_id;
					info.checked=checked;
					// Checked contacts are inserted at listviewTop and unchecked ones appended, so
					// members come first in provider order. Example: A unchecked, B checked, C
					// checked gives [A], then [B,A] with top 1, then [B,C,A] with top 2.
					if (arraylist.size()==0 || !info.checked)
						arraylist.add(info);
					else
						arraylist.add(listviewTop,info);
					if (info.checked)
						listviewTop++;
				}
			}  
			phoneCursor.close();phoneCursor=null;
			adapter.notifyDataSetChanged();
		}
		nocontacttext.setVisibility(arraylist.size()>0?
				View.GONE:View.VISIBLE);
		// The clear and search buttons follow the list size only when not searching, so an empty
		// search result does not hide the search button that is in use.
		if (searchtext.getText().toString().length()==0
				|| searchlayout.getVisibility()==View.GONE)//不搜尋
		{
			clearbtn.setVisibility(arraylist.size()>0?
					View.VISIBLE:View.GONE);
			searchbtn.setVisibility(clearbtn.getVisibility());
		}
		return true;
	}
	private final Handler mHandler = new Handler();
	/**
	 * Runs the delayed load for both the onCreate start-up and typed searches, then clears the
	 * debounce flag; removeCallbacks drops any copy still queued.
	 */
	private Runnable reloadrunnable=new Runnable()
	{
		@Override
		public void run() 
		{
			loadyet=getPhoneContacts();
			searching = false;
			mHandler.removeCallbacks(reloadrunnable);
		}

	};
	/**
	 * Writes one checkbox change to locationmenber. Checking inserts the number only if no row
	 * matches any of its variants, so repeated checks add no duplicates; unchecking deletes every
	 * row matching any variant.
	 */
	private void save(String phoneNumber,boolean check)
	{
		if (check)
		{
			String sqlstr="select id from locationmenber where ";
			String values[] = globalClass.phoneNumberformat(phoneNumber);
			String Selection="";
			for (int i = 0; i < values.length; i++) 
			{
				if (!Selection.isEmpty()) 
					Selection=Selection+" or ";
				Selection=Selection + 
						" REPLACE(phoneNumber,' ','') =?";
			}
			sqlstr=sqlstr+Selection;
			Cursor rs=database.
					db_select(
							"create table if not exists locationmenber(ID integer primary key,phoneNumber text)",
							sqlstr,//where
							values);//selectionArgs		
			if (rs.getCount()>0)
			{
				//有		
			}
			else
			{
				sqlstr="insert into locationmenber "+
						"(phoneNumber) values (?)";
				database.
						db_cmd("create table if not exists locationmenber(ID integer primary key,phoneNumber text)",
								sqlstr,//SQL
								new String[]{phoneNumber});//values									
			}
			rs.close();rs=null;
		}
		else
		{
			String sqlstr="delete from locationmenber where ";
			String values[] = globalClass.phoneNumberformat(phoneNumber);
			String Selection="";
			for (int i = 0; i < values.length; i++) 
			{
				if (!Selection.isEmpty()) 
					Selection=Selection+" or ";
				Selection=Selection + 
						" REPLACE(phoneNumber,' ','') =?";
			}
			sqlstr=sqlstr+Selection;
			database.
			db_cmd("create table if not exists locationmenber(ID integer primary key,phoneNumber text)",
					sqlstr,//SQL
					values);//values									
		}
	}
	/**
	 * Binds arraylist rows to item views and also handles their checkbox clicks, so each change is
	 * saved before the list is redrawn.
	 */
	private class MyAdapter extends BaseAdapter implements OnClickListener 
	{
		ContentResolver resolver = getContentResolver();
		Uri uri;
		Bitmap bmp = null;
		private LayoutInflater mInflater;
		public MyAdapter()
		{
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() 
		{
			return arraylist.size();
		}
		@Override
		public Object getItem(int position) 
		{
			return position;
		}
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			if (convertView == null) 
			{
				holder=new ViewHolder();
				convertView = mInflater.inflate(R.layout.activity_location_item,null);
				holder.rowlayout=(RelativeLayout) convertView.findViewById(R.id.rowlayout);
				holder.photo=(ImageView) convertView.findViewById(R.id.photo);
				holder.name=(TextView) convertView.findViewById(R.id.name);
				holder.tel=(TextView) convertView.findViewById(R.id.phone);
				holder.checkbox=(CheckBox) convertView.findViewById(R.id.CheckBox1);
				holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						StaticValue.getfontsize(-8));
				holder.tel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						StaticValue.getfontsize(-6));
				holder.checkbox.setOnClickListener(this); 
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(arraylist.get(position).contactName);
			holder.tel.setText(arraylist.get(position).phoneNumber);
			// The row position is stored on the checkbox so onClick can find the bookinfo behind a
			// recycled view.
			holder.checkbox.setTag(Integer.valueOf(position));
			// A photo is looked up only when the contact has a photo id; the contact id string is
			// parsed to build the contact URI, and the image is hidden if nothing decodes.
			if (arraylist.get(position).photoid > 0) 
			{
				long contactId=Long.parseLong(arraylist.get(position).contactid);
				uri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI,contactId);
				InputStream input = 
						ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
				bmp = BitmapFactory.decodeStream(input);
				if (bmp != null) 
				{
					holder.photo.setImageBitmap(bmp);
					holder.photo.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.photo.setVisibility(View.GONE);
				}
			} 
			else 
			{
				holder.photo.setVisibility(View.GONE);
			}

			holder.checkbox.setChecked(arraylist.get(position).checked);
			// Rows that are checked get a different background, so onClick refreshes the whole
			// list after each change.
			holder.rowlayout.setBackgroundResource(arraylist.get(position).checked?R.color.F1F1F1:R.color.white);
			return convertView;
		}

		@Override
		public void onClick(View v) 
		{
			int currposition = Integer.parseInt(v.getTag().toString());
			switch (v.getId()) 
			{
			case R.id.CheckBox1:
				// The checkbox already shows the new state when this runs, so the model copies it
				// from the view.
				arraylist.get(currposition).checked = ((CheckBox) v).isChecked();
				save(arraylist.get(currposition).phoneNumber,
						arraylist.get(currposition).checked);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	public static class ViewHolder 
	{
		public RelativeLayout rowlayout;
		public ImageView photo;
		public TextView name;
		public TextView tel;
		public CheckBox checkbox;		
	}
	/**
	 * One contact phone row: the cleaned number, name, contact id for the photo lookup, photo id
	 * (0 or less means no photo) and whether it is a location member.
	 */
	private class bookinfo
	{
		public String phoneNumber;
		public String contactName;
		public String contactid;
		public long photoid;
		public boolean checked=false;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try 
		{
			super.onActivityResult(requestCode, resultCode, data);
			// Switches on the result code, not the request code, because the dialogs and the
			// settings screen report their outcome through it.
			switch (resultCode) 
			{
			case RESULT_openprogram:
				Intent localIntent =
						new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// Opens this app's own details page in system settings so permissions refused for
				// good can be granted by hand.
				localIntent.setData(Uri.parse("package:"+LocationSetup.this.getPackageName()));
				startActivityForResult(localIntent, RESULT_closeprogram);
				break;
			case globalClass.okbtn_result:
				//全部未設定
				String sqlstr="delete from locationmenber";
				database.
				db_cmd("create table if not exists locationmenber(ID integer primary key,phoneNumber text)",
						sqlstr);//SQL									
				sqlstr="delete from locationlist";
				database.
				db_cmd("create table if not exists locationlist(ID integer primary key,phoneNumber text,nums integer,needlocation integer)",
						sqlstr);//SQL									
				for (int i=0;i<arraylist.size();i++)
					arraylist.get(i).checked=false;
				adapter.notifyDataSetChanged();
				break;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		arraylist.clear();
		// The pending reload is removed before the database is closed and set to null, so a queued
		// reload cannot reach it afterwards.
		mHandler.removeCallbacks(reloadrunnable);
		database.close();database=null;
	}	
	//	===== Check Permission 開始=====
	private boolean hasAllPermissionsGranted(int[] grantResults) 
	{
		// An empty grantResults array, a cancelled request, counts as not granted.
		for (int grantResult : grantResults)
			if (grantResult == PackageManager.PERMISSION_DENIED)
				return false;
		// A request with no results fails even though no entry was denied.
		return grantResults.length > 0;
	}
	/**
	 * Returns false if any permission still denied gets no rationale. After a denial, the
	 * platform reports that for "don't ask again", so the caller offers the settings page instead.
	 */
	private boolean hasAllPermissionsRationale(String[] permissions)
	{
		// Permissions that are already granted are skipped, so only those still denied decide the
		// answer.
		for (String permission : permissions)
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
					&& !ActivityCompat.shouldShowRequestPermissionRationale(LocationSetup.this,permission))
			{
				return false;
			}
		return true;//可弹出解释什么权限
	}
	/**
	 * Returns true only if every named permission is already granted. Otherwise it returns false
	 * and, unless checkonly is set, requests just the missing ones under requestcode, with the
	 * answer arriving later in onRequestPermissionsResult.
	 */
	private boolean checkAndRequestPermission(String[] permissionName,
			boolean checkonly,int requestcode) 
	{
		List<String> lackedPermission = new ArrayList<String>();
		for (String permission : permissionName) 
		{
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) 
			{
				lackedPermission.add(permission);
			}
		}
		// 权限都已经有了
		if (lackedPermission.size() == 0) 
		{
			return true;
		} 
		else
		{
			if (!checkonly) 
			{
				// 请求所缺少的权限，在onRequestPermissionsResult中再看是否获得权限，
				String[] requestPermissions = new String[lackedPermission.size()];
				lackedPermission.toArray(requestPermissions);
				requestPermissions(requestPermissions, requestcode);
			}
		}
		return false;
	}
	// 權限請求結果
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) 
	{
		super.onRequestPermissionsResult(requestCode, 
				permissions, grantResults);
		String MessageTitle=getString(R.string.MessageTitle);
		String message="";
		switch (requestCode) 
		{
		// On full grant the switch-on is retried through onoff; if some denied permission no
		// longer gets a rationale, a dialog offers the settings page through RESULT_openprogram,
		// which onActivityResult handles.
		case RESULT_LOCATION:
			if (hasAllPermissionsGranted(grantResults))
			{
				onoff("1");
			}
			else
			{
				if (!hasAllPermissionsRationale(permissions))
				{
					globalClass.Messagebox(LocationSetup.this,
							MessageTitle,getString(R.string.locationsetup_no),
							getString(R.string.setpermission),"取消",
							1,"",RESULT_openprogram);
				}
			}
			break;
		// Granted contacts permission loads the list directly. A permanent refusal offers the
		// settings page; an ordinary refusal only explains that members cannot be chosen without
		// it.
		case RESULT_CONTACTS:
			if (hasAllPermissionsGranted(grantResults))
			{
				getPhoneContacts();
			} 
			else 
			{
				if (!hasAllPermissionsRationale(permissions))
				{
					globalClass.Messagebox(LocationSetup.this,
							MessageTitle,getString(R.string.locationsetup_no),
							getString(R.string.setpermission),"取消",
							1,"",RESULT_openprogram);
				}
				else
				{
					message="开启失败，因为没能取得读取联系人权限无法选择允许定位人";
					globalClass.Messagebox(
							LocationSetup.this,
							MessageTitle,message,
							"","",
							1,"",0);
				}
			}

			break;
		}
	}
}
