/*
 * Lists the device call log, either all calls or only missed ones, in pages of 50 rows, with a
 * text filter, a per-row action bar, a multi-select mode for bulk deletion and blacklist toggling.
 * getcallrecord is the single loader. The tab buttons, the debounced search box, scrolling to the
 * end, deletions and permission callbacks all go through it, and it fills arraylist, which
 * MyAdapter renders directly. Handlers share state: tabindex holds the active filter, nextoffset
 * the paging point, currposition the selected row, viewcheck the checkbox mode, and calllayout's
 * tag the number to dial. On Android M and later, reads, writes and calls first go through
 * checkAndRequestPermission. A refusal ends the action, and onRequestPermissionsResult repeats it
 * once the permission is granted.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener for the four bottom-bar buttons of multi-select mode, dispatched in
 * onClick by view id.
 */
@SuppressLint("NewApi")
public class Callrecord extends Fragment implements OnClickListener {

	private ListView listview;
	private LinearLayout bootlayout;
	private MyAdapter adapter;
	private RelativeLayout calllayout;
	private TextView norecordertext;
	/**
	 * Index into arraylist, not the ListView position, which is one higher because of the header.
	 * Being static, it keeps its value across fragment instances, and MyAdapter.onClick
	 * range-checks it before use.
	 */
	private static int currposition = 0;
	private Button allbtn, weibtn;
	private ImageButton clearbtn;
	private RelativeLayout searchlayout;
	private EditText searchtext;

	/**
	 * Adapter position equals the index here, and ListView position is the index plus one.
	 */
	private ArrayList<bookinfo> arraylist = new ArrayList<bookinfo>();
	/**
	 * 1 means missed calls only, and any other value means all calls. The initial -1 makes
	 * onCreateView load all calls. Being public, it can be assigned before onCreateView runs,
	 * which then opens the matching tab.
	 */
	public int tabindex = -1;
	/** Call log rows read so far, skipped ones included: the offset of the next page. */
	private int nextoffset = 0;
	/**
	 * True while multi-select mode is on: rows show checkboxes, taps toggle checked instead of
	 * selecting, and the bottom bar is visible.
	 */
	private boolean viewcheck = false;
	/**
	 * True while a debounced reload is pending, so further keystrokes don't post another one.
	 */
	private boolean searching = false;

	/**
	 * onActivityResult switches on the result code against these values, and looks at the request
	 * code only in its default branch.
	 */
	final int add_result = 1;
	/**
	 * RESULT_read, RESULT_write and RESULT_CALL are permission request codes handled in
	 * onRequestPermissionsResult. onActivityResult treats the *_openprogram values as result codes
	 * that open the app's settings page, and the *_closeprogram values are the request codes for
	 * that page.
	 */
	final int RESULT_read = 10;
	final int RESULT_read_set = 12;
	final int RESULT_read_openprogram = 14;
	final int RESULT_read_closeprogram = 15;
	final int RESULT_write = 30;
	final int RESULT_write_openprogram = 31;
	final int RESULT_write_closeprogram = 32;
	final int RESULT_CALL = 40;
	final int RESULT_CALL_openprogram = 41;
	final int RESULT_CALL_closeprogram = 42;
	/**
	 * Posts the debounced search reload; onDestroy cancels it.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * One call log row prepared for display. isselect highlights the row chosen for dialing,
	 * checked marks it for bulk delete, and a non-empty isdisplaybar expands its action bar.
	 */
	private class bookinfo {
		public String phoneNumber;
		public String Name;
		public String id;
		public String DURATION;
		public String DATE;
		public boolean isselect;
		public int TYPE;
		public String isdisplaybar;
		public boolean checked;
		bookinfo() {
			isselect = false;
			isdisplaybar = "";
			checked = false;
		}
	}

	/**
	 * Wires every control, then loads the first page for tabindex. Tab 1 goes through weijietel,
	 * and any other value goes to getcallrecord unchanged, so the initial -1 loads all calls.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_callrecord,
				container, false);
		calllayout = (RelativeLayout) rootView.findViewById(R.id.calllayout);
		// calllayout must be looked up before this call, since case 0 of commandlayoutshow
		// dereferences it.
		commandlayoutshow(false, 0);
		ImageButton callbtn = (ImageButton) rootView
				.findViewById(R.id.callbtn);
		callbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callphone();
			}
		});
		clearbtn = (ImageButton) rootView.findViewById(R.id.clearbtn);
		clearbtn.setVisibility(View.GONE);
		clearbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged, which schedules a reload of the
				// unfiltered list.
				searchtext.setText("");
				clearbtn.setVisibility(View.GONE);
			}
		});

		searchlayout = (RelativeLayout) rootView.findViewById(R.id.searchlayout);
		
		searchtext = (EditText) rootView.findViewById(R.id.searchtext);
		searchtext.addTextChangedListener(new TextWatcher(){    
			public void afterTextChanged(Editable s) {    
				// Each edit leaves select mode and hides both bars. Only the first edit of a burst
				// posts reloadrunnable, and the reload reads whatever text is current when it
				// runs. Example: typing three characters quickly gives one query, one second after
				// the first character.
				viewcheck = false;
				commandlayoutshow(false, 0);
				commandlayoutshow(false, 1);
				clearbtn.setVisibility(s.length() == 0 ? View.GONE :View.VISIBLE);  
				if (!searching){
					searching = true;
					mHandler.postDelayed(reloadrunnable, 1000);
				}
			}    

			//编辑框的文本改变前的事件响应    
			public void beforeTextChanged(CharSequence s, int start, int count,    
					int after){    
			}    

			//编辑框的文本改变的事件响应    
			public void onTextChanged(CharSequence s, int start, int before, int count){    
			}    
		});   
		
		listview = (ListView) rootView.findViewById(R.id.listView1);
		// The header takes ListView position 0 and shifts every data row by one. The click
		// handlers subtract 1 for that, and the end-of-list check counts it.
		View header = inflater.inflate(R.layout.activity_header_list_view, null, false);
		listview.addHeaderView(header);
		listview.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				commandlayoutshow(false, 0);
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					if (listview.getLastVisiblePosition() == (listview
							.getCount() - 1)) {
						// getCount() includes the header row, so getCount()-1 is the last data
						// row. When scrolling stops there, the next page is appended from the
						// rows read so far, and the list is not cleared.
						getcallrecord(tabindex, nextoffset, false);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The search bar is visible only while the header is the first visible item.
				// getcallrecord also sets it from the row count when no filter is typed, and
				// whichever runs last wins.
				searchlayout.setVisibility(firstVisibleItem>0 ? View.GONE : View.VISIBLE);
			}
		});

		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// position 0 is the header row
				if (position < 1) {
					return;
				}
				// Outside select mode a tap selects the row. All flags are reset, the dial bar is
				// shown with the row's number in calllayout's tag for callphone, and the row is
				// highlighted. In select mode the tap toggles the row's checked state instead.
				if (!viewcheck) {
					currposition = position-1;
					clearflag();
					commandlayoutshow(true, 0);
					calllayout.setTag(arraylist.get(currposition).phoneNumber);
					commandlayoutshow(false, 1);
					arraylist.get(currposition).isselect = true;
					adapter.notifyDataSetChanged();
				}else{
					arraylist.get(position-1).checked = !arraylist.get(position-1).checked;
					adapter.notifyDataSetChanged();
				}
			}
		});
		listview.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// position 0 is the header row
				if (position < 1) {
					return false;
				}
				if (!viewcheck) {
					// A long press on the row already selected returns false, reporting the press
					// as not handled. Because currposition starts at 0, a first long press on the
					// top row (position 1) also takes this branch and selects nothing.
					if (currposition == position - 1) {
						return false;
					}
					currposition = position - 1;
					clearflag();
					commandlayoutshow(true, 0);
					calllayout.setTag(arraylist.get(currposition).phoneNumber);
					commandlayoutshow(false, 1);
					arraylist.get(currposition).isselect = true;
					adapter.notifyDataSetChanged();
				} else {
					arraylist.get(position-1).checked = !arraylist.get(position-1).checked;
					adapter.notifyDataSetChanged();
				}
				return true;
			}
		});

		ImageButton selectbtn = (ImageButton) rootView
				.findViewById(R.id.selectbtn);
		selectbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles select mode. Entering it clears all flags, hides the dial bar, shows the
				// bottom bar and posts globalClass.Vibrate 10 ms later. Leaving it keeps the
				// checked flags, and clearflag resets them on the next entry.
				if (!viewcheck) {
					final Handler handler = new Handler();
					Runnable runnable = new Runnable() {
						public void run() {
							globalClass.Vibrate(getActivity());
							handler.removeCallbacks(this);
						}
					};
					handler.postDelayed(runnable, 10);
					clearflag();
					viewcheck = true;
					commandlayoutshow(false, 0);
					commandlayoutshow(true, 1);
					adapter.notifyDataSetChanged();
				}else{
					viewcheck = false;
					commandlayoutshow(false, 1);
					adapter.notifyDataSetChanged();
				}
			}
		});

		allbtn = (Button) rootView.findViewById(R.id.allbtn);
		allbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				allbtn.setTextColor(getResources().getColor(R.color.Orange));
				weibtn.setTextColor(getResources().getColor(R.color.white));
				commandlayoutshow(false, 0);
				// Full list from offset 0, replacing the previous rows.
				getcallrecord(0, 0, true);
			}
		});

		weibtn = (Button) rootView.findViewById(R.id.weibtn);
		weibtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				weijietel();
			}
		});

		bootlayout = (LinearLayout) rootView.findViewById(R.id.bootlayout);
		// Called only after bootlayout is assigned, since case 1 of commandlayoutshow dereferences
		// it.
		commandlayoutshow(false, 1);
		
		RelativeLayout cancel_layout = (RelativeLayout) rootView.findViewById(R.id.cancel_layout);
        RelativeLayout selall_layout = (RelativeLayout) rootView.findViewById(R.id.selall_layout);
        RelativeLayout noselall_layout = (RelativeLayout) rootView.findViewById(R.id.noselall_layout);
        RelativeLayout del_layout = (RelativeLayout) rootView.findViewById(R.id.del_layout);
        cancel_layout.setOnClickListener(this);
        selall_layout.setOnClickListener(this);
        noselall_layout.setOnClickListener(this);
        del_layout.setOnClickListener(this);
		
		norecordertext = (TextView) rootView.findViewById(R.id.norecorder);
		norecordertext.setVisibility(View.GONE);
		adapter = new MyAdapter();
		listview.setAdapter(adapter);

		if (tabindex == 1) {
			weijietel();
		} else {
			getcallrecord(tabindex, 0, true);
		}
		return rootView;
	}
	 /**
	  * Runs one second after the first edit of a burst. Clearing searching first lets the next
	  * edit schedule a fresh reload, which restarts at offset 0 with the current tab and filter.
	  */
	 private Runnable reloadrunnable =  new Runnable(){ 
         public void run() {
        	 searching = false;
     		getcallrecord(tabindex, 0, true);
             mHandler.removeCallbacks(reloadrunnable);  
         } 
   };
	/**
	 * Dials the number that the last row selection stored in calllayout's tag. On M and later
	 * without CALL_PHONE, it requests the permission and leaves the call to
	 * onRequestPermissionsResult, which runs this method again.
	 */
	private void callphone() {
		try {
			String tel = String.valueOf(calllayout.getTag());
			if (tel.length() > 0) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					globalClass.Callphone(tel);
					commandlayoutshow(false, 0);
				} else {
					String[] permissionlist = { Manifest.permission.CALL_PHONE };
					if (checkAndRequestPermission(permissionlist, false, RESULT_CALL)) {
						globalClass.Callphone(tel);
						commandlayoutshow(false, 0);
					}
				}
			}
		} catch (ActivityNotFoundException activityException) {

		} catch (Exception e) {

		}
	}

	/**
	 * Switches to the missed-call tab and loads it. It then marks missed calls as seen by setting
	 * new=0 on rows with the missed type and new=1. On M and later the update runs only if
	 * WRITE_CALL_LOG is already held, because passing true only checks and never requests, so
	 * without it the rows stay new.
	 */
	private void weijietel() {
		allbtn.setTextColor(getResources().getColor(R.color.white));
		weibtn.setTextColor(getResources().getColor(R.color.Orange));
		commandlayoutshow(false, 0);
		getcallrecord(1, 0, true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			final String strwhere = "type=" + android.provider.CallLog.Calls.MISSED_TYPE + " AND new=1";
			ContentValues args = new ContentValues(1);
			args.put("new", "0");
			getActivity().getContentResolver().update(
					android.provider.CallLog.Calls.CONTENT_URI, args, strwhere,null);
		} else {
			String[] permissionlist = { Manifest.permission.WRITE_CALL_LOG };
			if (checkAndRequestPermission(permissionlist, true, RESULT_write)) {
				final String strwhere = "type="
						+ android.provider.CallLog.Calls.MISSED_TYPE
						+ " AND new=1";
				ContentValues args = new ContentValues(1);
				args.put("new", "0");
				getActivity()
						.getContentResolver()
						.update(android.provider.CallLog.Calls.CONTENT_URI,
								args, strwhere, null);
			}
		}
	}

	/**
	 * Runs when the fragment is shown or hidden among its siblings; only showing it resets
	 * anything.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			//复位设置
			viewcheck = false;
			commandlayoutshow(false, 0);
			commandlayoutshow(false, 1);
			// When the fragment is shown again, tab 1 shows missed calls and any other value
			// restores the full list. Unlike weijietel, this does not mark missed calls as read.
			if (tabindex != 1) {
				allbtn.setTextColor(getResources().getColor(R.color.Orange));
				weibtn.setTextColor(getResources().getColor(R.color.white));
				getcallrecord(0, 0, true);
			} else {
				allbtn.setTextColor(getResources().getColor(R.color.white));
				weibtn.setTextColor(getResources().getColor(R.color.Orange));
				getcallrecord(1, 0, true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	/**
	 * Loads a page of up to 50 call log rows from offset gotoid and appends them to arraylist,
	 * clearing it first when clearnow is true. weijie 1 limits the page to missed calls, and the
	 * search text filters it further.
	 */
	public void getcallrecord(int weijie, int gotoid, boolean clearnow) {
		// First checks READ_CALL_LOG without asking. Only when it is missing does it request read
		// and write together and return, so onRequestPermissionsResult reloads under RESULT_read.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissionlist = { Manifest.permission.READ_CALL_LOG };
			if (!checkAndRequestPermission(permissionlist, true, 0)) {
				permissionlist = new String[] { Manifest.permission.READ_CALL_LOG,Manifest.permission.WRITE_CALL_LOG };
				if (!checkAndRequestPermission(permissionlist, false,RESULT_read)) {
					return;
				}
			}
		}

		// Recorded here so paging, search reloads and permission callbacks repeat the same filter.
		tabindex = weijie;
		if (clearnow){
			arraylist.clear();
		}
		String[] projection = new String[] {
				android.provider.CallLog.Calls.NUMBER,
				android.provider.CallLog.Calls.CACHED_NAME,
				android.provider.CallLog.Calls.TYPE,
				android.provider.CallLog.Calls.DATE,
				android.provider.CallLog.Calls.DURATION,
				android.provider.CallLog.Calls._ID };
		String strwhere = "";
		if (weijie == 1) {
			strwhere = android.provider.CallLog.Calls.TYPE + "="
					+ android.provider.CallLog.Calls.MISSED_TYPE;
		}
		// The typed text, wrapped in %, is bound as a LIKE argument against the name, the number
		// without spaces and the number without dashes. Example: on the missed tab with text 123
		// the clause is type=3 and (name like ? or REPLACE(number,' ','') LIKE ? or
		// REPLACE(number,'-','') LIKE ?), with three %123% arguments.
		String searchstr = searchtext.getText().toString();
		String[] whereargs = null;
		if(searchstr.length()>0){
			if(strwhere.length()>0){
				strwhere = strwhere + " and ";
			}
			String likestr = "%" + searchstr + "%";
			strwhere = strwhere + "(name like ?";
			strwhere = strwhere +" or REPLACE(number,' ','') LIKE ?";
			strwhere = strwhere +" or REPLACE(number,'-','') LIKE ?";
			strwhere = strwhere + ")";
			whereargs = new String[] { likestr, likestr, likestr };
		}
		// A null selection applies no filter.
		if (strwhere.length() == 0) {
			strwhere = null;
		}

		// The limit rides on the newest-first sort order. With gotoid 100 the order ends in "
		// limit 100,50", which gives the third page.
		Cursor cursor = getActivity().getContentResolver().query(
				android.provider.CallLog.Calls.CONTENT_URI, projection,
				strwhere, whereargs,
				android.provider.CallLog.Calls.DEFAULT_SORT_ORDER + " limit "
						+ gotoid + ",50");
		if (cursor != null) {
			// A column count other than the six requested is treated as an unreadable call log.
			// The empty-text view then shows the read failure message, and the method returns
			// before notifying the adapter.
			if (projection.length != cursor.getColumnCount()) {
				norecordertext.setText(getString(R.string.read_callrecord_no));
				norecordertext.setVisibility(View.VISIBLE);
				cursor.close();
				return;
			}
			String dateformat = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateformat);
			// nextoffset counts every row the cursor returned, skipped ones included, so the next
			// page starts after them. Example: a page read at offset 50 that returns 50 rows with
			// 3 skipped adds 47 rows and sets nextoffset to 100.
			nextoffset = gotoid + cursor.getCount();
			while (cursor.moveToNext()) {
				// The row is skipped when the missed tab meets a non-missed type or when the
				// number is empty.
				if ((weijie == 1 && cursor.getInt(2)!= android.provider.CallLog.Calls.MISSED_TYPE)
						|| cursor.getString(0).isEmpty()) {
					continue;
				}
				bookinfo bookinfoone = new bookinfo();
				bookinfoone.phoneNumber = globalClass.clearphoneNumberformat(cursor.getString(0));
				// Appending "" turns a null cached name into the text "null", which getView checks
				// to show the add-to-contact button instead of a name.
				bookinfoone.Name = cursor.getString(1) + "";
				bookinfoone.TYPE = cursor.getInt(2);
				// Zero seconds shows the not-connected string. Otherwise the text gives minutes
				// and the remaining seconds: 125 seconds gives minuts 2 and seconds 5, while 45
				// seconds drops the minutes part.
				if (cursor.getLong(4) == 0){
					bookinfoone.DURATION = getString(R.string.weicall);
				}else{
					long minuts =  cursor.getLong(4) / 60;
					long seconds = cursor.getLong(4) - minuts * 60;
					bookinfoone.DURATION = getString(R.string.calltimelenght) + (minuts > 0 ? minuts + getString(R.string.minutes):"")
							+ seconds + getString(R.string.seconds);
				}
				bookinfoone.id = cursor.getString(5);
				// The date column holds epoch milliseconds as text. It is formatted in the default
				// time zone, then passed through globalClass.dateformatShow.
				@SuppressWarnings("deprecation")
				Date dat = new Date(Long.parseLong(cursor.getString(3)));
				String strdat = simpleDateFormat.format(dat);
				bookinfoone.DATE = globalClass.dateformatShow(strdat);
				bookinfoone.isselect = false;
				bookinfoone.isdisplaybar = "";
				bookinfoone.checked = false;
				arraylist.add(bookinfoone);
			}
			cursor.close();
		}
		
		// The empty message and the search bar follow the whole list, not just this page. Without
		// a filter the search bar appears only above four rows, so five rows show it and four hide
		// it.
		norecordertext.setVisibility(arraylist.size() > 0 ? View.GONE:View.VISIBLE);
		if (searchstr.length()==0){
			norecordertext.setText(tabindex != 1 ? getString(R.string.notonghua) : getString(R.string.noweijie));
			searchlayout.setVisibility(arraylist.size() > 4 ? View.VISIBLE:View.GONE);
		}else{
			norecordertext.setText(getString(R.string.nofind));
		}
		adapter.notifyDataSetChanged();

	}

	/**
	 * Handles the select-mode bottom bar. Cancel hides the checkboxes but keeps the checked flags.
	 * Delete passes "-1", which delcallrecord reads as every checked row.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_layout:
			viewcheck = false;
			commandlayoutshow(false, 1);
			adapter.notifyDataSetChanged();
			break;
		case R.id.selall_layout:
			for (bookinfo book : arraylist){
				book.checked = true;
			}
			adapter.notifyDataSetChanged();
			break;
		case R.id.noselall_layout:
			for (bookinfo book : arraylist){
				book.checked = false;
			}
			adapter.notifyDataSetChanged();
			break;
		case R.id.del_layout:
			delcallrecord("-1");
			break;
		}
	}

	/**
	 * Argument of the last delcallrecord call, kept so a WRITE_CALL_LOG grant can replay it; "-1"
	 * means all checked rows.
	 */
	private static String del_id = "-1";

	/**
	 * Deletes the row with call log id dodel_id, or every checked row for "-1", and reloads page
	 * one of the current tab if anything was removed. Checked rows are walked from last to first,
	 * and the loop stops at the first failed delete, so rows before it stay while earlier
	 * successes still trigger the reload.
	 */
	private void delcallrecord(String dodel_id) {
		del_id = dodel_id;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (dodel_id.equals("-1")) {
				boolean delok = false;
				for (int i = arraylist.size() - 1; i >= 0; i--) {
					if (arraylist.get(i).checked) {
						if(delcallrecordgo(arraylist.get(i).id)){
							delok = true;
						}else {
							break;
						}
					}
				}
				if(delok){
					getcallrecord(tabindex, 0, true);
				}
			} else {
				if(delcallrecordgo(dodel_id)){
					getcallrecord(tabindex, 0, true);
				}
			}
		} else {
			String[] permissionlist = { Manifest.permission.WRITE_CALL_LOG };
			// Without the permission it is requested here, and onRequestPermissionsResult calls
			// this method again with del_id.
			if (checkAndRequestPermission(permissionlist, false, RESULT_write)) {
				if (dodel_id.equals("-1")) {
					boolean delok = false;
					for (int i = arraylist.size() - 1; i >= 0; i--) {
						if (arraylist.get(i).checked) {
							if(delcallrecordgo(arraylist.get(i).id)){
								delok = true;
							}else {
								break;
							}
						}
					}
					if(delok){
						getcallrecord(tabindex, 0, true);
					}
				} else {
					if(delcallrecordgo(dodel_id)){
						getcallrecord(tabindex, 0, true);
					}
				}
			}
		}
	}

	/**
	 * Deletes by _ID with a bound argument. Zero rows deleted shows a message box and returns
	 * false, which ends a bulk delete.
	 */
	private boolean delcallrecordgo(String id) {
		int rowsDeleted = getActivity()
				.getContentResolver()
				.delete(android.provider.CallLog.Calls.CONTENT_URI,
						"_ID =? ", new String[] { id });
		if (rowsDeleted <= 0) {
			globalClass.Messagebox(globalClass.myactivity, getString(R.string.MessageTitle),getString(R.string.del_callrecord_no), "", "", 1, "", 0);
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Resets the highlight, action bar and checked state of every row; callers then set the one
	 * flag they want.
	 */
	private void clearflag() {
		for (bookinfo book : arraylist) {
			book.isdisplaybar = "";
			book.isselect = false;
			book.checked = false;
		}
	}

	/**
	 * A result code of add_result or RESULT_read_set reloads the list. The three *_openprogram
	 * codes open this app's details page in system settings with the matching *_closeprogram
	 * request code. Any other result code falls through to the request code, where returning from
	 * the read settings page reloads.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case add_result:
			try {
				getcallrecord(tabindex, 0, true);
			} catch (Exception e) {

			}
			break;
		case RESULT_read_set:
			try {
				getcallrecord(tabindex, 0, true);
			} catch (Exception e) {
				
			}
			break;
		case RESULT_read_openprogram:
			try {
				Intent intent = new Intent(
						Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.parse("package:" + getActivity().getPackageName());
				intent.setData(uri);
				getActivity().startActivityForResult(intent,RESULT_read_closeprogram);
			} catch (Exception e) {
				
			}
			break;
		case RESULT_CALL_openprogram:
			try {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.parse("package:" + getActivity().getPackageName());
				intent.setData(uri);
				getActivity().startActivityForResult(intent,RESULT_CALL_closeprogram);
			} catch (Exception e) {
				
			}
			break;
		case RESULT_write_openprogram:
			try {
				Intent intent = new Intent(
						Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.parse("package:" + getActivity().getPackageName());
				intent.setData(uri);
				getActivity().startActivityForResult(intent,RESULT_write_closeprogram);
			} catch (Exception e) {

			}
			break;
		default:
			switch (requestCode) {
			case RESULT_read_closeprogram:
				try {
					getcallrecord(tabindex, 0, true);
				} catch (Exception e) {
					
				}
				break;
			}
			break;
		}

	}

	/**
	 * Cancels a pending search reload so it can't run after destruction, and drops the loaded
	 * rows.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(reloadrunnable);
		arraylist.clear();
		System.gc();
	}

	/**
	 * issecond 0 targets the dial bar (calllayout) and 1 the select-mode bottom bar (bootlayout);
	 * other values do nothing.
	 */
	private void commandlayoutshow(boolean show, int issecond) {
		switch (issecond) {
		case 0:
			calllayout.setVisibility(show ? View.VISIBLE : View.GONE);
			break;
		case 1:
			bootlayout.setVisibility(show ? View.VISIBLE : View.GONE);
			break;
		}
	}

	/**
	 * Renders arraylist rows one-to-one and handles the buttons inside each row; getItem and
	 * getItemId return the position itself.
	 */
	private class MyAdapter extends BaseAdapter implements OnClickListener {

		private LayoutInflater mInflater;
		public MyAdapter() {
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return arraylist.size();
		}

		@Override
		public int getViewTypeCount() {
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

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder1 holder;
			// Inflation and listener binding happen once per recycled view. After that the holder
			// in the tag is reused, so every field below must be set again for each position.
			if (convertView == null) {
				holder = new ViewHolder1();
				convertView = mInflater.inflate(
						R.layout.activity_callitem, parent, false);

				holder.toplayout = (RelativeLayout) convertView.findViewById(R.id.toplayout);
				holder.dolayout = (LinearLayout) convertView.findViewById(R.id.dolayout);
				holder.text = (TextView) convertView.findViewById(R.id.textView1);
				holder.remarks = (TextView) convertView.findViewById(R.id.textView2);
				holder.image = (ImageView) convertView.findViewById(R.id.qrimage);
				holder.timelongtext = (TextView) convertView.findViewById(R.id.timelongtext);
				holder.blacklistflag = (ImageView) convertView.findViewById(R.id.blacklistflag);
				holder.delbtn = (Button) convertView.findViewById(R.id.delbtn);
				holder.blacklist = (Button) convertView.findViewById(R.id.blacklist);
				holder.dobtn = (ImageView) convertView.findViewById(R.id.dobtn);
				holder.addtocontact = (Button) convertView.findViewById(R.id.addtocontact);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkBox1);

				holder.delbtn.setOnClickListener(this);
				holder.dobtn.setOnClickListener(this);
				holder.blacklist.setOnClickListener(this);
				holder.addtocontact.setOnClickListener(this);
				holder.checkbox.setOnClickListener(this);

				holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(0));
				holder.remarks.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(0));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder1) convertView.getTag();
			}

			// Views are recycled, so the row index goes into each button's tag, and onClick reads
			// it back to find the row.
			holder.delbtn.setTag(position);
			holder.blacklist.setTag(position);
			holder.dobtn.setTag(position);
			holder.addtocontact.setTag(position);
			holder.checkbox.setTag(position);

			if(arraylist.get(position).Name.equals("null")){
				holder.text.setVisibility(View.GONE);
				holder.addtocontact.setVisibility(View.VISIBLE);
			}else{
				holder.text.setVisibility(View.VISIBLE);
				holder.text.setText(arraylist.get(position).Name);
				holder.addtocontact.setVisibility(View.GONE);
			}
			holder.remarks.setText(arraylist.get(position).phoneNumber);
			holder.timelongtext.setTextColor(getResources().getColor(R.color.black));
			holder.timelongtext.setText(arraylist.get(position).DATE + "  "
					+ arraylist.get(position).DURATION);
			// Missed calls use the incoming icon with red text, and the missed label replaces the
			// duration. Any type other than incoming, outgoing or missed shows the reject label.
			if (arraylist.get(position).TYPE == CallLog.Calls.INCOMING_TYPE){
				holder.image.setImageResource(R.drawable.callin);
			}else if(arraylist.get(position).TYPE == CallLog.Calls.OUTGOING_TYPE){
				holder.image.setImageResource(R.drawable.callout);
			}else if(arraylist.get(position).TYPE == CallLog.Calls.MISSED_TYPE){
				holder.image.setImageResource(R.drawable.callin);
				holder.timelongtext.setTextColor(getResources().getColor(R.color.red));
				holder.timelongtext.setText(arraylist.get(position).DATE + " "+getString(R.string.weijie));
			}else{
				holder.image.setImageResource(R.drawable.callin);
				holder.timelongtext.setText(arraylist.get(position).DATE + " "+getString(R.string.Reject));
			}
			if (arraylist.get(position).isselect) {
				holder.toplayout.setBackgroundResource(R.color.Orange);
			} else {
				holder.toplayout.setBackgroundResource(R.color.white);
			}

			// Looked up for each bound row, so a blacklist change shows once the adapter is
			// notified.
			if (globalClass.inblacklist(arraylist.get(position).phoneNumber)) {
				holder.blacklist.setText(R.string.removeblacklist);
				holder.blacklist.setTextColor(getResources().getColor(R.color.red));
				holder.blacklistflag.setVisibility(View.VISIBLE);
			} else {
				holder.blacklist.setText(R.string.addtoblacklist);
				holder.blacklistflag.setVisibility(View.GONE);
				holder.blacklist.setTextColor(getResources().getColor(R.color.help_view));
			}
			// An empty isdisplaybar collapses the row's action bar, and any other value expands
			// it.
			if (arraylist.get(position).isdisplaybar.equals("")) {
				holder.dolayout.setVisibility(View.GONE);
				holder.dobtn.setImageResource(R.drawable.down);
			} else {
				holder.dolayout.setVisibility(View.VISIBLE);
				holder.dobtn.setImageResource(R.drawable.up);
			}
			
			holder.checkbox.setVisibility(viewcheck ? View.VISIBLE : View.GONE);
			holder.checkbox.setChecked(arraylist.get(position).checked);
			return convertView;
		}

		DB database = new DB();
		String sqlstr;
		@Override
		public void onClick(View v) {
			if (currposition >= 0 && currposition < arraylist.size()) {
				arraylist.get(currposition).isselect = false;
			}
			commandlayoutshow(false, 0);
			currposition = Integer.parseInt(v.getTag().toString());
			switch (v.getId()) {
			case R.id.delbtn:
				delcallrecord(arraylist.get(currposition).id);
				break;
			case R.id.checkBox1:
				// The checkbox's own state is copied without notifying the adapter, since the view
				// already shows it.
				arraylist.get(currposition).checked = ((CheckBox)v).isChecked();
				break;
			case R.id.dobtn:
				// Only one action bar is open at a time. Opening one clears every flag first, and
				// closing it just empties this row's value.
				if (arraylist.get(currposition).isdisplaybar.equals("")) {
					clearflag();
					arraylist.get(currposition).isdisplaybar = "1";
				} else {
					arraylist.get(currposition).isdisplaybar = "";
				}
				adapter.notifyDataSetChanged();
				break;
			case R.id.addtocontact:
				final Intent oppositeIntent = new Intent();
				oppositeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				oppositeIntent.putExtra("tel", arraylist.get(currposition).phoneNumber);
				oppositeIntent.setClass(getActivity(), BookAdd.class);
				// Started from the fragment, so the result reaches this fragment's
				// onActivityResult, where add_result as the result code reloads.
				startActivityForResult(oppositeIntent, add_result);
				break;
			case R.id.blacklist:
				// Removal builds one REPLACE(tel,' ','') =? term per variant from
				// globalClass.phoneNumberformat, joined with or: three variants give three terms
				// and three arguments. Adding inserts the number as stored in the row. Both calls
				// hand database.db_cmd a create-if-missing statement for phoneblacklist along with
				// the command.
				if (globalClass.inblacklist(arraylist.get(currposition).phoneNumber)) {
					sqlstr = "delete from  phoneblacklist where ";
					String[] strarry = globalClass
							.phoneNumberformat(arraylist.get(currposition).phoneNumber);
					String where = "";
					for (int i = 0; i < strarry.length; i++) {
						if (!where.isEmpty()) {
							where = where + " or ";
						}
						where = where + " REPLACE(tel,' ','') =?";
					}
					sqlstr = sqlstr + where;
					database.db_cmd("create table if not exists phoneblacklist(ID integer primary key,tel text)", sqlstr,
							strarry);
				} else {
					sqlstr = "insert into phoneblacklist (tel) values (?)";
					String[] strarry = {arraylist.get(currposition).phoneNumber};
					database.db_cmd("create table if not exists phoneblacklist(ID integer primary key,tel text)", sqlstr, strarry);
				}
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Child views of one recycled row, looked up once in getView.
	 */
	public static class ViewHolder1 {
		public TextView text;
		public TextView remarks;
		public RelativeLayout toplayout;
		public LinearLayout dolayout;
		public ImageView dobtn;
		public ImageView image;
		public ImageView blacklistflag;
		public Button addtocontact;
		public Button delbtn;
		public Button blacklist;
		public TextView timelongtext;
		public CheckBox checkbox;
	}
	/**
	 * Any single denial gives false, and so does an empty result array (a cancelled request).
	 */
	private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return grantResults.length > 0;
	}
	/**
	 * Returns false when some permission is still not granted and the system would show no
	 * rationale for it. The callers answer that case with a message box offering the settings
	 * page.
	 */
	private boolean hasAllPermissionsRationale(String[] permissionName) {
		for (String permission : permissionName) {
			if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
					&& !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permission)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns true only if every listed permission is already granted. Otherwise it returns false,
	 * and when checked is false it also requests just the missing ones under request code result;
	 * checked true makes it a silent check.
	 */
	private boolean checkAndRequestPermission(String[] permissionName, boolean checked, int result) {
		List<String> lackedPermission = new ArrayList<String>();
		for (String permission : permissionName) {
			if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				lackedPermission.add(permission);
			}
		}
		if (lackedPermission.size() == 0) {
			return true;
		} else {
			if (!checked) {
				String[] requestPermissions = new String[lackedPermission.size()];
				lackedPermission.toArray(requestPermissions);
				requestPermissions(requestPermissions, result);
			}
		}

		return false;
	}
	/**
	 * A grant repeats the action that asked: RESULT_read reloads, RESULT_write reruns
	 * delcallrecord with del_id, and RESULT_CALL redials. On refusal, a message box with a
	 * settings button appears only when hasAllPermissionsRationale returns false; otherwise the
	 * action is simply dropped.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case RESULT_read:
			if (hasAllPermissionsGranted(grantResults)) {
				getcallrecord(tabindex, 0, true);
			} else {
				if (!hasAllPermissionsRationale(permissions)) {
					globalClass.Messagebox(getActivity(), getString(R.string.MessageTitle), getString(R.string.read_callrecord_no),
							getString(R.string.setpermission), "取消", 1, "", RESULT_read_openprogram);
				} 
			}
			break;
		case RESULT_write:
			if (hasAllPermissionsGranted(grantResults)) {
				delcallrecord(del_id);
			} else {
				if (!hasAllPermissionsRationale(permissions)) {
					globalClass.Messagebox(getActivity(), getString(R.string.MessageTitle), getString(R.string.del_callrecord_no),
							getString(R.string.setpermission), "取消", 1, "", RESULT_write_openprogram);
				}
			}
			break;
		case RESULT_CALL:
			if (hasAllPermissionsGranted(grantResults)) {
				callphone();
			} else {
				if (!hasAllPermissionsRationale(permissions)) {
					globalClass.Messagebox(getActivity(), getString(R.string.MessageTitle), getString(R.string.call_phone_no),
							getString(R.string.setpermission), "取消", 1, "", RESULT_CALL_openprogram);
				} 
			}
			break;
		}
	}
}
