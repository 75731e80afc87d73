/*
 * Shows the phone's contacts as either a text list or a picture grid, with a delayed search, a
 * call button, per-row actions (edit, delete, blacklist) and a multi-select delete.
 * getPhoneContacts rebuilds the shared arraylist from the contacts provider: members of the group
 * titled with the attentiontext string come first, then every other phone row, with type 1 rows
 * added as section headers or blank grid cells and counted in titlecount. Both adapters read
 * arraylist directly, so each change to it is followed by notifyDataSetChanged on the adapter that
 * matches showtype. Reading, deleting and calling go through checkAndRequestPermission; the
 * answers come back through onRequestPermissionsResult, and confirmations from
 * globalClass.Messagebox come back through onActivityResult, which switches on resultCode values
 * equal to the codes handed to that dialog.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is also the click listener for the four bottom-bar buttons; see onClick.
 */
@SuppressLint("HandlerLeak")
public class Contact extends Fragment  implements OnClickListener{
    private ListView listview;
    private EditText searchtext;
	private MyAdapter adapter;
	private Button blacklistbtn,addbtn;
	private ImageButton clearbtn,showtypebtn,selectbtn,callbtn;
	private int showtype=1;//1:列表   2:大图
	private RelativeLayout cancel_layout,selall_layout,noselall_layout,del_layout,messagelayout,calllayout;
	private LinearLayout bootlayout;
	private GridView gridview;
	private GridAdapter adaptergrid;
	/**
	 * Single data source for both adapters. Rows with type 0 are phone entries and rows with type
	 * 1 are headers or blank cells. In list mode a ListView position is this list's index plus
	 * one, because of the added header view.
	 */
	private ArrayList<bookinfo> arraylist=new ArrayList<bookinfo>();
	private boolean viewcheck=false;// 显示复选框
	private RelativeLayout searchlayout;
	private TextView nocontacttext,headertext;
	/**
	 * True while a reload is queued after a keystroke, so several keystrokes within the wait
	 * schedule only one reload.
	 */
	private boolean searching=false;
	/**
	 * Static, so every instance of this fragment shares them. currposition is the selected
	 * arraylist index; del_contactid is the arraylist index for a single delete, or -1 to delete
	 * every checked row; titlecount is the number of type 1 and padding rows, which is subtracted
	 * from the list size to count real contacts.
	 */
	private static int currposition = -1,del_contactid = -1,titlecount=0;
	/**
	 * Codes passed to startActivityForResult and to globalClass.Messagebox; onActivityResult tells
	 * them apart by resultCode.
	 */
	private final int add_result = 1,blacklist_result = 2,_delone = 3, _delmore = 4;
	/**
	 * Permission codes come in three groups (read contacts, write contacts, place calls). Each
	 * group has a request code and a pair of codes used when the user is sent to the app's
	 * settings screen and returns from it.
	 */
	final int RESULT_CONTACTS = 10;//读取联系人权限设置
	final int RESULT_CONTACTS_set = 12;//权限保存
	final int RESULT_CONTACTS_openprogram = 14;//打开权限设置
	final int RESULT_CONTACTS_closeprogram = 15;//关闭权限设置
	
	final int RESULT_write = 30;//写入联系人权限设置
	final int RESULT_write_openprogram = 31;//打开权限设置
	final int RESULT_write_closeprogram = 32;//关闭权限设置
	
	final int RESULT_CALL = 40;//拨打电话权限设置
	final int RESULT_CALL_openprogram = 41;//打开权限设置
	final int RESULT_CALL_closeprogram = 42;//关闭权限设置
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Binds every view and listener, restores the saved display mode and posts the first load.
		// The load is posted 10 ms later, so it runs after this view has been returned and
		// attached.
		View view= inflater.inflate(R.layout.activity_contact, container, false);	
		//get control object
		//calllayout<

		calllayout =(RelativeLayout) view.findViewById(R.id.calllayout);
		// The call button's tag holds the phone number of the selected row; callphone reads it
		// back from there.
		callbtn=(ImageButton)view.findViewById(R.id.callbtn);
		calllayout.setVisibility(View.GONE);
        //点击呼叫电话
		callbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callphone();
			}
		});
		//calllayout>

		addbtn=(Button)view.findViewById(R.id.addbtn);
		// Opens BookAdd with no extras. The row edit button opens the same screen with contactid
		// and _id.
		addbtn.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent bintent=new Intent();
						bintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						bintent.setClass(getActivity(), BookAdd.class);
						startActivityForResult(bintent, add_result);	

					}
				});
		// The result for this request is handled the same way as for the add screen: leave
		// multi-select mode and reload.
		blacklistbtn=(Button)view.findViewById(R.id.blacklistbtn);
		blacklistbtn.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent bintent=new Intent();
						bintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						bintent.setClass(getActivity(), Blacklist.class);
						startActivityForResult(bintent, blacklist_result);	
					}
				});

		clearbtn=(ImageButton)view.findViewById(R.id.clearbtn);
		clearbtn.setVisibility(View.GONE);
		//清除搜索内容
		clearbtn.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Emptying the text also fires afterTextChanged below, which schedules a
						// reload of the unfiltered list.
						searchtext.setText("");
						clearbtn.setVisibility(View.GONE);
					}
				});
		//search<
		searchlayout=(RelativeLayout)view.findViewById(R.id.searchlayout);
		searchtext=(EditText)view.findViewById(R.id.searchtext);
		//当搜索栏发生变化时执行对列表进行搜索
		searchtext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {						
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {						
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit to the search text leaves multi-select mode and hides both bars,
				// because the rows they refer to are about to be rebuilt.
				viewcheck=false;
				commandlayoutshow(false, 0);
				commandlayoutshow(false, 1);
				clearbtn.setVisibility(s.length()==0?View.GONE:View.VISIBLE);
				// Debounce. Only the first keystroke posts reloadrunnable, one second later. Later
				// keystrokes in that second find searching already true, so the single reload then
				// reads the final text.
				if(searching==false){
					searching=true;
					mHandler.postDelayed(reloadrunnable, 1000);	
				}
			}
		});
		//search>
		bootlayout = (LinearLayout) view.findViewById(R.id.bootlayout);		
		commandlayoutshow(false,1);
		headertext=(TextView)view.findViewById(R.id.navigationTitle);
		//列表设定开始
		listview = (ListView) view.findViewById(R.id.listView1);	
		// The header row takes ListView position 0, so every click handler below subtracts one to
		// reach arraylist.
		View headerRow = inflater.inflate(R.layout.activity_header_list_view, null, false);	
		listview.addHeaderView(headerRow);
		//当列表进行滚动是隐藏command bar(底部按钮,拨打电话按钮)
		OnScrollListener listviewlistener = new OnScrollListener() {
			// Fires on every change of scroll state, including the return to idle, so the call bar
			// stays hidden until a row is tapped again.
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//滚动时隐藏按钮
				commandlayoutshow(false, 0);//隐藏拨电话按钮
			}
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The search bar is shown only while the first row is on screen.
				searchlayout.setVisibility(firstVisibleItem>0?View.GONE:View.VISIBLE);
			}
		};
		listview.setOnScrollListener(listviewlistener);
		//列表点击事件
		listview.setOnItemClickListener(new OnItemClickListener()
		{	
			@Override  
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				//保存位置
				if(position<1||arraylist.get(position-1).type==1){return;}
				// In normal mode a tap selects one row. For example, tapping ListView position 3
				// makes arraylist index 2 current, tags the call button with its number, and shows
				// the call bar only when that number is non-empty.
				if(viewcheck==false){
					currposition=position-1;
					clearflag();			
					callbtn.setTag(arraylist.get(currposition).phoneNumber);
					//当前个项目选中处理
					arraylist.get(currposition).isselect=true;
					//显示拨号按钮
					commandlayoutshow(TextUtils.isEmpty(arraylist.get(currposition).phoneNumber)?false:true,0);
					commandlayoutshow(false,1);
					adapter.notifyDataSetChanged();				
				}
				else{
					// In multi-select mode a tap only flips the row's checked flag.
					arraylist.get(position-1).checked=!arraylist.get(position-1).checked?true:false;
					adapter.notifyDataSetChanged();
				}
			}			
		});
		//列表长按事件
		listview.setOnItemLongClickListener(new OnItemLongClickListener() 
		{	
			@Override  
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if(position<1||arraylist.get(position-1).type==1){return false;}
				if(viewcheck==false){
					// A long press on the row that is already selected returns false, so the event
					// is not consumed.
					if(currposition==position-1){return false;}
					//保存位置
					currposition=position-1;
					clearflag();			
					callbtn.setTag(arraylist.get(currposition).phoneNumber);
					//当前个项目选中处理
					arraylist.get(currposition).isselect=true;
					//显示拨号按钮
					commandlayoutshow(TextUtils.isEmpty(arraylist.get(currposition).phoneNumber)?false:true,0);
					
					commandlayoutshow(false,1);
					adapter.notifyDataSetChanged();
				}
				else{
					arraylist.get(position-1).checked=!arraylist.get(position-1).checked?true:false;
					adapter.notifyDataSetChanged();
				}
				return true;
			}			
		});
		
		// The list adapter must exist before the first reload posted at the end of this method
		// runs, because getPhoneContacts notifies it.
		adapter=new MyAdapter();
		//实例化自定义的适配器
		listview.setAdapter(adapter);	
		//<GridView设定		
		gridview = (GridView) view.findViewById(R.id.gridView1);
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));		
		//当GridView进行滚动是隐藏command bar(底部按钮,拨打电话按钮)
		OnScrollListener gridviewlistener = new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				commandlayoutshow(false, 0);//隐藏拨电话按钮
			}
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				searchlayout.setVisibility(firstVisibleItem>0?View.GONE:View.VISIBLE);

			}
		};
		gridview.setOnScrollListener(gridviewlistener);
		//GridView点击事件
		gridview.setOnItemClickListener(new OnItemClickListener()
		{	
			@Override  
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The grid has no header view, so positions map straight to arraylist. The leading
				// blank cells (type 1) and the trailing padding cell (null number) are ignored.
				if(arraylist.get(position).type==1||arraylist.get(position).phoneNumber==null){return;}
                //保存位置
				currposition=position;
				clearflag();
				callbtn.setTag(arraylist.get(currposition).phoneNumber);
				//当前个项目选中处理
				arraylist.get(currposition).isselect=true;
				//显示拨号按钮
				commandlayoutshow(TextUtils.isEmpty(arraylist.get(currposition).phoneNumber)?false:true,0);
				commandlayoutshow(false,1);
				adaptergrid.notifyDataSetChanged();
			}			
		});
		//GridView长按事件
		gridview.setOnItemLongClickListener(new OnItemLongClickListener() 
		{	
			@Override  
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				if(arraylist.get(position).type==1 || arraylist.get(position).phoneNumber==null){return false;}
				// A long press on the cell that is already selected is left unconsumed.
				if(currposition!=position){
					//保存位置
					currposition=position;
					clearflag();					
					callbtn.setTag(arraylist.get(currposition).phoneNumber);
					//当前个项目选中处理
					arraylist.get(currposition).isselect=true;
					//显示拨号按钮
					commandlayoutshow(TextUtils.isEmpty(arraylist.get(currposition).phoneNumber)?false:true,0);				
					commandlayoutshow(false,1);
					adaptergrid.notifyDataSetChanged();
					return true;
				}
				return false;
			}			
		});
		adaptergrid=new GridAdapter();
		//实例化自定义的适配器
		gridview.setAdapter(adaptergrid);		
		//>GridView设定

		//列表/GridView显示样式处理
		showtypebtn=(ImageButton)view.findViewById(R.id.showtypebtn);
		showtypebtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Switching mode needs a reload, not just a redraw, because the extra rows differ
				// by mode. List mode adds section headers; grid mode adds two leading blank cells
				// and possibly one padding cell.
				showtype=(showtype==1?2:1);//1:文字列表，2图片+文字
				setshowtype(showtype);			
				getPhoneContacts();

				//重新获取列表数据
				if(showtype==1){adapter.notifyDataSetChanged();}
				else{adaptergrid.notifyDataSetChanged();}
			}
		});
		//显示选择复选框,<
		selectbtn=(ImageButton)view.findViewById(R.id.selectbtn);
		selectbtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Entering multi-select mode clears every selection and check, vibrates after 10
				// ms, hides the call bar and shows the delete bar.
				if(viewcheck==false){
					new Handler().postDelayed(new Runnable(){    
					    @Override
						public void run() {    
					    	globalClass.Vibrate(getActivity());//手机振动
					    } 
					}, 10);
					clearflag();//清除所有按钮	
					viewcheck=true;
					//隐藏显示按钮
					commandlayoutshow(false,0);//隐藏拨电话按钮
					commandlayoutshow(true,1);//显示 删除 按键栏
					if(showtype==1){adapter.notifyDataSetChanged();}
					else{adaptergrid.notifyDataSetChanged();}
				}
				else{
					// Leaving multi-select mode keeps the checked flags; the next clearflag or
					// reload resets them.
					viewcheck=false;
					commandlayoutshow(false,1);//隐藏拨删除按键栏
					//重新获取列表数据		
					if(showtype==1){adapter.notifyDataSetChanged();}
					else{adaptergrid.notifyDataSetChanged();}
				}
			}
		});
		//显示选择复选框,>

	    //底部按钮设定
		cancel_layout = (RelativeLayout)view.findViewById(R.id.cancel_layout);
		selall_layout=(RelativeLayout)view.findViewById(R.id.selall_layout);
		noselall_layout=(RelativeLayout)view.findViewById(R.id.noselall_layout);
		del_layout = (RelativeLayout)view.findViewById(R.id.del_layout);
		cancel_layout.setOnClickListener(this);
		selall_layout.setOnClickListener(this);
		noselall_layout.setOnClickListener(this);
		del_layout.setOnClickListener(this);
		nocontacttext = (TextView)view.findViewById(R.id.nocontact);
		nocontacttext.setVisibility(View.GONE);

		messagelayout=(RelativeLayout)view.findViewById(R.id.messagelayout);
		messagelayout.setVisibility(View.GONE);
		
		//显示样式
		String value=setup.getsetupinfo(setup.conatctshowtype);
		if(value.equals("")){
			showtype=1;
		}else{
			showtype=Integer.parseInt(value);
		}
		setshowtype(showtype);
		   //更新数据重新加载
        mHandler.postDelayed(reloadrunnable, 10);
		return view;
	}
	//设置显示样式
	private void setshowtype(int showtype) {			     
		// Grid mode hides the select and add buttons, so multi-select delete can be reached only
		// from list mode.
		switch (showtype) { // 隐藏控件
		case 1:
			gridview.setVisibility(View.GONE);
			selectbtn.setVisibility(View.VISIBLE);
			listview.setVisibility(View.VISIBLE);
			addbtn.setVisibility(View.VISIBLE);
			showtypebtn.setImageResource(R.drawable.list);
			searchlayout.setBackgroundResource(R.color.F1F1F1);
			break;
		case 2:
			gridview.setVisibility(View.VISIBLE);
			selectbtn.setVisibility(View.GONE);
			listview.setVisibility(View.GONE);
			addbtn.setVisibility(View.GONE);
			showtypebtn.setImageResource(R.drawable.list1);
			searchlayout.setBackgroundResource(R.color.black);
			break;
		default:
			break;
		}
		// Every mode change also hides both bars, leaves multi-select mode and clears all row
		// flags, then stores the mode through setup.
		bootlayout.setVisibility(View.GONE);
		calllayout.setVisibility(View.GONE);
		setup.savesetupinfo(String.valueOf(showtype), 25);
		viewcheck = false;
		clearflag();

	}
	//拨打电话
	private void callphone(){
		try{					
			// The number comes from the tag set when a row was selected. A missing tag throws in
			// toString, the generic catch swallows it, and the tap does nothing.
			String phoneNumber=callbtn.getTag().toString();
			if(phoneNumber.length()<=0){return;}
			//process permission check
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkAndRequestPermission(new String[]{Manifest.permission.CALL_PHONE}, false, RESULT_CALL)) {
				globalClass.Callphone(phoneNumber);
				commandlayoutshow(false, 0);
			}

		}
		catch(ActivityNotFoundException e)
		{
		}catch(Exception e){
		}
	}
	//Fragment 显示和隐藏
	@Override
	public void onHiddenChanged(boolean hidden) {
		// When the fragment is shown again, it leaves multi-select mode, hides both bars and
		// reloads, because contacts may have changed while it was hidden.
		super.onHiddenChanged(hidden);
		//process
		if(!hidden){ //hidden is false of the mean not hidden of the show
			viewcheck=false;
			//隐藏显示按钮
			commandlayoutshow(false,0);//隐藏拨电话按钮
			commandlayoutshow(false,1);//隐藏 删除 按键栏
			//读取通讯录信息
			mHandler.postDelayed(reloadrunnable, 10);
		}
	}
	//读电话簿保存到列表
	private void getPhoneContacts() {

		// handle permission check for android >= 6.0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The first check only tests READ_CONTACTS. If that is missing, read and write are
			// requested together with RESULT_CONTACTS and the list is left as it was; loading
			// resumes from onRequestPermissionsResult.
			if (!checkAndRequestPermission(new String[]{Manifest.permission.READ_CONTACTS}, true, 0)) {
				if (!checkAndRequestPermission(new String[]{Manifest.permission.READ_CONTACTS,
						Manifest.permission.WRITE_CONTACTS}, false, RESULT_CONTACTS)) {
					return;
				}
			}
		}

		// hide warning text
		nocontacttext.setVisibility(View.GONE);
		// clear list
		arraylist.clear();

		// Six columns; the column count check on the full query compares against this length.
		String projection[] = { "photo_id", "contact_id","display_name", "data1", "_id","raw_contact_id" };

		// 单引号转义,避免搜索内容破坏查询语句
		String searchtxt=searchtext.getText().toString().replace("'", "''");
		String where = "";

		String sortField, Group_RAW_CONTACT_ID = "";
		int grouparraycount = 0;
		// Reset on every load, because all header and padding rows are rebuilt.
		titlecount = 0;
		Cursor phoneCursor;
		//排序字段
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){// android 3.0    11 
			sortField = ContactsContract.Contacts.SORT_KEY_PRIMARY;
		}else{
			sortField = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
		}
		where = ContactsContract.Groups.TITLE + "=?";
		Cursor groupCursor = getActivity().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[] { ContactsContract.Groups._ID }, where, new String[] { getString(R.string.attentiontext) }, null);
		if (groupCursor!=null) { 
			if(groupCursor.moveToFirst()) { 
				Long groupid = groupCursor.getLong(groupCursor.getColumnIndex(ContactsContract.Groups._ID));		
				groupCursor.close();
				where = ContactsContract.Data.MIMETYPE + "='"+ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
						+"'" + " AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
						+ " =" + groupid;
				Cursor rawphoneCursor=getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[]{ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID},where,null,sortField);
				if (rawphoneCursor!=null) { 
					while(rawphoneCursor.moveToNext()){
						// Builds a comma-separated id list of the group's members, for example
						// 12,15,40, which goes into the IN clause below.
						if (!Group_RAW_CONTACT_ID.isEmpty()) {
							Group_RAW_CONTACT_ID += ",";
						}
						Group_RAW_CONTACT_ID += rawphoneCursor.getString(rawphoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID));
					}
					rawphoneCursor.close();
					// If the group has no members, the group section stays empty and only the full
					// list follows.
					if (!Group_RAW_CONTACT_ID.isEmpty()) {
						where = "raw_contact_id in ("+ Group_RAW_CONTACT_ID + ") "+" " + " AND " +ContactsContract.Data.MIMETYPE
								+ "= '" +ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";						
						// Search matches the display name, or the number with spaces removed, or
						// the number with dashes removed. For example, 1385 matches a number
						// stored as 138-5... .
						if(searchtxt.length()>0){
							where +=" and ("+ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like " + "'%"+searchtxt+"%'" ;
							where +=" or REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",' ','') LIKE " + "'%"+searchtxt+"%'" ;
							where +=" or REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",'-','') LIKE " + "'%"+searchtxt+"%'" ;
							where +=")";
						}
						phoneCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,projection,where,null,sortField);							
						if (phoneCursor!=null) { 
							while(phoneCursor.moveToNext()){
								// 根据RawContactId 查询
								String rawcontactid = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
								String Phone = globalClass.clearphoneNumberformat(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
								if(TextUtils.isEmpty(Phone)){Phone="";}
								bookinfo objcontact = new bookinfo();
								long photoid = phoneCursor.getLong(phoneCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID)); 
								objcontact.contactid= phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));									
								objcontact.contactName=phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
								objcontact._id= phoneCursor.getString(phoneCursor.getColumnIndex("_id"));	
								objcontact.phoneNumber = Phone;
								objcontact.rawcontactid=rawcontactid;
								objcontact.photoid= photoid;
								objcontact.isdisplaybar="";	
								objcontact.isselect=false;
								objcontact.checked=false;
								objcontact.type=0;
								arraylist.add(objcontact);
							}
							phoneCursor.close();	
						}				
					}
				}	    
			}
			// This close also runs when the group lookup finds no row.
			groupCursor.close();
			//重要联系人
			if (arraylist.size() > 0&&showtype==1) {
				//大图模式不显示
				{
					bookinfo objcontact = new bookinfo();					
					objcontact.contactName=getString(R.string.attentiontext);
					objcontact.type=1;
					arraylist.add(0, objcontact);
					titlecount ++;
				}
			}	
			// Size of the group section, including its title row. It bounds the duplicate scan
			// below and is where the all-contacts title is inserted. It stays 0 when the group
			// query returns null.
			grouparraycount = arraylist.size();
		}

		//获取所有联系人
		where = ContactsContract.Data.MIMETYPE + "= '" +ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
		if(searchtxt.length()>0){
			where +=" and ("+ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like " + "'%"+searchtxt+"%'" ;
			where +=" or REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",' ','') LIKE " + "'%"+searchtxt+"%'" ;
			where +=" or REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",'-','') LIKE " + "'%"+searchtxt+"%'" ;
			where +=")";
		}
		phoneCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,projection,where,null,sortField);		
		if (phoneCursor!=null) { 
			// A column count that differs from the projection is taken as missing read access. The
			// message is shown, the search bar is hidden, and the method returns with the list
			// already emptied.
			if (projection.length != phoneCursor.getColumnCount()) { // No access to permission
				nocontacttext.setText(getString(R.string.read_Permissions_no));
				nocontacttext.setVisibility(View.VISIBLE);
				phoneCursor.close();
				searchlayout.setVisibility(View.GONE);
				return;
			}

			while(phoneCursor.moveToNext()){
				// 根据RawContactId 查询
				String rawcontactid = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
				// 重要联系人不再获取
				boolean exists = false;
				// Duplicate check over the group section only, by raw contact id. For example, if
				// raw contact 15 is in the group, every phone row of 15 in the full query is
				// skipped.
				for (int i = 0; i < grouparraycount; i++) {
					//as project before, display contact may exists in group(指重要联系人组), so need to remove when get all contacts
					if( arraylist.get(i).type != 1 && arraylist.get(i).rawcontactid.equals(rawcontactid)==true){
						exists = true;
						break;
					}
				}
				if (!exists) {
					String Phone = globalClass.clearphoneNumberformat(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
					if(TextUtils.isEmpty(Phone)){Phone="";}
					bookinfo objcontact = new bookinfo();
					long photoid = phoneCursor.getLong(phoneCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID)); 
					objcontact.contactid= phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));								
					objcontact.contactName= phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					objcontact._id= phoneCursor.getString(phoneCursor.getColumnIndex("_id"));	
					objcontact.rawcontactid=rawcontactid;
					objcontact.phoneNumber = Phone;
					objcontact.photoid= photoid;
					objcontact.isdisplaybar="";	
					objcontact.isselect=false;
					objcontact.checked=false;
					objcontact.type=0;
					arraylist.add(objcontact);

				}
			}
			phoneCursor.close();

			if(showtype==1){ //文字列表，
				// The all-contacts title is inserted only when both sections are non-empty. For
				// example, a group title plus 3 entries gives grouparraycount 4, so the title goes
				// to index 4.
				if (arraylist.size() > grouparraycount && grouparraycount >0) {
					bookinfo objcontact = new bookinfo();
					objcontact.type=1;
					objcontact.contactName=getString(R.string.allcontact);
					arraylist.add(grouparraycount, objcontact);
					titlecount ++;
				}

				//实例化自定义的适配器
				adapter.notifyDataSetChanged();
			} else {//图片+文字，
				// Grid mode puts two blank type 1 cells at the front. Both slots hold the same
				// object.
				bookinfo objcontact = new bookinfo();
				objcontact.type=1;
				objcontact.contactName="";
				arraylist.add(0, objcontact);
				arraylist.add(0, objcontact);
				titlecount+=2;
				//补齐一行
				if(arraylist.size()%2>0){
					 objcontact = new bookinfo();
					 objcontact.type=0;
					 objcontact.contactName=" ";
					 objcontact.phoneNumber = null;
					 objcontact.photoid= 0;
					 arraylist.add(objcontact);
					 titlecount ++;
				}				
				adaptergrid.notifyDataSetChanged();

			}
		}

		// Without a search, the title shows the real contact count, size minus titlecount; in the
		// grid example 8 - 3 = 5. With a search, the nofind text appears when nothing matched.
		if(searchtxt.length()==0){
			int count=arraylist.size()-titlecount ;
			headertext.setText(String.valueOf(count)+"位"+getString(R.string.book_text));
			searchlayout.setVisibility((count>0)?View.VISIBLE:View.GONE);
		} else{//有搜索动作
			if (arraylist.size()-titlecount == 0) {
				nocontacttext.setText(getString(R.string.nofind));
				nocontacttext.setVisibility(View.VISIBLE);
			}

		}
	}
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler();
	/**
	 * Removes any other queued copy first, so posts from onCreateView, onHiddenChanged and the
	 * search box that land close together give one load. Clearing searching lets the next
	 * keystroke schedule again.
	 */
	private Runnable reloadrunnable =new Runnable() {
		@Override
		public void run() {
			mHandler.removeCallbacks(reloadrunnable);
			searching=false;
			getPhoneContacts();
		}
	};
	@Override
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.cancel_layout://关闭选择界面	
			viewcheck=false;
			commandlayoutshow(false,1);
			if(showtype==1){adapter.notifyDataSetChanged();}
			else{adaptergrid.notifyDataSetChanged();}
			break;
		case R.id.selall_layout://全选
			// Checks every row, headers included; MyTack counts and deletes only checked type 0
			// rows.
			for(bookinfo value:arraylist){
				value.checked=true;
			}
			if(showtype==1){adapter.notifyDataSetChanged();}
			else{adaptergrid.notifyDataSetChanged();}
			break;
		case R.id.noselall_layout://取消全选
			for(bookinfo value:arraylist){
				value.checked=false;
			}
			if(showtype==1){adapter.notifyDataSetChanged();}
			else{adaptergrid.notifyDataSetChanged();}
			break;
		case R.id.del_layout://删除联系人
			// -1 selects the delete-all-checked path in delcontact, which runs once the dialog
			// returns _delmore.
			del_contactid=-1;//全部删除
			globalClass.Messagebox(getActivity(),
					getString(R.string.MessageTitle),
					getString(R.string.confirm)+getString(R.string.delbtn)+"?",
					getString(R.string.button_yes), 
					getString(R.string.button_no), 
					0,
					"",
					_delmore);	
			break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			super.onActivityResult(requestCode, resultCode, data);
			// Switches on resultCode, not requestCode. The confirm dialogs report the code they
			// were given, such as _delone or RESULT_CALL_openprogram, through this callback.
			switch(resultCode){
			case add_result:
			case blacklist_result:
				viewcheck=false;
				commandlayoutshow(false,1);
				//重新获取列表数据
				mHandler.postDelayed(reloadrunnable, 10);
	
				break; 
			case _delone:
			case _delmore:
				delcontact();
				break;
			case RESULT_CONTACTS_set:
				getPhoneContacts();
				break;	
			// Opens this app's details page in system settings. Coming back arrives with
			// requestCode RESULT_CONTACTS_closeprogram and is handled by the default branch.
			case RESULT_CONTACTS_openprogram:{
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);	
				intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
				getActivity().startActivityForResult(intent, RESULT_CONTACTS_closeprogram);
			}
			break;
			case RESULT_write_openprogram:{
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);	
				intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
				getActivity().startActivityForResult(intent, RESULT_write_closeprogram);
			}
			break;
			case RESULT_CALL_openprogram:{
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);	
				intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
				getActivity().startActivityForResult(intent, RESULT_CALL_closeprogram);
			}
			break;
			default:
				// Only the return from the read-contacts settings page reloads the list; returning
				// from the write or call settings pages does nothing here.
				switch(requestCode){
				case RESULT_CONTACTS_closeprogram:
					getPhoneContacts();
					break;
				}
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}	
	private void delcontact(){
		// Called after the confirm dialog and again from onRequestPermissionsResult once
		// WRITE_CONTACTS is granted. del_contactid must therefore still hold the value set before
		// the dialog.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkAndRequestPermission(new String[]{Manifest.permission.WRITE_CONTACTS}, false, RESULT_write)) {
			if (del_contactid == -1) {//删除所有选取联系人
				// Deleting every checked row runs in MyTack, off the main thread, with progress
				// shown.
				MyTack mytack=new MyTack();
				mytack.execute();	
			} else {//删除单一联系人
				// delcontactgo returns true only when the data row was deleted; the titles and the
				// count are then brought up to date.
				if(delcontactgo(del_contactid)){
					scancontacttitle();//检查标题
					if(showtype==1){adapter.notifyDataSetChanged();}//更新列表
					else{adaptergrid.notifyDataSetChanged();}//重新加载
					// With no real contacts left, the delete bar has nothing to act on, so it is
					// hidden.
					if(arraylist.size()-titlecount ==0){
						commandlayoutshow(false, 1);
					}
					//重新计算位置
					String searchtxt=searchtext.getText().toString();
					if(searchtxt.length()==0){
						int count=arraylist.size()-titlecount ;
						headertext.setText(String.valueOf(count)+"位"+getString(R.string.book_text));
					}
				}
			}
		}
	}
	private boolean delcontactgo(final int postion){
		// Deletes the phone data row with this entry's _id. If that was the raw contact's last
		// phone row, the raw contact is deleted too. The number is then removed from three local
		// tables, and the entry is removed from arraylist. Returns false, after showing
		// del_contacts_no, when no row was deleted; any exception also gives false. It runs on the
		// main thread for a single delete and on MyTack's worker thread for a batch.
		try{
			if (getActivity().getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
					ContactsContract.Contacts.Data._ID + "=" + arraylist.get(postion)._id, null)>0) {
				Cursor phoneCursor = getActivity().getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[] { ContactsContract.CommonDataKinds.Phone._ID },
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID+ " = "+ arraylist.get(postion).rawcontactid,
						null, null);
				// The count is taken after the delete, so zero means the raw contact has no phone
				// numbers left.
				if ((phoneCursor.getCount()) == 0){
					getActivity().getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
							ContactsContract.RawContacts._ID+"='"+arraylist.get(postion).rawcontactid+"'", null);
				}
				phoneCursor.close();
				//删除所有表中该联系人的电话号码
				DB database=new DB();
				// phoneNumberformat gives a set of forms of the number. One clause per form is
				// joined with or and bound to those forms; for example, three forms give three
				// REPLACE(...) =? clauses.
				String[] temp = globalClass.phoneNumberformat(arraylist.get(postion).phoneNumber);
				String sqlstr = "",where="";
				for(int i = 0; i < temp.length; i++) {
					if(!where.isEmpty()){
						where += " or ";
					}
					where += " REPLACE(phoneNumber,' ','') =?";
				}
				sqlstr = "delete from locationmenber where "+where;
				// The first argument of db_cmd creates the table if it is missing, so the delete
				// always has a table to run against.
				database.db_cmd("create table if not exists locationmenber(ID integer primary key,phoneNumber text)", sqlstr,temp);
				sqlstr = "delete from sos where "+where;
				database.db_cmd("create table if not exists sos(ID integer primary key,phoneNumber text)",sqlstr,temp);
				sqlstr = "delete from locationlist where "+where;
				database.db_cmd("create table if not exists locationlist(ID integer primary key,phoneNumber text,nums integer,needlocation integer)",sqlstr,temp);	

				// Removed last because the lines above still read this entry. Removal shifts every
				// later index down by one. The list is shown, so it changes on the main thread
				// only, with its view told at once.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						arraylist.remove(postion);
						if(showtype==1){adapter.notifyDataSetChanged();}
						else{adaptergrid.notifyDataSetChanged();}
					}
				});
				database.close();
				return true;
			}
	
			else{
				// Shown through globalClass.myactivity rather than getActivity(). Its last
				// argument, 0, matches none of the codes handled in onActivityResult.
				globalClass.Messagebox(globalClass.myactivity,
				getString(R.string.MessageTitle),
				getString(R.string.del_contacts_no),
				"",
				"", 
				1,
				"",
				0);	
			}

		}catch(Exception e){			
			e.printStackTrace();				
		}
		return false;
	}

	//设置所有项目为未选
	private void clearflag(){
		// Resets the expanded action row, the selection highlight and the check mark on every row.
		for(bookinfo value:arraylist){
			value.isdisplaybar="";
			value.isselect=false;
			value.checked=false;
		}
	}
	//析构函数
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any queued reload, so none runs after the fragment is destroyed.
		mHandler.removeCallbacks(reloadrunnable);
		arraylist.clear();	
		System.gc();
	}
	//清除标题行
	private void scancontacttitle(){
		// Run after deletions. A title at index 1 means the section starting at index 0 has become
		// empty, so both rows are removed and titlecount drops to 0; for example, [group title,
		// all-contacts title, C] becomes [C]. In grid mode the two leading blank cells match this
		// test as well.
		if (arraylist.size()>=2){
			if(arraylist.get(1).type==1){
				arraylist.remove(1);
				arraylist.remove(0);
				titlecount=0;
			}
		}
		if(arraylist.size()>=1){
			// A title left as the last row has no entries under it, so it is dropped.
			if(arraylist.get(arraylist.size()-1).type==1){
				arraylist.remove(arraylist.size()-1);
				titlecount-=1;
			}
		}
		if(titlecount<0){titlecount=0;}
	}
	//批量删除联系人
	class  MyTack extends AsyncTask<Void, Integer, LinearLayout>{
		/**
		 * nums is the total to delete. currdelindex is the 1-based number of the deletion in
		 * progress, shown as, for example, 2/5.
		 */
		int nums=0,currdelindex=1;
		//任务执行之前调用，显示进度
		@Override
		protected void onPreExecute() {
			// Marks the system busy and shows the message layout. While that layout stays visible
			// the background loop keeps running, so hiding it stops the loop at the next row.
			StaticValue.setsystembusy(true);//系统开始忙
			messagelayout.setVisibility(View.VISIBLE);
			// Counts only checked type 0 rows, the ones doInBackground will delete.
			for(int i=arraylist.size()-1;i>=0;i--){
				if(arraylist.get(i).checked==true&&arraylist.get(i).type==0){
					nums++;
				}
			}
			nocontacttext.setText(getActivity().getString(R.string.deleteing)+" "+currdelindex+"/"+nums);
			nocontacttext.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		//主要是完成耗时操作
		@Override
		protected LinearLayout doInBackground(Void... params) {
			// Walks from the end downward, so removing entry i shifts only later indices and never
			// the ones still to visit. The check against the current size guards a list that has
			// shrunk. The first failed delete ends the loop.
			for(int i=arraylist.size()-1;i>=0&&messagelayout.getVisibility()==View.VISIBLE&&i< arraylist.size();i--){
				if(arraylist.get(i).checked==true&&arraylist.get(i).type==0){
					if(!delcontactgo(i)){
						return null;
					}
					// Each call shows up in onProgressUpdate on the main thread.
					publishProgress(currdelindex);
					currdelindex++;
				}
			}
			return null;
		}

		//更新进度,这个函数在doInBackground调用publishProgress时触发，
		//虽然调用时只有一个参数但是这里取到的是一个数组,所以要用values[0]来取值
		@Override
		protected void onProgressUpdate(Integer... values) {				
			nocontacttext.setText(getActivity().getString(R.string.deleteing)+" "+values[0]+"/"+nums);
			super.onProgressUpdate(values);
		}
		//后台操作结束时调用
		@Override
		protected void onPostExecute(LinearLayout result) {
			// Runs on the main thread after the loop. It fixes the titles, redraws the list,
			// refreshes the count, then hides the progress and clears the busy flag.
			scancontacttitle();//检查标题
			if(showtype==1){adapter.notifyDataSetChanged();}//更新列表
			else{adaptergrid.notifyDataSetChanged();}//重新加载
			nocontacttext.setVisibility(View.GONE);	
			if(arraylist.size()-titlecount ==0){
				commandlayoutshow(false, 1);
			}
			//重新计算位置
			String searchtxt=searchtext.getText().toString();
			if(searchtxt.length()==0){
				int count=arraylist.size()-titlecount ;
				headertext.setText(String.valueOf(count)+"位"+getString(R.string.book_text));
			}
			super.onPostExecute(result);
			messagelayout.setVisibility(View.GONE);
			StaticValue.setsystembusy(false);//系统结束忙
		}
	}
	//命令按钮状态控制
	private void commandlayoutshow (boolean isshow,int type){
		// Type 0 is the call bar and type 1 is the multi-select bottom bar. Any other type is
		// ignored.
		switch(type){
		case 0:
			calllayout.setVisibility(isshow?View.VISIBLE:View.GONE);
			break;
		case 1:
			bootlayout.setVisibility(isshow?View.VISIBLE:View.GONE);
			break;
		}

	}

	/**
	 * Builds the grid cells. Type 0 cells show a name and an optional photo; type 1 cells use the
	 * header layout on a black background and show no text.
	 */
	private class GridAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		ContentResolver resolver ;
		Bitmap bmp =null;

		public GridAdapter() {
			mInflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resolver=getActivity().getContentResolver();
		}
		// 返回列表大小
		@Override
		public int getCount() {
			return arraylist.size();
		}
		@Override
		public Object getItem(int position)  
		{
			// Both the item and its id are simply the position; no caller reads them as contact
			// data.
			return position;
		}
		@Override
		public long getItemId(int position)  
		{
			return position;
		}

		@Override
		public View getView(final int position,  View convertView, ViewGroup parent) {
			ViewHolder1 holder = null;
			holdernull holdernull = null;
			// holder and holdernull are both null when this test runs, so it is false for every
			// row of type 0 or 1. A new view is inflated on every call and convertView is not
			// reused.
			if(convertView!= null && !(arraylist.get(position).type==0&&holder==null) && !(arraylist.get(position).type==1&&holdernull==null)){
				switch (arraylist.get(position).type) {
				case 0:
					holder = (ViewHolder1) convertView.getTag();
					break;
				case 1:
					holdernull = (holdernull) convertView.getTag();
					break;				
				}

			}else{
				switch (arraylist.get(position).type){
				case 0:
					holder = new ViewHolder1();
					// 获取布局
					convertView = mInflater.inflate(R.layout.activity_contact_grid, null);
					// 获取组件
					holder.toplayout = (RelativeLayout) convertView.findViewById(R.id.mainlayout);
					holder.imageview = (ImageView) convertView.findViewById(R.id.imageView1);
					holder.name = (TextView) convertView.findViewById(R.id.textView1);
					//  设置字号
					holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(0));
					// 存储标签
					convertView.setTag(holder);

					break;
				case 1:
					holdernull = new holdernull();
					convertView = mInflater.inflate(R.layout.activity_header_list_view, parent, false);
					holdernull.text = (TextView) convertView.findViewById(R.id.textView1);
					holdernull.text.setBackgroundResource(R.color.black);
					convertView.setTag(holdernull);
					break;
				}
			}
			switch (arraylist.get(position).type) {
			case 0:
				// 联系人姓名
				holder.name.setText(arraylist.get(position).contactName); 
				// 修改布局背景
				if(arraylist.get(position).isselect){//选中
					holder.toplayout.setBackgroundResource(R.color.Orange);
				}else{//未选
					holder.toplayout.setBackgroundResource(R.drawable.back4);
				}	
				// 判断是否有电话号码
				if(arraylist.get(position).phoneNumber == null){
					holder.imageview.setVisibility(View.INVISIBLE);
				}else{
					holder.imageview.setVisibility(View.VISIBLE);
				}
				//根据联系人ID获取头像
				if ( arraylist.get(position).photoid > 0) {
					long contactid = Long.parseLong(arraylist.get(position).contactid);
					Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactid);
					InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri); 
					bmp = BitmapFactory.decodeStream(input);
					// 把获取的头像放到布局中展示					
					if(bmp!=null){holder.imageview.setImageBitmap(bmp);}					
				}	
				break;
			case 1:
				break;				
			}		
			return convertView;
		}


	}

	/**
	 * Builds the list rows. getView uses two view types: contact rows with an expandable action
	 * bar and a checkbox, and title rows. The same object handles the row buttons through onClick.
	 */
	private class MyAdapter extends BaseAdapter implements View.OnClickListener{
		private LayoutInflater mInflater;
		DB database=new DB();//--数据库
		String  sqlstr;
		ContentResolver resolver ;
		Bitmap bmp =null;
		int itemtype = 0;
		public MyAdapter() {
			mInflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resolver=getActivity().getContentResolver();
			
		}
		//返回列表大小
		@Override
		public int getCount() {
			return arraylist.size();
		}
		@Override
		public int getItemViewType(int position) {
			// Any non-zero type, in practice 1, maps to view type 1, which matches the count of 2
			// below.
			return arraylist.get(position).type==0?0:1;
		}
		@Override
		public int getViewTypeCount() {
			return 2;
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
		public View getView(final int position,  View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			holdernull holdernull = null;
			int type = getItemViewType(position);

			if(convertView!= null){
				// tag_second records the row type the recycled view was built for. Its holder is
				// reused only when that type matches the current row; otherwise the holder stays
				// null and the block below inflates a new view.
				itemtype = Integer.valueOf(String.valueOf(convertView.getTag(R.id.tag_second)));
				switch(type){
				case 0:
					if(itemtype == arraylist.get(position).type){
						holder = (ViewHolder) convertView.getTag(R.id.tag_first);
					}
					break;
				case 1:
					if(itemtype == arraylist.get(position).type){
						holdernull = (holdernull) convertView.getTag(R.id.tag_first);
					}
					break;					
				}
			}
			if(convertView== null || arraylist.get(position).type==0&&holder==null  || arraylist.get(position).type==1&&holdernull==null ){

				switch(type){
				case 0:
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.activity_contactitem, null);
					holder.imageview = (ImageView) convertView.findViewById(R.id.photo);
					holder.toplayout = (RelativeLayout) convertView.findViewById(R.id.toplayout);

					// 联系人姓名
					holder.name = (TextView) convertView.findViewById(R.id.name);
					// 联系人电话
					holder.tel = (TextView) convertView.findViewById(R.id.phone);
					// 黑名单标记
					holder.blacklistflag = (ImageView) convertView.findViewById(R.id.blacklistflag);
					// 联系人动作列
					holder.dolayout = (LinearLayout) convertView.findViewById(R.id.dolayout);
					// 展开按键
					holder.dobtn = (ImageView) convertView.findViewById(R.id.dobtn);
					// 修改按钮
					holder.editbtn = (Button) convertView.findViewById(R.id.editbtn);
					// 删除按钮
					holder.delbtn = (Button) convertView.findViewById(R.id.delbtn);
					// 加入黑名单按钮
					holder.blacklist = (Button) convertView.findViewById(R.id.blacklist);
					// 多选选取框
					holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkBox1);

					holder.dobtn.setOnClickListener(this);
					holder.editbtn.setOnClickListener(this);
					holder.delbtn.setOnClickListener(this);
					holder.blacklist.setOnClickListener(this);
					holder.checkbox.setOnClickListener(this);

					//  设置字号
					holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(0));
					holder.tel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(0));
					//  存储标签
					convertView.setTag(R.id.tag_first,holder);
					convertView.setTag(R.id.tag_second, arraylist.get(position).type);
					break;
				case 1:
					holdernull = new holdernull();
					convertView = mInflater.inflate(R.layout.activity_null, parent, false);
					holdernull.text = (TextView) convertView.findViewById(R.id.textView1);
					convertView.setTag(R.id.tag_first,holdernull);
					convertView.setTag(R.id.tag_second, arraylist.get(position).type);
					break;
				}
			}
			switch(type){
			case 0:

				// 联系人姓名
				holder.name.setText(arraylist.get(position).contactName); 
				// 联系人电话
				holder.tel.setText(arraylist.get(position).phoneNumber); 
				// Each button carries its arraylist index, which onClick reads back as
				// currposition.
				holder.editbtn.setTag(position);
				holder.delbtn.setTag(position);
				holder.blacklist.setTag(position);
				holder.checkbox.setTag(position);
				holder.dobtn.setTag(position);	
				//根据联系人ID获取头像
				if ( arraylist.get(position).photoid > 0) {

					long contactid = Long
							.parseLong(arraylist.get(position).contactid);
					Uri uri = ContentUris
							.withAppendedId(
									ContactsContract.Contacts.CONTENT_URI,
									contactid);
					InputStream input = ContactsContract.Contacts
							.openContactPhotoInputStream(resolver, uri);        																				
					bmp = BitmapFactory.decodeStream(input);
					if(bmp!=null){
						holder.imageview.setImageBitmap(bmp);
						holder.imageview.setVisibility(View.VISIBLE);
					}

				}
				else
				{
					holder.imageview.setVisibility(View.GONE);
				}
				//设置按钮<
				// 按钮显示状态设置
				if(arraylist.get(position).isdisplaybar .equals("")){	
					holder.dolayout.setVisibility(View.GONE);
					holder.dobtn.setImageResource(R.drawable.down);

				}else{
					holder.dolayout.setVisibility(View.VISIBLE);
					holder.dobtn.setImageResource(R.drawable.up);
				}		
				// 背景选中状态设置
				if(arraylist.get(position).isselect){//选中
					holder.toplayout.setBackgroundResource(R.color.Orange);
				}else{//未选
					holder.toplayout.setBackgroundResource(R.color.white);
				}

				//加入黑名单与删除按键状态变化
				if(globalClass.inblacklist(arraylist.get(position).phoneNumber)){//移除黑名单
					holder.blacklist.setText(R.string.removeblacklist);//移除黑名单
					holder.blacklistflag.setVisibility(View.VISIBLE);
					holder.blacklist.setTextColor(getResources().getColor(R.color.red)); 
				}else{//加入黑名单
					holder.blacklist.setText(R.string.addtoblacklist);//加入黑名单
					holder.blacklistflag.setVisibility(View.GONE);
					holder.blacklist.setTextColor(getResources().getColor(R.color.help_view));
				}
				//设置按钮>

				//多选状态设置
				holder.checkbox.setVisibility(viewcheck?View.VISIBLE:View.INVISIBLE);
				holder.checkbox.setChecked(arraylist.get(position).checked);
				break;
			case 1:
				holdernull.text.setText(arraylist.get(position).contactName);
				break;				
			}

			return convertView;
		}
		@Override
		public void onClick(View v) {
			// The tag holds an arraylist index, not a ListView position, so no header offset is
			// applied here.
			currposition=Integer.parseInt(v.getTag().toString());
			switch (v.getId()) {	
			case R.id.delbtn:		
				// Stores the row index for delcontact, which runs once the dialog returns _delone.
				del_contactid=currposition;//单一删除
				globalClass.Messagebox(getActivity(),
						getString(R.string.MessageTitle),
						getString(R.string.confirm)+getString(R.string.delbtn)+"?",
						getString(R.string.button_yes), 
						getString(R.string.button_no), 
						0,
						"",
						_delone);	
				break;
			case R.id.editbtn:
				Intent bintent=new Intent();
				bintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);	
				bintent.putExtra("contactid",arraylist.get(currposition).contactid);
				bintent.putExtra("_id",arraylist.get(currposition)._id);
				bintent.setClass(getActivity(), BookAdd.class);
				startActivityForResult(bintent, add_result);
				break;
			case R.id.checkBox1:
				arraylist.get(currposition).checked=((CheckBox)v).isChecked();
				break;
			case R.id.dobtn:
				// Expanding one row first runs clearflag, so at most one action bar is open. This
				// also clears the selection and checks. Tapping an open row again collapses it.
				if(arraylist.get(currposition).isdisplaybar .equals("")){
					clearflag();//清除所有按钮
					arraylist.get(currposition).isdisplaybar ="1";
				}else{
					arraylist.get(currposition).isdisplaybar ="";
				}
				commandlayoutshow(false, 0);	//隐藏拨电话按钮
				if(showtype==1){adapter.notifyDataSetChanged();}
				else{adaptergrid.notifyDataSetChanged();}
				break;
			case R.id.blacklist:
				// Removal matches every form from phoneNumberformat against tel with spaces
				// removed. Adding stores the number exactly as shown in the row.
				if(globalClass.inblacklist(arraylist.get(currposition).phoneNumber)){
					//移除黑名单																
					sqlstr="delete from  phoneblacklist where ";
					String[] temp = globalClass.phoneNumberformat(arraylist.get(currposition).phoneNumber);
					String where = "";
					for(int i = 0; i < temp.length; i++) {
						if(!where.isEmpty()){
							where += " or ";
						}
						where += " REPLACE(tel,' ','') =?";
					}
					sqlstr +=where;
					database.db_cmd("create table if not exists phoneblacklist(ID integer primary key,tel text)" ,sqlstr,temp);
				}else{
					//添加黑名单																
					sqlstr="insert into phoneblacklist (tel) values (?)";
					String[] temp={arraylist.get(currposition).phoneNumber};
					//保存到数据库
					database.db_cmd("create table if not exists phoneblacklist(ID integer primary key,tel text)" ,sqlstr,temp);
				}
				if(showtype==1){adapter.notifyDataSetChanged();}
				else{adaptergrid.notifyDataSetChanged();}
				break;
			}

		}             		
	}



	/**
	 * Views of one list contact row, cached on the row view under tag_first.
	 */
	public static class ViewHolder { 
		public ImageView imageview;
		public RelativeLayout toplayout;
		public TextView name;
		public TextView tel;
		public Button delbtn,editbtn,blacklist;
		public ImageView dobtn,blacklistflag;
		public LinearLayout dolayout;
		public CheckBox checkbox;
	} 

	/**
	 * Views of one grid cell.
	 */
	public static class ViewHolder1 {
		public ImageView imageview;
		public TextView name;
		public RelativeLayout toplayout;
	}
	//数据类型
	private class bookinfo {
		/**
		 * contactid is used to load the photo and is passed when editing. _id is the phone data
		 * row deleted by delcontactgo. rawcontactid drives duplicate skipping and removal of the
		 * raw contact. isselect marks the single highlighted row, and checked marks rows in
		 * multi-select mode.
		 */
		public String contactid, contactName, _id , phoneNumber,rawcontactid,isdisplaybar="";
		public long photoid;
		public boolean isselect=false,checked=false;
		/**
		 * 1 marks a title row or a leading blank grid cell.
		 */
		public int type=0;//0：为通讯录项目
	}

	/**
	 * Holds the text view of a title row in either adapter.
	 */
	public static class holdernull {
		public TextView text;
	}

    //region permission

	/**
	 *  检查权限,未授予时按需请求
	 */
	private boolean checkAndRequestPermission(final String permissionName[], boolean checkonly, int result) {
		// Returns true only when every listed permission is granted. Otherwise, unless checkonly
		// is set, it requests only the missing ones with the given code and returns false; the
		// answer arrives in onRequestPermissionsResult. It uses checkSelfPermission from Android
		// 6, so callers check the SDK level first.
		boolean hasPermission = false;
		List<String> lackedPermission = new ArrayList<String>();
		for (String p : permissionName){
			if (getActivity().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				lackedPermission.add(p);
			}
		}
		if (lackedPermission.size() == 0) {
			hasPermission = true;
		} else {

			if(!checkonly){
				String[] requestPermissions = new String[lackedPermission.size()];
				lackedPermission.toArray(requestPermissions);
				requestPermissions(requestPermissions, result); // 请求权限
			}
		}
		return hasPermission;
	}

	//界面权限确认
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// On a grant, the action that asked is repeated. On a denial, the dialog offering the
		// settings page appears only when some denied permission will no longer show a rationale.
		// Its button returns through onActivityResult with the matching openprogram code.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case RESULT_CONTACTS:{
				if(hasAllPermissionsGranted(grantResults)){
					getPhoneContacts();
				}else{
					if(!hasAllPermissionsRationale(permissions)){
						globalClass.Messagebox(getActivity(),
								getString(R.string.MessageTitle),
								getString(R.string.read_contacts_no),
								getString(R.string.setpermission),
								"取消",
								1,
								"",
								RESULT_CONTACTS_openprogram
						);
					}
				}
			}
			break;
			case RESULT_write:{
				if(hasAllPermissionsGranted(grantResults)){
					delcontact();
				}else{
					if(!hasAllPermissionsRationale(permissions)){
						globalClass.Messagebox(getActivity(),
								getString(R.string.MessageTitle),
								getString(R.string.del_contacts_no),
								getString(R.string.setpermission),
								"取消",
								1,
								"",
								RESULT_write_openprogram
						);
					}
				}
			}
			break;
			case RESULT_CALL:{
				if(hasAllPermissionsGranted(grantResults)){
					callphone();
				}else{
					if(!hasAllPermissionsRationale(permissions)){
						globalClass.Messagebox(getActivity(),
								getString(R.string.MessageTitle),
								getString(R.string.call_phone_no),
								getString(R.string.setpermission),
								"取消",
								1,
								"",
								RESULT_CALL_openprogram
						);
					}
				}
			}
			break;
		}
	}
	private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
		// Any denial gives false. An empty array, as from a cancelled request, also gives false.
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return grantResults.length > 0;
	}
	/**
	 * Check if user has denied other permissions
	 */
	private boolean hasAllPermissionsRationale(@NonNull String[] permissions){
		// Granted permissions are skipped.
		for(String p:permissions){
			// A single denied permission without a rationale makes the whole check false.
			if(getActivity().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
					&& !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), p)){
				return false;
			}
		}
		return true;

	}

	//endregion
}
