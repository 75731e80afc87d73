/*
 * Shows a list of launchable apps with checkboxes and stores the user's choices in the SQLite
 * table programlist. getProgramList first loads table rows with canhide='1', which are built-in
 * fixed entries and the chosen apps, with checked ones first. It then appends installed apps that
 * are not already chosen, taken first from the installed-package list and then from the
 * MAIN/LAUNCHER activity query. Clicks on checkboxes, on the select-all and clear-all buttons, and
 * the sort screen's result write to the table through save or direct SQL, then refresh the list.
 * Button clicks, the search watcher and the back key share the StaticValue busy flag, and
 * getProgramList has its own isbusy guard.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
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

import java.util.ArrayList;
import java.util.List;

public class  ProgramList extends Activity implements OnClickListener {
	/**
	 * Passed with every DB query so the table is created before first use. Fixed rows (fixed='1')
	 * keep their state in checked, while any non-fixed row counts as chosen just by existing.
	 */
	private static final String CREATE_PROGRAMLISTSTR = "create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)";
	/**
	 * Backing data for the adapter, rebuilt on each getProgramList call; adapter positions index
	 * straight into it.
	 */
	private ArrayList<AppInfo> arraylist = new ArrayList<AppInfo>();
	private MyAdapter adapter;
	private TextView progressBar;
	/**
	 * Re-entry guard for getProgramList: a call made while a rebuild is running returns false and
	 * does nothing.
	 */
	private boolean isbusy = false;
	private static int tabindex = 0; // tabindex: 0显示常用程序 1显示所有程序
	private ImageButton clearbtn;
	private Button allbtn,defaultbtn;
	
	private RelativeLayout searchlayout;
	private EditText searchtext; // 搜索关键字
	private DB database;
	/**
	 * Request code for the sort screen; onActivityResult reloads only for this code.
	 */
	private static int _sortback = 1;
	
	/**
	 * Created on the UI thread, so posted runnables such as getlist also run on the UI thread.
	 */
	final Handler mHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_program_list);

		database = new DB();
		tabindex = 0;
		ImageButton returnbtn = (ImageButton) findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(this);
		
		allbtn = (Button) findViewById(R.id.allbtn);
		allbtn.setOnClickListener(this);
		defaultbtn = (Button) findViewById(R.id.defaultbtn);
		defaultbtn.setOnClickListener(this);
		
		Button selectallbtn = (Button) findViewById(R.id.button1);
		selectallbtn.setOnClickListener(this);
		Button noselectallbtn = (Button) findViewById(R.id.button2);
		noselectallbtn.setOnClickListener(this);

		searchlayout = (RelativeLayout) findViewById(R.id.searchlayout);
		searchlayout.setVisibility(View.GONE);
		ImageButton searchbtn = (ImageButton) findViewById(R.id.searchbtn);
		searchbtn.setOnClickListener(this);
		Button sortbtn = (Button) findViewById(R.id.sortbtn);
		sortbtn.setOnClickListener(this);

		searchtext = (EditText) findViewById(R.id.searchtext);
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
				// During a clear or a reload started from onClick the busy flag is already set, so
				// the text change does not trigger a second reload.
				clearbtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				if (!StaticValue.getsystembusy()) {
					StaticValue.setsystembusy(true);
					getProgramList();
					StaticValue.setsystembusy(false);
				}
			}
		});
		clearbtn = (ImageButton) findViewById(R.id.clearbtn);
		clearbtn.setOnClickListener(this);
		clearbtn.setVisibility(View.GONE);

		progressBar = (TextView) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
		ListView listview = (ListView) findViewById(R.id.listView1);
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
		
		StaticValue.setsystembusy(true);
		// The list is built on the UI thread, so the 10 ms post lets onCreate return and the
		// progress text draw before the scan starts.
		progressBar.setVisibility(View.VISIBLE);
		mHandler.postDelayed(getlist, 10);
		StaticValue.setsystembusy(false);
	}



	@Override
	public void onClick(View v) {
		// Clicks that arrive while another action holds the busy flag are ignored, not queued.
		if (!StaticValue.getsystembusy()) {
			StaticValue.setsystembusy(true);
			switch (v.getId()) {
			case R.id.returnbtn:
				finish();
				break;
			case R.id.clearbtn:
				searchtext.setText("");
				getProgramList();  //忙标志下文本监听不会重列
				break;
			case R.id.searchbtn:
				searchlayout.setVisibility(searchlayout.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
				if (searchlayout.getVisibility() == View.VISIBLE) {
					searchtext.requestFocus();
				}
				break;				
			case R.id.defaultbtn:	
				progressBar.setVisibility(View.VISIBLE);
				defaultbtn.setBackgroundResource(R.color.white); 
				allbtn.setBackgroundResource(R.color.transparent); 
				tabindex = 0;
				mHandler.postDelayed(getlist, 10);
				break;	
			case R.id.allbtn:
				progressBar.setVisibility(View.VISIBLE);
				allbtn.setBackgroundResource(R.color.white); 
				defaultbtn.setBackgroundResource(R.color.transparent); 
				tabindex = 1;
				mHandler.postDelayed(getlist, 10);
				break;	
			case R.id.button1:  //'全选默认组
				// save(i, true) only inserts rows for apps not yet in the table and sets
				// checked='1' on fixed rows; non-fixed rows that already exist stay unchanged.
				for (int i = 0; i < arraylist.size(); i++) {
					arraylist.get(i).checked = true;
					save(i,arraylist.get(i).checked);
				}
				StaticValue.setchangeprogramlist(true);
				adapter.notifyDataSetChanged();				
				break;
			case R.id.button2:  //取消全选默认组
				for (int i = 0; i < arraylist.size(); i++) {
					arraylist.get(i).checked = false;
				}								
				// Deleting every non-fixed row unchecks all chosen apps, because a non-fixed row's
				// existence is what marks it as chosen.
				String sqlstr ="delete from programlist where fixed!='1'";
				database.db_cmd(CREATE_PROGRAMLISTSTR, sqlstr);								
				// Fixed rows stay in the table and are only marked unchecked.
				sqlstr ="update programlist set checked='0' where canhide='1'";
				database.db_cmd(CREATE_PROGRAMLISTSTR, sqlstr);				
				StaticValue.setchangeprogramlist(true);
				adapter.notifyDataSetChanged();				
				break;
			case R.id.sortbtn:
				Intent intent = new Intent();
				// With REORDER_TO_FRONT, an existing sort screen is brought forward and no second
				// copy is created.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(ProgramList.this, Program_sort.class);
				startActivityForResult(intent, _sortback);
				break;
			}
			StaticValue.setsystembusy(false);
		}
	}

	Runnable getlist = new Runnable(){ 
        @Override 
        public void run() { 
        	getProgramList();
        }

	}; 
	/**
	 * Rebuilds arraylist in three passes: table rows, then installed packages, then launcher
	 * activities. It returns true after a rebuild, or false if one is already running. The search
	 * box is disabled during the rebuild so edits cannot start a nested reload.
	 */
	private boolean getProgramList() {	
		if (!isbusy) {
			isbusy = true;
			searchtext.setEnabled(false);
			arraylist.clear();
			boolean showall;
			if (tabindex == 1) {
				showall = true;
			} else {
				showall = false;
			}			
			PackageManager packageManager;			
			String searchtxt = null;
			AppInfo tmpInfo;
			int sortindex = 0;
			
			packageManager = getPackageManager();
			// Adds the built-in jisuan row the first time, unchecked and with sort 2, so it can
			// appear in the default group.
			String sqlstr = "select fixed from programlist where packageName='jisuan'";
			Cursor cursor = database.db_select(CREATE_PROGRAMLISTSTR, sqlstr);
			if (cursor.getCount() <= 0) {
				//插入默认数据
				sqlstr = "insert into programlist (packageName,appIconfile,appName,sort,fixed,canhide,checked) values (?,?,?,?,?,?,?)";
				String _array[] = { "jisuan",String.valueOf(R.drawable.jisuan),getString(R.string.jisuan),"2","1","1","0" };
				database.db_cmd(CREATE_PROGRAMLISTSTR, sqlstr, _array);
			}			
			cursor.close();
			// The keyword filters only while the search bar is shown; hidden text is ignored.
			if (searchlayout.getVisibility() == View.VISIBLE
					&& searchtext.getText().length() > 0) {
				searchtxt = searchtext.getText().toString();
			}
			//列出默认组
			sqlstr = "select * from  programlist where  canhide='1' ";
			String _par[] = new String[0];  
			if (searchtxt != null) {
				// The keyword is bound as a parameter and wrapped in % so it matches anywhere in
				// appName.
				sqlstr = sqlstr+" and appName LIKE ? ";
				String guanjianzi = "%"+searchtxt+"%";
				String _array[] = { guanjianzi };
				_par = _array;
			}
			sqlstr = sqlstr+"  order by sort desc ";
			cursor = database.db_select(CREATE_PROGRAMLISTSTR, sqlstr, _par);
			if (cursor != null) {
				while (!cursor.isAfterLast()) {
					tmpInfo = new AppInfo();
					tmpInfo.packageName = cursor.getString(cursor.getColumnIndex("packageName"));
					tmpInfo.appName = cursor.getString(cursor.getColumnIndex("appName"));
					// Fixed rows take checked from the table and their icon from a drawable chosen
					// by packageName. Unknown fixed names fall back to the resource id stored in
					// appIconfile.
					if (cursor.getString(cursor.getColumnIndex("fixed")).equals("1")) {
						tmpInfo.fixed = "1";
						if (cursor.getString(cursor.getColumnIndex("checked")).equals("1")) {
							tmpInfo.checked = true;
						}
						if (tmpInfo.packageName.equals("sms")) {
							tmpInfo.appIcon = String
									.valueOf(R.drawable.sms);
						} else if (tmpInfo.packageName.equals("soscall")) {
							tmpInfo.appIcon = String
									.valueOf(R.drawable.sos);
						} else if (tmpInfo.packageName.equals("mylocation")) {
							tmpInfo.appIcon = String
									.valueOf(R.drawable.location);
						} else if (tmpInfo.packageName.equals("sanyanggjbtn")) {
							tmpInfo.appIcon = String
									.valueOf(R.drawable.favicon);
						} else if (tmpInfo.packageName.equals("Magnifying")) {
							tmpInfo.appIcon = String
									.valueOf(R.drawable.magnifying);
						} else if (tmpInfo.packageName.equals("jisuan")) {
							// The jisuan entry shows the new flag only on the first load after
							// setup info for it is empty, because the value is set to "1" right
							// away.
							if (setup.getsetupinfo(setup.jisuan).equals("")) {
								tmpInfo.isnew = true;
								setup.savesetupinfo("1", setup.jisuan);
							}
							tmpInfo.appIcon = String
									.valueOf(R.drawable.jisuan);
						} else {
							tmpInfo.appIcon = cursor.getString(cursor.getColumnIndex("appIconfile"));
						}
					} else {
						// A non-fixed row exists only for a chosen app, so it is shown checked
						// with its current label from PackageManager.
						tmpInfo.fixed = null;
						tmpInfo.checked = true;
						try {
							 tmpInfo.appName = packageManager.getPackageInfo(tmpInfo.packageName, 0).applicationInfo.loadLabel(packageManager).toString();
						} catch (NameNotFoundException e) {
							// Rows for packages that are no longer installed are skipped without
							// being deleted. The cursor must be advanced before continue, or the
							// loop would spin on the same row.
							cursor.moveToNext();
							continue;
						} 
					}
					// Checked items are inserted at sortindex so they stay ahead of unchecked ones
					// in query order. For rows A(checked), B(unchecked), C(checked) the list goes
					// [A], then [A,B], then [A,C,B]; if the first row is unchecked it sits at 0
					// until a checked one is inserted before it.
					if (arraylist.size() != 0 && tmpInfo.checked) {
						arraylist.add(sortindex, tmpInfo);
					} else {
						arraylist.add(tmpInfo);
					}
					if (tmpInfo.checked) {
						sortindex++;
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
			//列出包中有的程序项目
	        List<PackageInfo> packages = getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES);  

	        // Tab 0 lists only packages without FLAG_SYSTEM, and tab 1 lists all of them. The
	        // app's own package is always excluded.
	        for (int i  = 0; i < packages.size(); i++) {
	        	PackageInfo packageInfo = packages.get(i);
	        	if (showall  || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
	        		String packagename = packageInfo.packageName;
		            if (!this.getPackageName().equals(packagename)) {
		            	// Packages that are already chosen were listed in the first pass and are
		            	// skipped here. Fixed unchecked rows do not count as chosen.
		            	if (!scanischeck(packagename)) {
		            		if (getPackageManager().getLaunchIntentForPackage(packagename) != null) {//是使用包判断是否上有该包上有"MAIN"及"LAUNCHER"属性	            		
				            	String appname = packageInfo.applicationInfo.loadLabel(this.getPackageManager()).toString();
				            	if (searchtxt != null) {
				            		// This test uses indexOf, so unlike the SQL LIKE in the first
				            		// pass it is case-sensitive.
				            		if (appname.indexOf(searchtxt) < 0) {
										continue;
									}
				            	}
				            	tmpInfo = new AppInfo();
								tmpInfo.packageName = packagename;
								tmpInfo.appName = appname;
								tmpInfo.fixed = null;
								tmpInfo.appIcon = null;
								arraylist.add(tmpInfo);
		            		}
		            	}
		            }
	        	}
	        }
	        //上个包没有的再从这个包中列出项目
		    PackageManager pm = this.getPackageManager();
		    // Second pass over MAIN/LAUNCHER activities. It adds any package not already in
		    // arraylist, checked by a linear packageName scan, and no system-flag test is made
		    // here.
		    Intent intent = new Intent(Intent.ACTION_MAIN, null);
		    intent.addCategory(Intent.CATEGORY_LAUNCHER); 
		    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 
		            PackageManager.MATCH_DEFAULT_ONLY);
		    for ( ResolveInfo reInfo : resolveInfos ) {  
		        String packagename = reInfo.activityInfo.packageName;  
		        if (!this.getPackageName().equals(packagename)) {
		        	if (!scanischeck(packagename)) {
		        		if (getPackageManager().getLaunchIntentForPackage(packagename) != null) {
			            	String appname = reInfo.loadLabel(pm).toString();  
			            	if (searchtxt != null) {
			            		if (appname.indexOf(searchtxt) < 0) {
									continue;
								}
			            	}
			            	boolean exits = false;
			            	for (AppInfo value  : arraylist) {
			                      if (value.packageName.equals(packagename)) {
			                    	  exits = true;
			                    	  break;
			                      }
			                }
			            	if (!exits) {
								tmpInfo = new AppInfo();
								tmpInfo.packageName = packagename;
								tmpInfo.appName = appname;
								tmpInfo.appIcon = null;
								tmpInfo.fixed = null;
								arraylist.add(tmpInfo);
			            	}		            		
		        		}		            	
		        	}
		        }
		    }  
			isbusy = false;
			progressBar.setVisibility(View.GONE);
			searchtext.setEnabled(true);
			adapter.notifyDataSetChanged();
			return true;
		}
		return false;
	}

	/**
	 * Returns true when packageName has a row that is either non-fixed, or fixed with checked='1'.
	 * No row, or a fixed row with checked other than '1', returns false. For example, a non-fixed
	 * row gives true, so getProgramList skips that package in its installed-app passes.
	 */
	private boolean scanischeck(String packageName) {
		boolean result = false;
		String sqlstr = "select fixed,checked from programlist where packageName=? limit 0,1";
		String _array[] = { packageName };
		Cursor cursor = database.db_select(CREATE_PROGRAMLISTSTR, sqlstr, _array);
		if (cursor.getCount() > 0) {
			// The null test matters because rows inserted by save for installed apps set fixed to
			// '0', while other inserts may leave fixed null.
			if (cursor.getString(cursor.getColumnIndex("fixed"))!=null && cursor.getString(cursor.getColumnIndex("fixed")).equals("1")) {
				if (!cursor.getString(cursor.getColumnIndex("checked")).equals("1")) {
					cursor.close();
				} else {
					cursor.close();
					result = true;
				}
			} else {
				cursor.close();
				result = true;
			}
		} else {
			cursor.close();
		}
		return result;
	}

	/**
	 * Writes one item's checkbox state to the table, keyed by packageName. Checking a non-fixed
	 * app inserts a row, and unchecking it deletes the row. Fixed entries only toggle their
	 * checked column.
	 */
	private void save(int index,boolean check) {
		String sqlstr;
		String _array[] = new String[] {arraylist.get(index).packageName };
		if (check) {
			sqlstr = "select fixed from programlist where packageName=?";
			Cursor cursor = database.db_select(CREATE_PROGRAMLISTSTR, sqlstr, _array);
			// An existing non-fixed row already means checked, so nothing is written for it.
			if (cursor.getCount() > 0) {
				if (cursor.getString(cursor.getColumnIndex("fixed")).equals("1")) {
					sqlstr = "update programlist set checked='1' where packageName=?";
					database.db_cmd(CREATE_PROGRAMLISTSTR, sqlstr, _array);
				}
				cursor.close();
			} else {
				cursor.close();
				sqlstr = "insert into programlist (packageName,fixed,checked,canhide,sort) values (?,?,?,?,?)";
				// The new row stores checked='0' and sort 0; for non-fixed rows getProgramList
				// ignores checked, and canhide='1' makes the row appear in the first pass.
				String _array2[] = { arraylist.get(index).packageName,"0","0","1","0"};
				_array = _array2;
				database.db_cmd(CREATE_PROGRAMLISTSTR, sqlstr, _array);
			}
		} else {
			// A null fixed marks an app that is not a fixed entry.
			if (arraylist.get(index).fixed==null) { //非默认组
				sqlstr = "delete from programlist where packageName=?";
				database.db_cmd(CREATE_PROGRAMLISTSTR, sqlstr, _array);
			} else {
				sqlstr = "update programlist set checked='0' where packageName=?";
				database.db_cmd(CREATE_PROGRAMLISTSTR, sqlstr, _array);
			}
		}		
	}
	
	/**
	 * Customized list adapter. 用于显示每个应用程序的状况.
	 */

	private class MyAdapter extends BaseAdapter {
		ApplicationInfo application;
		PackageManager packageManager = getPackageManager();

		private LayoutInflater mInflater; 
		{ 
		    mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		} 

		@Override
		public int getCount() {
			return arraylist.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arraylist.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through ViewHolder, so every field, including the checkbox listener
		 * and tag, is set again for each position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(
						R.layout.activity_program_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.appName = (TextView) convertView.findViewById(R.id.name);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.CheckBox1);
				holder.newflag = (ImageView) convertView.findViewById(R.id.newflag);
				holder.appName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(-8));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.appName.setText(arraylist.get(position).appName);
			// A null appIcon means an installed app, so its icon is loaded from PackageManager,
			// with the default activity icon if the package has gone. Otherwise appIcon holds a
			// drawable resource id as text.
			if (arraylist.get(position).appIcon == null) { // 用于系统程序
				try {
					
					application = packageManager 
							.getPackageInfo(
									arraylist.get(position).packageName, 0).applicationInfo; 
					holder.icon.setImageDrawable(application
							.loadIcon(packageManager));
				
				} catch (NameNotFoundException e) {
					e.printStackTrace();
					holder.icon.setImageDrawable(packageManager.getDefaultActivityIcon());
				}				
			} else { // 用于已有图标资源的程序
				holder.icon.setImageResource(Integer
						.valueOf(arraylist.get(position).appIcon));
			}
			// The position is read back from the tag on click because a recycled checkbox may now
			// belong to another row.
			holder.checkbox.setTag(position);
			holder.checkbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = Integer.parseInt(v.getTag().toString());
					arraylist.get(index).checked = ((CheckBox)v).isChecked();		
					save(index,arraylist.get(index).checked);
					StaticValue.setchangeprogramlist(true);
				}
			});
			// setChecked runs after the listener is attached, but an OnClickListener fires only on
			// user clicks, so binding never calls save.
			holder.checkbox.setChecked(arraylist.get(position).checked);		
			holder.newflag.setVisibility(arraylist.get(position).isnew?View.VISIBLE:View.GONE);
			return convertView;
		}
	}
	/**
	 * Caches a row's child views in the row's tag so findViewById runs only when a row is first
	 * inflated.
	 */
	public static class ViewHolder {
		public ImageView icon; 
		public TextView appName; 
		public CheckBox checkbox;
		public ImageView newflag;		
	}

	/**
	 * One list row. Items from the table may have fixed "1" or null, and items added from
	 * PackageManager have null fixed and appIcon. checked drives both the checkbox and the
	 * ordering in getProgramList.
	 */
	public  class AppInfo {
		public String appName = ""; // 程序名字用于显示在主界面上
		public String packageName = ""; // 程序会的packagename，在这里是根intent相关联的
		public String versionName = "";  //版本名
		public int versionCode = 0;  //版本号
		public String appIcon = null;  //默认组时特殊处理
		public boolean checked = false;
		public String fixed = null;
		public boolean isnew=false;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		arraylist.clear();	
		// Removing the pending getlist keeps it from running after the database is closed on the
		// next line.
		mHandler.removeCallbacks(getlist);
		database.close();
		database = null;
		System.gc();	 
	}
	
	/**
	 * 重画系统的返回键活动
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed, and it closes the screen only when no other action
		// holds the busy flag.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 按下返回键直接结束任务
			if (!StaticValue.getsystembusy()) {
				finish();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==_sortback) {
        	// The list is reloaded only when the sort screen returns an Intent, and the change
        	// flag is set for the other screens.
        	if (data != null) {
        		getProgramList();
				StaticValue.setchangeprogramlist(true);
          	}
        }
	}	
	
}
