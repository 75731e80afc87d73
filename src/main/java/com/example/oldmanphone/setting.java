/*
 * Shows the app's settings screen as a ListView backed by an ArrayList of String arrays. Each
 * row's position is fixed by a keyindex constant, and null entries are drawn as divider rows. init
 * fills the list from stored setup values and MyAdapter draws it with four row layouts. Toggle
 * clicks, item clicks, permission answers and activity results each save a value through
 * setup.savesetupinfo, patch the matching row array and call notifyDataSetChanged. Turning a
 * feature on first checks overlay and runtime permissions, and the flow resumes in
 * onRequestPermissionsResult or onActivityResult. Background tasks size and clear the cache, a
 * delayed Scanversion call looks for a newer version, and updateprogram downloads, verifies and
 * installs it.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class setting extends Activity {
	/**
	 * Row layout: [0] title, [1] switch value ("0" is off, any other value is on), [2] view type
	 * ("1" toggle, "2" plain item, "3" version item), [3] remark, [4] "new" to show the badge, [5]
	 * a drawable resource id as text, or "" for the default setup icon. Null entries are divider
	 * rows of view type 0.
	 */
	private ArrayList<String[]> arraylist = new ArrayList<String[]>();
	private ListView listview;
	private ProgressBar progressbar=null;
	private downloadfile downloadfile;
	/**
	 * Row positions in arraylist. init inserts with add(index, row), so each constant must equal
	 * the list size at the moment its row is added. The steps of 2 leave room for a null divider;
	 * for example, keyindex_teltype is 3 because a divider sits at 2. Because these are
	 * compile-time constants, onItemClick can use them as case labels.
	 */
	private final int keyindex_launcher=0;
	private final int keyindex_lockscreen=keyindex_launcher+1;
	private final int keyindex_teltype=keyindex_lockscreen+2;
	private final int keyindex_answerCall=keyindex_teltype+1;
	private final int keyindex_telsel=keyindex_answerCall+1;
	private final int keyindex_setupsound=keyindex_telsel+1;
	private final int keyindex_location=keyindex_setupsound+2;
	private final int keyindex_windowstype=keyindex_location+2;
	private final int keyindex_programlist=keyindex_windowstype+1;
	private final int keyindex_fontsize=keyindex_programlist+1;
	private final int keyindex_baoshi=keyindex_fontsize+2;
	/**
	 * Resolves to 16; version, share (17) and cache (18) sit together between dividers at 15 and
	 * 19.
	 */
	private final int keyindex_version=keyindex_baoshi+2;
	private final int keyindex_share=keyindex_version+1;
	private final int keyindex_cache=keyindex_share+1;
	private final int keyindex_systeminfo=keyindex_cache+2;
	/**
	 * Resolves to 22 and 23. These two entries exist only when this app is not the default home
	 * screen, so the list then has 22 rows instead of 24.
	 */
	private final int keyindex_exitsystem=keyindex_systeminfo+2;
	private final int keyindex_exitsystemnull=keyindex_exitsystem+1;
	private Scanversion scanversion=null;
	
	/**
	 * cachesystembusy is true while either cache task runs; it blocks a second clear and tells
	 * onDestroy to cancel Cachemanager. canclearcache is set only by the size task, once the cache
	 * reaches the threshold.
	 */
	private boolean cachesystembusy=false;
	private boolean canclearcache=false;

	/**
	 * Request and result codes for startActivityForResult, requestPermissions and the Messagebox
	 * calls. They resolve to 1 and 3 to 13, and then 30 to 110, all distinct, so each branch in
	 * onActivityResult and onRequestPermissionsResult is unambiguous.
	 */
	private final int clearlauncher=1;
	private final int setProgramList=clearlauncher+2;
	private final int updateversion=clearlauncher+3;
	private final int exitsystem=clearlauncher+4;
	private final int setwindowstype=clearlauncher+5;
	private final int setbaoshi=clearlauncher+6;
	/**
	 * _lockscreen, _answerCall, _newlauncher and _teltype are passed as Messagebox's last argument
	 * and come back as result codes. onActivityResult's default branch turns them into the
	 * overlay-permission screen. _launcher is a request code for the home settings screen.
	 */
	final int _lockscreen=clearlauncher+7;
	final int _launcher=clearlauncher+8;
	final int _answerCall=clearlauncher+9;
	final int _newlauncher=clearlauncher+10;
	final int _teltype=clearlauncher+11;
	/**
	 * Passed to Fontsize both as its request code and as the "returnvalue" extra. onActivityResult
	 * closes this screen only when that result code also equals _fontsize.
	 */
	final int _fontsize=clearlauncher+12;
	/**
	 * The RESULT_*_closeprogram values are request codes for the overlay and app-details screens.
	 * RESULT_teltype, RESULT_answerCall and RESULT_update are permission request codes and also
	 * Messagebox result codes.
	 */
	final int RESULT_closeprogram=clearlauncher+29;
	final int RESULT_lockscreen_closeprogram=clearlauncher+39;
	final int RESULT_teltype=clearlauncher+49;
	final int RESULT_answerCall=clearlauncher+59;
	final int RESULT_answerCall_closeprogram=clearlauncher+69;
	final int RESULT_update=clearlauncher+79;
	final int RESULT_update_closeprogram=clearlauncher+80;
	final int REQUEST_CODE_APP_INSTALL =clearlauncher+89;
	final int RESULT_newlauncher_closeprogram=clearlauncher+99;
	final int RESULT_teltype_closeprogram=clearlauncher+109;
	/**
	 * Draws arraylist, picking one of four layouts per row from the row's [2] field; it keeps no
	 * state beyond the inflater.
	 */
	private class MyAdapter extends BaseAdapter {  
        private LayoutInflater mInflater;  
       
        public MyAdapter() {  
            this.mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
        } 	
		@Override
		public int getCount() {
			return arraylist.size();  
		}
		@Override
		public int getItemViewType(int position) {
			// A null row is a divider (type 0); any other row parses [2]. The result must stay
			// within 0..3 to fit getViewTypeCount.
			int ret=0;
			if(arraylist.get(position)==null)
				ret=0;
			else
				ret=Integer.parseInt(arraylist.get(position)[2]);
			return ret;
		}
		@Override
		public int getViewTypeCount() {
			// Matches the four row kinds, so ListView only hands a recycled view to a row of the
			// same type and the getTag casts below hold.
			return 4;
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
			ViewHolder1 holder1=null;
			ViewHolder2 holder2=null;
			ViewHolder3 holder3=null;
			holdernull holdernull=null;
			int type=getItemViewType(position);
			// Views are inflated and their holders built only when nothing is recycled; otherwise
			// the holder stored in the tag is reused.
			if(convertView==null){
				switch(type){
				case 0:
					 holdernull=new holdernull();
					convertView=mInflater.inflate(R.layout.activity_null, parent, false);
					holdernull.text=((TextView)convertView.findViewById(R.id.textView1));
					convertView.setTag(holdernull);
					break;
				case 1:
				 holder1=new ViewHolder1();
				convertView=mInflater.inflate(R.layout.activity_setting__launcher, parent, false);
				holder1.text=((TextView)convertView.findViewById(R.id.textView1));
				holder1.remarks=((TextView)convertView.findViewById(R.id.textView2));
				holder1.onoffbtn=((ToggleButton)convertView.findViewById(R.id.toggleButton1));
				holder1.newflag=(ImageView)convertView.findViewById(R.id.newflag);
				holder1.indextxt=(ImageView)convertView.findViewById(R.id.indextxt);
				 // Text sizes are StaticValue.getfontsize with offsets -6 and -10. They are set
				 // only at inflation, so recycled views keep the sizes they were built with.
				 holder1.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-6));
				 holder1.remarks.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-10));
				convertView.setTag(holder1);
				break;
				case 2:
					 holder2=new ViewHolder2();
					convertView=mInflater.inflate(R.layout.activity_item, parent, false);
					holder2.text=((TextView)convertView.findViewById(R.id.textView1));
					holder2.remarks=((TextView)convertView.findViewById(R.id.textView2));
					holder2.image=((ImageView)convertView.findViewById(R.id.qrimage));
					holder2.newflag=(ImageView)convertView.findViewById(R.id.newflag);
					holder2.indextxt=(ImageView)convertView.findViewById(R.id.indextxt);
					 holder2.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-6));
					 holder2.remarks.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-10));
					convertView.setTag(holder2);
					break;
				case 3:
					 holder3=new ViewHolder3();
					convertView=mInflater.inflate(R.layout.activity_item2, parent, false);
					holder3.text=((TextView)convertView.findViewById(R.id.textView1));
					holder3.remarks=((TextView)convertView.findViewById(R.id.textView2));
					holder3.newflag=(ImageView)convertView.findViewById(R.id.newflag);
					holder3.updatebtn=(TextView)convertView.findViewById(R.id.updatebtn);
					 holder3.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-6));
					 holder3.remarks.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-10));
					convertView.setTag(holder3);
					break;
				}
			}else{
				
				switch(type){
				case 0:
					 holdernull=(holdernull) convertView.getTag();
					break;
				case 1:
					holder1=(ViewHolder1) convertView.getTag();
					break;
				case 2:
					holder2=(ViewHolder2) convertView.getTag();
					break;
				case 3:
					holder3=(ViewHolder3) convertView.getTag();
					break;
				}
				
			}
			
			switch(type){
			case 0:
				break;
			case 1:
				// Toggle rows: badge, title, remark and icon come from the row array; an empty
				// remark hides its TextView.
				holder1.newflag.setVisibility(arraylist.get(position)[4].equals("new")?View.VISIBLE:View.GONE);
				holder1.text.setText(arraylist.get(position)[0]);
				holder1.remarks.setText(arraylist.get(position)[3]);
				// [5] holds a resource id as decimal text, written by init via
				// String.valueOf(R.drawable...).
				if(arraylist.get(position)[5].length()>0)
					holder1.indextxt.setImageResource( Integer.parseInt(arraylist.get(position)[5]));
				else
					holder1.indextxt.setImageResource(R.drawable.setup);
				holder1.remarks.setVisibility(arraylist.get(position)[3].length()>0?View.VISIBLE:View.GONE);
				// Any value other than "0" shows as checked; this includes the launcher row's "2".
				if(!arraylist.get(position)[1].equals("0"))
				{
					holder1.onoffbtn.setChecked(true);
					holder1.onoffbtn.setBackgroundResource(R.drawable.select);
				}
				else
				{
					holder1.onoffbtn.setChecked(false);
					holder1.onoffbtn.setBackgroundResource(R.drawable.noselect);
				}
				// The position is stored on the button so the listener knows its row. The listener
				// is replaced on every bind, so a recycled button always points at its current
				// row.
				holder1.onoffbtn.setTag(Integer.valueOf(position));
				holder1.onoffbtn.setOnClickListener(new View.OnClickListener() {//按钮点击事件
				    public void onClick(View v) {
						 // Flips the stored state: "0" becomes "1", and any other value becomes
						 // "0".
						 String value="1";
						 int index=Integer.parseInt(v.getTag().toString());
						 if(arraylist.get(index)[1].equals("0"))
							 value="1";
						 else
							 value="0";
				    	// Position 0 is the launcher row. When turning it on without the overlay
				    	// permission, the method returns before saving, so the row keeps its old
				    	// state. The Messagebox result _newlauncher then leads to the overlay
				    	// screen through onActivityResult.
				    	if(index==0){
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
									&&value.equals("1")) {
									//overlay permission is required
								if(!Settings.canDrawOverlays(setting.this))
								{
			                	  globalClass.Messagebox(setting.this, getString(R.string.MessageTitle), getString(R.string.ALERT_WINDOW),getString(R.string.setpermission),getString(R.string.button_cancel),1,"",_newlauncher);
			                		return;
								}
							}
			    			// The launcher feature stores "2" as its on value, matching the
			    			// default written by init and the value saved after the overlay screen
			    			// returns.
			    			if(value.equals("1"))
			    				value="2";
				    		setup.savesetupinfo(value, setup._launcher);
							arraylist.get(index)[1]=value;
							cancelexitbtn(value);
							adapter.notifyDataSetChanged();
				    	}
				    	else if(index==1){
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
									&&value.equals("1")) {
									//overlay permission is required
								if(!Settings.canDrawOverlays(setting.this))
								{
			                	  globalClass.Messagebox(setting.this, getString(R.string.MessageTitle), getString(R.string.ALERT_WINDOW),getString(R.string.setpermission),getString(R.string.button_cancel),1,"",_lockscreen);
			                		return;
								}
							}
				    		setup.savesetupinfo(value, setup.lockscreen);
							arraylist.get(index)[1]=value;
							adapter.notifyDataSetChanged();
				    	}
				    	else if(index==keyindex_answerCall)
				    		setanswerCall(value);
				    	else if(index==keyindex_teltype){
				    		setteltype(value);
				    	}
				    }
				});
				break;
			case 2:
				// The system-info badge depends on the unread count from StaticValue rather than
				// on [4]. onItemClick resets that count.
				if(position==keyindex_systeminfo)
					holder2.newflag.setVisibility(StaticValue.getinfonums()>0?View.VISIBLE:View.GONE);
				else
					holder2.newflag.setVisibility(arraylist.get(position)[4].equals("new")?View.VISIBLE:View.GONE);
				holder2.text.setText(arraylist.get(position)[0]);
				holder2.remarks.setText(arraylist.get(position)[3]);
				holder2.remarks.setVisibility(arraylist.get(position)[3].length()>0?View.VISIBLE:View.GONE);
				// The cache and exit rows hide the trailing image; all other plain rows show it.
				if(position==keyindex_cache||position==keyindex_exitsystem)
				holder2.image.setVisibility(View.INVISIBLE);
				else
				holder2.image.setVisibility(View.VISIBLE);
				if(arraylist.get(position)[5].length()>0)
					holder2.indextxt.setImageResource( Integer.parseInt(arraylist.get(position)[5]));
				else
					holder2.indextxt.setImageResource(R.drawable.setup);
				break;
			case 3:
			holder3.text.setText(arraylist.get(position)[0]);
			holder3.remarks.setText(arraylist.get(position)[3]);
			holder3.remarks.setVisibility(arraylist.get(position)[3].length()>0?View.VISIBLE:View.GONE);
			holder3.newflag.setVisibility(arraylist.get(position)[4].equals("new")?View.VISIBLE:View.GONE);
			// The update button mirrors the badge, so it appears only after scanappversion marks
			// [4] as "new".
			holder3.updatebtn.setVisibility(holder3.newflag.getVisibility());
				break;
			
			}
			return convertView;  
			}
		}
	 public static class ViewHolder1 {
			public TextView text;
			public TextView remarks;
			public ToggleButton onoffbtn;
			public ImageView newflag;
			public ImageView indextxt;
		}
	 public static class holdernull {
			public TextView text;
		}
	 public static class ViewHolder2 {
			public TextView text;
			public TextView remarks;
			public ImageView image;
			public ImageView newflag;
			public ImageView indextxt;
		}
	 public static class ViewHolder3 {
			public TextView text;
			public TextView remarks;
			public ImageView newflag;
			public TextView updatebtn;
		}
		/**
		 * currvalue is static and written by setLAUNCHER before the delayed message reads it.
		 * showupdateti is static as well, so the automatic update prompt appears at most once per
		 * process.
		 */
		private RelativeLayout updatelayout;
		 private static boolean currvalue;
		private static boolean showupdateti=true;
		 @SuppressLint("InlinedApi")
		 private void setLAUNCHER(int step){
			 try{
				// Captures whether this app is the default home before any settings screen opens.
				// The messages and explain steps below depend on this earlier state.
				currvalue=getLAUNCHER(); 
				
					// From Lollipop on, the home settings screen is opened. After 300 ms a hint is
					// shown whose wording depends on currvalue. The result returns as _launcher,
					// and the row is then re-read.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Intent intent=new Intent(android.provider.Settings.ACTION_HOME_SETTINGS);
						startActivityForResult(intent,_launcher);
						new Handler().postDelayed(new Runnable() {
				            public void run() {				
				            	if(!currvalue)
				            		 globalClass.Messagebox(setting.this, getString(R.string.MessageTitle), "请选择桌面为老年人手机", "","",2,"",0);
				            	else
				            		 globalClass.Messagebox(setting.this, getString(R.string.MessageTitle), "请将桌面选择为原来默认的应用", "","",2,"",0);
				            }
				            },300);
					}else{
						 PackageManager pm = getPackageManager();
				     Intent intent = new Intent(Intent.ACTION_MAIN);
				     intent.addCategory(Intent.CATEGORY_HOME);
				     ResolveInfo info =pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
				     String packagename=info.activityInfo.packageName;
				     // When no default home is set, MATCH_DEFAULT_ONLY resolves to the system
				     // chooser in the "android" package. Any other package means a default exists.
				     if(!packagename.equals("android"))
				     {
				    	 // Only a direct click may open another app's details. When it comes back
				    	 // with step 101 and a default is still set, only the notcleardefault
				    	 // message is shown, so the loop does not repeat.
				    	 if(step!=1){
				    		 globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.notcleardefault),"","",-1,"",0);
						    return;
				    	 }
				    	// Another app is the default. Its details page is opened so the user can
				    	// clear its defaults, an explainer at step 1 is shown, and the flow waits
				    	// for the clearlauncher result.
				    	if(!getPackageName().equals(packagename)){//清除默认
				    	Intent detailsintent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packagename));
						startActivityForResult(detailsintent,clearlauncher);	
						 Intent explainintent = new Intent();
		    			    explainintent.setClass(setting.this, Setexplain_launcherl.class);
		    			    explainintent.putExtra("step", 1);
		    			    startActivity(explainintent);
		    			    return;
				    	}else
				    		pm.clearPackagePreferredActivities(packagename);
				     }
				    	//修改原默认配置
					  intent = new Intent(Intent.ACTION_MAIN);
				      intent.addCategory(Intent.CATEGORY_HOME);
				      globalClass.myactivity.startActivityForResult(intent, globalClass.setlauncher);
		    			 intent = new Intent();
      				intent.setClass(setting.this, Setexplain_launcherl.class);
      				intent.putExtra("step", currvalue?3:2);
      				globalClass.myactivity.startActivity(intent);
      				
				      finish();
				}
			 }catch(Exception ex){}
		 }
			/**
			 * Returns true only when the HOME intent resolves by default to this app's own
			 * package.
			 */
			private boolean getLAUNCHER(){
					 PackageManager pm = getPackageManager();
			       Intent intent = new Intent(Intent.ACTION_MAIN);
			       intent.addCategory(Intent.CATEGORY_HOME);
			       ResolveInfo info =pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			       String packagename=info.activityInfo.packageName;
			    	//如果已经设置为默认
			       return getPackageName().equals(packagename);

					}
		/**
		 * Rebuilds every row in index order. Because of the add(index, ...) calls, reordering any
		 * block requires changing the keyindex constants too. It also writes first-run defaults to
		 * setup.
		 */
		private void init() {
			// While an update download runs, the version remark is empty instead of showing the
			// scan text.
			String versiontxt=getString(R.string.scanversion);
			if(StaticValue.getupdating())
				versiontxt="";
			arraylist.clear();
			// If this app is already the default home, system_launcher is recorded and the row
			// shows "1". Otherwise the stored choice is used, and an empty value becomes "2" and
			// is saved.
			String strtmp=getLAUNCHER()?"1":"0";//true:ENABLED,false:DISABLED
            if(strtmp.equals("1")) //enabled
        	    setup.savesetupinfo("1", setup.system_launcher);
            else{
        		strtmp=setup.getsetupinfo(setup._launcher);
        			if(strtmp.equals(""))
        			{
        				strtmp="2";
        				setup.savesetupinfo(strtmp, setup._launcher);
        			}
        		// Without the overlay permission on Android M or later, the row shows off. The
        		// stored value is not changed, so granting the permission later restores it.
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					//overlay permission is required
					if(!Settings.canDrawOverlays(this))
						strtmp="0";
            	 }
        		}
    			arraylist.add(keyindex_launcher,new String[]{
            			getString(R.string.setlauncher),  strtmp,"1",getString(R.string.setlaunchertxt),"","" });
    			//锁屏快捷方式
    			String newflag="";
    			// The lockscreen option defaults to "1" on first run and is badged as new.
    			strtmp=setup.getsetupinfo(setup.lockscreen);
        			if(strtmp.equals(""))
        			{strtmp="1";
        			newflag="new";
        				setup.savesetupinfo(strtmp, setup.lockscreen);
        			}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						//overlay permission is required
						if(!Settings.canDrawOverlays(this))
							strtmp="0";
		
					}
    			arraylist.add(keyindex_lockscreen,new String[]{
            			getString(R.string.lockscreen),  strtmp,"1",getString(R.string.lockscreentxt),newflag,"" });
    			
    			arraylist.add(null);//分割线
    			//接电话
    			strtmp=setup.getsetupinfo(setup.callbookonly);
    			if(strtmp.equals(""))
    				strtmp="0";
        		if (strtmp.equals("1")&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            		String []permission=new String[]{
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_CONTACTS
                    };
                    if (!checkAndRequestPermission(permission,true,0)) {
                        //validate fails
                    	strtmp="0";
                    }
            	 }
                    arraylist.add(keyindex_teltype,new String[]{
            			getString(R.string.enabledphone),  strtmp,"1",getString(R.string.enabledphonetxt),"",String.valueOf(R.drawable.setphone) });
    			//自动接听电话
    					newflag="";
            			// Auto-answer defaults to "0". When it is on, both the overlay permission
            			// and the three runtime permissions must hold, or the row shows "0".
            			strtmp=setup.getsetupinfo(setup.answerCall);
                			if(strtmp.equals("")){
                				strtmp="0";
                				newflag="new";
                        	    setup.savesetupinfo("0", setup.answerCall);
                			}
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&!strtmp.equals("0")) {
    						//overlay permission is required
    						if(!Settings.canDrawOverlays(this))
								strtmp="0";
                        	String []permission=new String[]{
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.READ_CALL_LOG,
                                Manifest.permission.READ_CONTACTS
                        };
                        if (!checkAndRequestPermission(permission,true,0)) {
                            //validate fails
                        	strtmp="0";
                        }
                	 }  
        			      arraylist.add(keyindex_answerCall,new String[]{
              			getString(R.string.answerCall),  strtmp,"1",getString(R.string.answerCalltxt),newflag,String.valueOf(R.drawable.setphone) });
        			      newflag="";
        					// The telephone-select row has no switch value. On first run, "1" is
        					// saved and only the badge changes.
        					strtmp=setup.getsetupinfo(setup.telselect);
                        			if(strtmp.equals(""))
                        			{
                        				newflag="new";
                        	    setup.savesetupinfo("1", setup.telselect);
                        			}
                          arraylist.add(keyindex_telsel,new String[]{
                        			getString(R.string.telselect),  "","2",getString(R.string.telselecttxt),newflag,String.valueOf(R.drawable.ic_launcher_phone) });
                          arraylist.add(keyindex_setupsound,new String[]{
                        			getString(R.string.setupsound),  "","2",getString(R.string.definesoundtxt),"",String.valueOf(R.drawable.huatong) });
                          arraylist.add(null);//分割线
                          arraylist.add(keyindex_location,new String[]{
                  			getString(R.string.locationsetup),  "","2",getString(R.string.locationtxt),"",String.valueOf(R.drawable.location) });
                          arraylist.add(null);//分割线
                    //窗口类型
              			newflag="";
              			// Window type defaults to "0". Stored values 0, 1 and 2 pick one of three
              			// names; any other number leaves the remark empty.
              			strtmp=setup.getsetupinfo(setup.windowstype);
                  			if(strtmp.equals(""))
                  			{
                  				strtmp="0";
                  				newflag="new";
                      	    setup.savesetupinfo(strtmp, setup.windowstype);
                  			}
              				String windowstypename="";
              			  switch(Integer.valueOf(strtmp))
                  			{
                  			case 0:
                  				windowstypename=getString(R.string.windowstype1);
                  				break;
                  			case 1:
                  				windowstypename=getString(R.string.windowstype2);
                  				break;
                  			case 2:
                  				windowstypename=getString(R.string.windowstype3);
                  				break;
                  			}
              			  arraylist.add(keyindex_windowstype,new String[]{
                            			getString(R.string.windowstype), "","2",windowstypename.split("\n")[0],newflag,"" });
            			newflag="";
      					// The program-list badge depends only on whether jisuan is empty. Nothing
      					// is saved here, so the badge stays until another screen stores it.
      					strtmp=setup.getsetupinfo(setup.jisuan);
                          			if(strtmp.equals(""))
                          			{
                          				newflag="new";
                          			}
                          arraylist.add(keyindex_programlist,new String[]{
                      		getString(R.string.selectprogram),"","2",getString(R.string.selectprogramtxt),newflag,String.valueOf(R.drawable.add) });
            			newflag="";
  					// The font size is first saved as "20"; this row shows no remark.
  					strtmp=setup.getsetupinfo(setup._fontsize);
                      			if(strtmp.equals(""))
                      			{
                      				newflag="new";
                        	setup.savesetupinfo("20", setup._fontsize);
                      			}
              arraylist.add(keyindex_fontsize,new String[]{
          					getString(R.string.title_activity_fontsize),  "","2","",newflag,String.valueOf(R.drawable.font) });
              
              
            arraylist.add(null);//分割线
  	        newflag="";
	// Hourly announcement defaults to "1" (enabled). The remark is the summary built by
	// getbaoshiinfo.
	strtmp=setup.getsetupinfo(setup.baoshi);
            			if(strtmp.equals("")){
            				newflag="new";
            				setup.savesetupinfo("1", setup.baoshi);
            			}
            			strtmp=getbaoshiinfo();
	      arraylist.add(keyindex_baoshi,new String[]{
	    		  					getString(R.string.baoshi),  "","2",strtmp,newflag,String.valueOf(R.drawable.time) });

	      arraylist.add(null);//分割线
	// The version row uses view type 3 and has seven fields. Its [4] is "0", so no badge or button
	// shows until scanappversion sets "new".
	arraylist.add(keyindex_version,new String[]{
                            	getString(R.string.version)+StaticValue.getversion(),"","3"
                                	,versiontxt,"0","","" });
	arraylist.add(keyindex_share,new String[]{
        	getString(R.string.share),  "","2",getString(R.string.sharetext),"",String.valueOf(R.drawable.downloadapp) });
	// The remark is a placeholder until AsyncTaskgetcachesize replaces it with the measured size.
	arraylist.add(keyindex_cache,new String[]{
                            	getString(R.string.cache),"","2"
                                	,getString(R.string.getcachesize),"","" });
	arraylist.add(null);//分割线
	      arraylist.add(keyindex_systeminfo,new String[]{
          					getString(R.string.info_name),  "","2","","",String.valueOf(R.drawable.message) });
	arraylist.add(null);//分割线

    // The exit entry and its trailing divider exist only when this app is not the default home.
    if(!getLAUNCHER()){
    arraylist.add(keyindex_exitsystem,new String[]{
        	getString(R.string.exitsystem),"","2"
            	,"","",String.valueOf(R.drawable.exit) });
    arraylist.add(keyindex_exitsystemnull,null);
	}
	}
		/**
		 * Saves and shows the auto-answer value. It returns false when it has to stop for a
		 * permission; the flow then resumes elsewhere.
		 */
		private boolean setanswerCall(String value){
			boolean ret=true;
			 // Only turning on, on Android M or later, is gated. Turning off always saves "0"
			 // directly.
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&&value.equals("1")) {
						//overlay permission is required
					if(!Settings.canDrawOverlays(this)){
                	  // The method stops without saving. The Messagebox result _answerCall opens
                	  // the overlay screen, and RESULT_answerCall_closeprogram then calls
                	  // setanswerCall("1") again.
                	  globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.ALERT_WINDOW),getString(R.string.setpermission),getString(R.string.button_cancel),1,"",_answerCall);
                		return false;
				} String [] permission=new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_CALL_LOG
                };
                // Missing permissions are requested under RESULT_answerCall.
                // onRequestPermissionsResult calls setanswerCall("1") again once all are granted.
                if (!checkAndRequestPermission(permission,false,RESULT_answerCall)) {
                   return false;
                }
             }
			setup.savesetupinfo(value, setup.answerCall);
			arraylist.get(keyindex_answerCall)[1]=value;
			adapter.notifyDataSetChanged();
			return ret;
		}
		/**
		 * Same flow as setanswerCall for the phone feature, stored under callbookonly, using
		 * _teltype and RESULT_teltype.
		 */
		private boolean setteltype(String value){
			boolean ret=true;
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&&value.equals("1")) {
						//overlay permission is required
					if(!Settings.canDrawOverlays(this)){
                	  globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.ALERT_WINDOW),getString(R.string.setpermission),getString(R.string.button_cancel),1,"",_teltype);
                		return false;
				} String [] permission=new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CONTACTS
                };
                if (!checkAndRequestPermission(permission,false,RESULT_teltype)) {
                   return false;
                }
             }
             setup.savesetupinfo(value, setup.callbookonly);
             arraylist.get(keyindex_teltype)[1]=value;
			adapter.notifyDataSetChanged();
			return ret;
		}
		/** Android M Permission check **/
		private boolean hasAllPermissionsGranted(int[] grantResults) {
			// An empty result, which is what a cancelled request delivers, counts as not granted.
			// For example, {GRANTED, DENIED} returns false at the second entry.
			boolean ret=grantResults.length > 0;
			for (int grantResult : grantResults) {
				if (grantResult == PackageManager.PERMISSION_DENIED) {
					ret=false;
					break;
				}

			}
			return ret;
		}

		/**
		 * Returns false as soon as a permission is still denied and the system would show no
		 * rationale. That is the "don't ask again" state, in which the caller offers the app
		 * settings screen.
		 */
		private boolean hasAllPermissionsRationale(String[] permissions) {
			boolean ret=true;
			for (String permission : permissions) {
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
						&& !(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))) {
				ret=false;
					break;
				}
			}
			return ret;
		}

		/**
		 * Returns true only if every permission is already granted. When checkonly is false, the
		 * missing ones are requested with `requestcode` as the request code. That answer arrives later
		 * in onRequestPermissionsResult, and this call still returns false. checkSelfPermission
		 * exists only from API 23, so every caller checks SDK_INT first.
		 */
		private boolean checkAndRequestPermission(String[] permissionName,boolean checkonly,int requestcode) {
			boolean validation = false;
			List<String> lackedPermission = new ArrayList<String>();
			// Only permissions not yet granted are collected, so a later request asks just for
			// those.
			for (String permission : permissionName) {
				if (!(checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)) {
					lackedPermission.add(permission);
				}
			}

			if (lackedPermission.size() == 0) { // all permissions granted
				validation = true;
			} else { // permission denied
				if(!checkonly){
				String[] requestPermissions = new String[lackedPermission.size()];
				lackedPermission.toArray(requestPermissions);
                requestPermissions(requestPermissions, requestcode);

				}
			}
			return validation;
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions,
		                                       int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// Each granted request code retries the action that asked for it. A request denied for
			// good shows a Messagebox whose result code opens the app-details screen.
			switch (requestCode) {
            	case RESULT_update:
            if (hasAllPermissionsGranted(grantResults)) {
            	updateprogram(getString(R.string.app_url) + StaticValue.getupdatefilepath());
            }
            else{
            	// Permission Denied
            	if(hasAllPermissionsRationale(permissions))
            	{
            	}
            	else
            		globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.WRITE_EXTERNAL_STORAGE_no),getString(R.string.setpermission),"取消",1,"",RESULT_update);
           
            }			
            		break;
            	case RESULT_teltype:
                    if (hasAllPermissionsGranted(grantResults)) {
                    	setteltype("1");
                    }
                    else{
                    	// Permission Denied
                    	if(hasAllPermissionsRationale(permissions))
                    	{
                    	}
                    	else
                    		globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.read_Permissions_no),getString(R.string.setpermission),"取消",1,"",RESULT_teltype);
                   
                    }			
                    		break;
            	case RESULT_answerCall:
                    if (hasAllPermissionsGranted(grantResults)) {
                    	setanswerCall("1");
                    }
                    else{
                    	// Permission Denied
                    	if(hasAllPermissionsRationale(permissions))
                    	{
                    	}
                    	else
                    		globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.read_Permissions_no),getString(R.string.setpermission),"取消",1,"",RESULT_answerCall);
                   
                    }			
                    		break;
            }
		}
		/**
		 * Clears the cache in the background and shows the busy spinner with progress text on the
		 * cache row.
		 */
		class AsyncTaskdelcache extends AsyncTask<Void,Integer,LinearLayout> { 
	         protected void onPreExecute() {  
	        	 cachesystembusy=true;
	        	 busyimage.setVisibility(View.VISIBLE);
				// The cache remark changes to the in-progress text before the background work
				// starts.
				arraylist.get(keyindex_cache)[3]=getString(R.string.clearcache);
				adapter.notifyDataSetChanged();
	             super.onPreExecute();  
	         }  
	    	protected LinearLayout doInBackground(Void... arg0) {  
          try {
        	  // Errors are ignored, so the cache row still reports success afterwards.
        	  Cachemanager.clearAllCache(setting.this);
			} catch (Exception e) {
			}
		if(arraylist.size()!=0)
	        publishProgress(0); 
          return null;}
	        protected void onProgressUpdate(Integer... progresses) {
	            super.onProgressUpdate(progresses);  
	        }   
	         protected void onPostExecute(LinearLayout result) {
	        	 cachesystembusy=false;
	 			// onDestroy empties the list, so a task finishing after the screen closes must not
	 			// index into it.
	 			if(arraylist.size()>0){
	 	        	 busyimage.setVisibility(View.GONE);
	 				arraylist.get(keyindex_cache)[3]=getString(R.string.clearcacheok);
	 				adapter.notifyDataSetChanged();
	 			}
	             super.onPostExecute(result);  
	         }  	
	     }
		/**
		 * Measures the cache in the background and writes the remark text and canclearcache.
		 */
		class AsyncTaskgetcachesize extends AsyncTask<Void,Integer,LinearLayout> {  
	         protected void onPreExecute() {  
	        	 cachesystembusy=true;
	             super.onPreExecute();  
	         }  
	    	protected LinearLayout doInBackground(Void... arg0) {  
          try {
        	  // text[0] is a whole number compared numerically, and text[1] is the text shown to
        	  // the user.
        	  String[] text=Cachemanager.getTotalCacheSize(setting.this);
    			if(arraylist.size()==0)return null;
  				canclearcache=false;
				// The threshold is 2097152 (2×1024×1024) in Cachemanager's units. "1000" shows
				// text[1] with the nocache note and leaves clearing off, "0" shows text[1] alone,
				// and "3000000" adds the tap-to-clear note and enables clearing.
				if(Integer.valueOf(text[0])<2097152){
					arraylist.get(keyindex_cache)[3]=text[1]+(text[0].equals("0")?"":(" "+getString(R.string.nocache)));
				}else{
					arraylist.get(keyindex_cache)[3]=text[1]+" "+getString(R.string.clicktoclear);
					canclearcache=true;
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
	        publishProgress(0); 
          return null;}
	        protected void onProgressUpdate(Integer... progresses) {
	            super.onProgressUpdate(progresses);  
	        }   
	         protected void onPostExecute(LinearLayout result) {
	        	 // Redraws only while the list still exists, that is, before onDestroy has cleared
	        	 // it.
	        	 cachesystembusy=false;
	 			if(arraylist.size()>0)
	 				adapter.notifyDataSetChanged();
	             super.onPostExecute(result);  
	         }  	
	     }
	    MyAdapter adapter;  
	    private ProgressBar busyimage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		 // The title bar has to be removed before setContentView, or the window feature request
		 // fails.
		 this.requestWindowFeature( Window.FEATURE_NO_TITLE );        
    	
        setContentView(R.layout.activity_setting);
        ImageButton returnbtn=(ImageButton) findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener( new View.OnClickListener(){//按钮点击事件
		    public void onClick(View v) {
					finish();    
		    }
		});
        ImageButton settingsbtn=(ImageButton) findViewById(R.id.settingsbtn);
        settingsbtn.setOnClickListener( new View.OnClickListener(){//按钮点击事件
		    public void onClick(View v) {
				Intent intent = new Intent("android.settings.SETTINGS");
				startActivity(intent);
		    }
		});
    	        this.listview =((ListView) findViewById(R.id.listView1));
    	        // The click position equals the keyindex, since every row, including dividers,
    	        // occupies one slot. Toggle rows other than the launcher are handled by their
    	        // buttons, so clicks on them fall through.
    	        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    				@Override
    				public void onItemClick(AdapterView<?> arg0, View arg1, int index,
    						long arg3) {
						Intent intent;
		    			 switch(index){
		    			 case keyindex_launcher:
		    				 setLAUNCHER(1);
		    				 break;
		    			 case keyindex_telsel:
		    				 intent = new Intent();
		    				 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    				 intent.setClass(setting.this, Telselect.class);
           				     startActivity(intent);
		    				 break;
		    			 case keyindex_setupsound:
		    				 intent = new Intent();
		    				 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    				 intent.setClass(setting.this, Setupsound.class);
           				     startActivity(intent);
		    				 break;
		    			 case keyindex_share:
		    				 intent = new Intent();
		    				 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    				 intent.setClass(setting.this, Share.class);
           				     startActivity(intent);
		    				 break;
		    			 case keyindex_location:
		    				 intent = new Intent();
		    				 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    				 intent.setClass(setting.this, LocationSetup.class);
           				     startActivity(intent);
		    				 break;
		    			 case keyindex_cache:
		    				    // Ignored while a cache task is running or while the cache is
		    				    // below the threshold.
		    				    if(!cachesystembusy&&canclearcache)
		    				    new AsyncTaskdelcache().execute();
		    				    break;
		    			 case keyindex_systeminfo:
		    				 intent = new Intent();
		    				 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    				 intent.setClass(setting.this, Information.class);
           				     startActivity(intent);
        				     // Resetting the count and redrawing removes the badge from the
        				     // system-info row.
        				     StaticValue.setinfonums(0);
        				    adapter.notifyDataSetChanged();
		    				 break;
		    			 case keyindex_windowstype:
		    				 intent = new Intent();
		    				 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    				 intent.setClass(setting.this, Setupwindowstype.class);
           				     startActivityForResult(intent,setwindowstype);
		    				 break;
		    			 case keyindex_baoshi:
		    				 intent = new Intent();
		    				 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    				 intent.setClass(setting.this, Baoshisetup.class);
           				     startActivityForResult(intent,setbaoshi);
		    				 break;
		    			 case keyindex_programlist:
		    				 intent = new Intent();
		    				 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    				 intent.setClass(setting.this, ProgramList.class);
           				    startActivityForResult(intent,setProgramList);
		    				 break;
		    			 case keyindex_fontsize:
		    				 intent = new Intent();
		    				 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    				 intent.setClass(setting.this, Fontsize.class);
		    				 intent.putExtra("returnvalue", _fontsize);
           				    startActivityForResult(intent,_fontsize);
		    				 break;
		    			 case keyindex_exitsystem:
		    				            // Confirm dialog. Its result code exitsystem makes
		    				            // onActivityResult finish globalClass.myactivity.
		    				            globalClass.Messagebox(setting.this, getString(R.string.MessageTitle), getString(R.string.presskeyagaintoexit),getString(R.string.button_yes),getString(R.string.button_no),0,String.valueOf(exitsystem),exitsystem);
		    				            break;
		    			 case keyindex_version:
		    				 // No prompt during a download. Versions are compared as floats; for
		    				 // example, new "2.1" over current "2.0" opens the update dialog.
		    				 if(!StaticValue.getupdating()){
      						String value=StaticValue.getnewversion();//新版本信息
      		            	if(!value.equals(""))
      		            	    {
      		            	float newvalue=Float.valueOf(value);
      		            	float oldvalue=Float.valueOf(StaticValue.getversion());
      		            	if(newvalue>oldvalue)//判断是否更新版本
      		            	{
      		            		// The dialog's result code updateversion reaches the default
      		            		// branch of onActivityResult, which calls updateprogram.
      		            		globalClass.Messagebox(setting.this, getString(R.string.upload_titletxt), StaticValue.getupdatetxt(), getString(R.string.button_upload), getString(R.string.button_cancel),2,String.valueOf(updateversion),updateversion);
      		            	}
      		            	    }
	    				 }
		    				 break;
		    			 }
    					 }
    			});
    	        // The download area stays hidden until updateprogram starts a download.
    	        updatelayout=(RelativeLayout)findViewById(R.id.updatelayout);
    	        updatelayout.setVisibility(View.GONE);
    	        progressbar=(ProgressBar)findViewById(R.id.progressBar1);
    	        // The rows are built before the adapter is attached, so the first layout already
    	        // sees the complete list.
    	        init();
    	        
    	        adapter=new MyAdapter();  
    	        listview.setAdapter(adapter);
    	        // busyimage must be assigned before AsyncTaskdelcache can run; that task only
    	        // starts from a click, which comes after this point.
    	        busyimage=((ProgressBar) findViewById(R.id.busyimage)); 
    	        busyimage.setVisibility(View.GONE);
    	        
    	        new AsyncTaskgetcachesize().execute();
            // The version scan starts 2 s after creation and only when no update is running.
            // onDestroy removes it if the screen closes first.
            if(!StaticValue.getupdating()){
            	  handler=new Handler();
                  handler.postDelayed(new Runnable() {
                public void run() {
           		    scanappversion();  
                    handler.removeCallbacks(this);
                } 
              }, 2000);
            }
	}
	/** Holds the delayed version scan, dropped at onDestroy. */
	private Handler handler;
	private void cancelexitbtn(String value){
	}
	 private void scanappversion(){
        	 // The scan runs only when globalClass.Scannetword reports a usable network, that is,
        	 // a value of 0 or more.
        	 if(globalClass.Scannetword(this)>=0){ 
        	 scanversion=new Scanversion();
        	 scanversion.setback(new Scanversion.MyInterface() {
			       public void scanversionback(int value, String newversion) {
			    	   // Callback 1 means a newer version was found, 2 means it is up to date, and
			    	   // any other value clears the remark.
			    	   if(value==1){
							if(arraylist.size()>0){
								arraylist.get(keyindex_version)[3]=getString(R.string.canupload)+"V"+newversion;
								arraylist.get(keyindex_version)[4]="new";
								adapter.notifyDataSetChanged();
								// The automatic prompt needs the progress bar visible, which
								// onDestroy prevents by setting it invisible, and requires that it
								// has not been shown in this process.
								if(progressbar.getVisibility()==View.VISIBLE&&showupdateti)
								{
									showupdateti=false;
									globalClass.Messagebox(setting.this, getString(R.string.upload_title), StaticValue.getupdatetxt(), getString(R.string.button_upload), getString(R.string.button_cancel),2,String.valueOf(updateversion),updateversion);
								}
							}
			    	   }
			    	   else if(value==2)
			    	   {
							if(arraylist.size()>0){
								arraylist.get(keyindex_version)[3]=getString(R.string.noupload);
								arraylist.get(keyindex_version)[4]="";
								adapter.notifyDataSetChanged();
							}
			    	   }
					else{if(arraylist.size()>0){
						arraylist.get(keyindex_version)[3]="";
						adapter.notifyDataSetChanged();
					}}
			       } 
			   });
        	 scanversion.scanappversion(setting.this);    
        	 }
	}
    @Override
    protected void onDestroy ()  {
    	// Empties the list first so pending callbacks skip UI work, then cancels the delayed scan,
    	// the running scan and any cache task.
    	super.onDestroy();
    	progressbar.setVisibility(View.INVISIBLE);
    	arraylist.clear();
    	if(handler!=null) handler.removeCallbacksAndMessages(null);
    	if(scanversion!=null)
    	{
    		scanversion.cancelscan();
    		scanversion=null;
    	}
    	if(cachesystembusy)
    		Cachemanager.cancel();
    	System.gc();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The whole method runs in a try block, so an error in any branch is ignored and leaves
		// the row as it was.
		try{
		super.onActivityResult(requestCode, resultCode, data); 
		String value;
		// First dispatches on requestCode for screens this activity started. Anything else falls
		// to the default branch and is matched by resultCode, where Messagebox outcomes arrive.
		switch(requestCode){
		case clearlauncher://清除默认
			// Passes step 101, not 1, so setLAUNCHER only reports a default that is still set
			// instead of reopening the details page.
			setLAUNCHER(requestCode+100);
			break;
		case setProgramList:
			
			break;
		// Uses the same 0/1/2 name mapping as init, with an empty value treated as "0".
		case setwindowstype:
			String windowstypename=""; 
			value=setup.getsetupinfo(setup.windowstype);
			if(value.equals(""))
				value="0";
  			  switch(Integer.valueOf(value))
      			{
      			case 0:
      				windowstypename=getString(R.string.windowstype1);
      				break;
      			case 1:
  				windowstypename=getString(R.string.windowstype2);
      				break;
      			case 2:
      				windowstypename=getString(R.string.windowstype3);
      				break;
      			}
			arraylist.get(keyindex_windowstype)[3] =  windowstypename.split("\n")[0]; 
			adapter.notifyDataSetChanged();
			break;
		case setbaoshi:
			arraylist.get(keyindex_baoshi)[3] = getbaoshiinfo();
			adapter.notifyDataSetChanged();
			break;
		// Re-reads the real default home after the home settings screen and shows "1" or "0".
		case _launcher:
			value=getLAUNCHER()?"1":"0";
			arraylist.get(keyindex_launcher)[1]=value;
			cancelexitbtn(value);
			adapter.notifyDataSetChanged();
			break;
		// Waits 500 ms after the overlay screen returns, then saves and shows "1" or "0" according
		// to whether the overlay permission is now granted.
		case RESULT_lockscreen_closeprogram://开启悬浮窗
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    			new Handler().postDelayed(new Runnable() {
	            public void run() {
	            	String	value="0";
	            	 if(Settings.canDrawOverlays(setting.this))
		                   	value="1";
	            	 setup.savesetupinfo(value, setup.lockscreen);
	     			arraylist.get(keyindex_lockscreen)[1]=value; 
	     			adapter.notifyDataSetChanged();
	            	}
	            },500);
        	break;
		// Turns auto-answer on only if the overlay permission was granted; otherwise the row stays
		// off.
		case RESULT_answerCall_closeprogram://开启悬浮窗
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			new Handler().postDelayed(new Runnable() {
	            public void run() {
	            	if(Settings.canDrawOverlays(setting.this))
	                	setanswerCall("1");
	            	}
	            }
	            ,500);
			break;
		// After the unknown-sources screen, the update is retried only if installs are now
		// allowed.
		case REQUEST_CODE_APP_INSTALL:
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ //8.0尚未获取到安装权限
			if (getPackageManager().canRequestPackageInstalls()) {
				updateprogram(getString(R.string.app_url) + StaticValue.getupdatefilepath());
								}}
			break;
		// Like the lockscreen branch, but saves "2" as the launcher's on value.
		case RESULT_newlauncher_closeprogram://开启悬浮窗
			    	 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    					new Handler().postDelayed(new Runnable() {
				            public void run() {
				            	String	value="0";
				            	 if(Settings.canDrawOverlays(setting.this))
										value="2";
				            	 setup.savesetupinfo(value, setup._launcher);
				     			arraylist.get(keyindex_launcher)[1]=value; 
				     			cancelexitbtn(value);
				     			adapter.notifyDataSetChanged();
				            	}
				            },500);
			break;
		case RESULT_teltype_closeprogram://开启悬浮窗
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				new Handler().postDelayed(new Runnable() {
		            public void run() {
		            	  if(Settings.canDrawOverlays(setting.this))
								setteltype("1");
		            	}
		            },500);
			break;
		default:
			switch(resultCode){
			case updateversion:
				updateprogram(getString(R.string.app_url) + StaticValue.getupdatefilepath());
				break;
			case exitsystem:
				globalClass.myactivity.finish();
				break;
			case _lockscreen:
			case _answerCall:
			case _newlauncher:
			case _teltype:
			{
				 // Maps the dialog result to the matching overlay request code; for example,
				 // _answerCall (10) becomes RESULT_answerCall_closeprogram (70).
				 Intent intentapp = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:"  + getPackageName()));
		    	 startActivityForResult(intentapp, resultCode==_lockscreen?RESULT_lockscreen_closeprogram:resultCode==_answerCall?RESULT_answerCall_closeprogram:resultCode==_newlauncher?RESULT_newlauncher_closeprogram:RESULT_teltype_closeprogram);
				break;
			}
			case _fontsize:
				finish();
				break;
			case RESULT_teltype://跳到开通讯录，电话设置
			case RESULT_answerCall://跳到开通讯录，电话设置
			case RESULT_update:
			{
				 // Permission dialogs denied for good lead to this app's details page so the user
				 // can grant the permissions there.
				 Intent intentapp = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"  + getPackageName()));
		    	 startActivityForResult(intentapp,RESULT_closeprogram);
				break;
			}
			}
			break;
		}
		}
		catch(Exception ex)
		{}
	}
	/**
	 * Builds the announcement summary. "0" gives the disabled text. Otherwise each character i of
	 * the hour mask that is "1" adds i and the hour unit; for example, "0011" gives "2h 3h ".
	 */
	private String getbaoshiinfo(){
		String strtmp="";
		if(setup.getsetupinfo(setup.baoshi).equals("0"))
		strtmp=getString(R.string.disableuse);
		else {
			String baoshitmp=setup.getsetupinfo(setup.baoshihour);
    		// An empty stored mask falls back to StaticValue's default mask.
    		if(baoshitmp.isEmpty())
    			baoshitmp=StaticValue.getbaoshidefault();
    			for(int i=0;i<baoshitmp.length();i++){
    				if(baoshitmp.substring(i,i+1).equals("1"))
    					strtmp+=String.valueOf(i)+getString(R.string.hour)+" ";
    		}
		}
		return strtmp;
	}
	  public void updateprogram(String urlfilename) {
		  // The inner if/else has no braces and is the sole body of this if. When permissions are
		  // missing, the request is made and nothing else runs; onRequestPermissionsResult calls
		  // this method again once they are granted.
		  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkAndRequestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, false, RESULT_update))
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && //Android O 应用可安装未知来源应用
                !getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent();
                Uri packageURI = Uri.parse("package:" + getPackageName());
                intent.setData(packageURI);
                intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
               startActivityForResult(intent,REQUEST_CODE_APP_INSTALL);
			   }
		   else
		    {
		    // A download already in progress makes further calls return here.
		    if(StaticValue.getupdating())return;
		    File Path=null;
		  	File filename = null; 
		  	// filename stays null unless storage is mounted and the URL ends in ".apk"; a null
		  	// value leads to the no-storage message below.
		  	if(Environment.getExternalStorageState().equalsIgnoreCase( Environment.MEDIA_MOUNTED )
		  			&&urlfilename.substring(urlfilename.length()-4).equals(".apk"))
		   {
		         // 取得sdcard文件路径  
		       Path = new File(Environment.getExternalStorageDirectory(),"Download"
		    		   );
		       if (!Path.exists()){ // 没有就创建  
		            Path.mkdirs();  		  
		        }
		       // The name is taken from the last "/" onward, so ".../app.apk" is saved as
		       // Download/app.apk.
		       String str=urlfilename.substring(urlfilename.lastIndexOf("/"));
		   		  filename = new File(Path,str);	
		  		  // An earlier download is installed directly only when its versionName equals the
		  		  // advertised new version and it passes isownpackage; otherwise the file is
		  		  // downloaded again.
		  		  if(filename.exists()){
		  			PackageManager pm = getPackageManager();
						PackageInfo packInfo = pm.getPackageArchiveInfo(filename.getPath(), 
						PackageManager.GET_ACTIVITIES);
						if (packInfo != null) {
						String version_apk = packInfo.versionName;
		  		  		if(version_apk.equals(StaticValue.getnewversion())&&isownpackage(filename))
						{
		  		   			installprogram(setting.this,filename);
						return;}}
		  		  }
		  }
			  
		  	if(filename==null){
	    		globalClass.Messagebox(globalClass.myactivity, getString(R.string.MessageTitle), getString(R.string.nosdcardfordonwload),"","",1,"",0);
		  	}
	    	else if(globalClass.Scannetword(this)<0){
	    		globalClass.Messagebox(globalClass.myactivity, getString(R.string.MessageTitle), getString(R.string.connectionErr),"","",1,"",0);
	    		}
	    	else
	    	       {
	    		// Sets the updating flag and shows the download area; both success and failure
	    		// callbacks clear them.
	    		StaticValue.setupdating(true);
	    		updatelayout.setVisibility(View.VISIBLE);
	    		//start downloadfile
				progressbar.setTag("working");
		  		downloadfile=new downloadfile(Path.getPath(),progressbar);
		  		downloadfile.setTaskHandler(new downloadfile.HttpTaskHandlerdownfile() {  
				    @Override  
				    public void taskSuccessful(String filename) { 
				    	// Only a ".apk" result that passes isownpackage is installed. Another file
				    	// is rejected with the failure message, and an empty name just ends the
				    	// update.
				    	if(!filename.equals(""))
				    		if(filename.substring(filename.length()-4).equals(".apk")) {
				    			File apkfile=new File(filename);
				    			if(isownpackage(apkfile))
				    				installprogram(setting.this,apkfile);
				    			else
				    				globalClass.Messagebox(globalClass.myactivity, getString(R.string.MessageTitle), getString(R.string.uploadfail), "","",1,"",0);
				    		}
			    	StaticValue.setupdating(false); 
				    	updatelayout.setVisibility(View.GONE);
				    }  
				    @Override  
				    public void taskFailed() {   
				    	StaticValue.setupdating(false); 
			    		 globalClass.Messagebox(globalClass.myactivity, getString(R.string.MessageTitle), getString(R.string.uploadfail), "","",1,"",0);
			    		 updatelayout.setVisibility(View.GONE);
				    }  
				}); 
		   		downloadfile.execute(urlfilename);
	    	       } 
		    }
	     }
		 /**
		  * Returns true only when the archive's package name equals this app's and both have
		  * non-empty signature sets that are equal in order. Any error gives false.
		  */
		 private boolean isownpackage(File file) {
			 try {
				 PackageManager pm = getPackageManager();
				 PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
				 if (archive == null || !getPackageName().equals(archive.packageName))
					 return false;
				 PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
				 return archive.signatures != null && archive.signatures.length > 0
						 && own.signatures != null && Arrays.equals(archive.signatures, own.signatures);
			 } catch (Exception ex) {
				 return false;
			 }
		 }
		 /**
		  * Launches the system installer for file. A null or missing file does nothing, and errors
		  * are ignored.
		  */
		 private void installprogram(Activity activity,File file) {
		        try{
		        	if(file!=null&&file.exists()){
		        		Uri uri;
				// From Android N, file URIs cannot be handed to other apps, so a content URI from
				// the app's FileProvider authority is used.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //AndroidN版本
                uri = FileProvider.getUriForFile(activity.getBaseContext(), "com.example.oldmanphone.fileprovider", file);
				}else{
				uri = Uri.fromFile(file);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// On Android O or later the INSTALL_PACKAGE action is used. Read access on the URI
				// is granted so the installer can open the content URI.
				Intent install = new Intent("android.intent.action.INSTALL_PACKAGE");
				install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				install.setDataAndType(uri, "application/vnd.android.package-archive");
				activity.startActivity(install);
				} else
				{
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				install.setDataAndType(uri,
				"application/vnd.android.package-archive");
				activity.startActivity(install);
				}
				}}catch(Exception ex)
				{}
		    }
		 	}
