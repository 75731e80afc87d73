/*
 * Runs a phone's lock-screen, caller and chime overlays from system broadcasts and call-state
 * changes. ListenCall must run first: it stores the shared context that almost every method uses,
 * builds the weekday names and starts phoneStateListener. Screen, battery, time-tick, alarm and
 * home-key broadcasts then add or remove overlay views through WindowManager. Ringing shows a
 * caller card, and a missed call shows a notice built from the call log. Static fields hold the
 * overlay views, their layout params and the call and screen flags, so they are shared by every
 * instance of the receiver, while the text views and timer handler belong to one instance.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class MyReceiver extends BroadcastReceiver {

	/**
	 * Set to the moment ringing starts; on a missed call it is turned into the ring duration in
	 * milliseconds.
	 */
	private long lingstart = 0;

	/**
	 * Set only by ListenCall; the overlays, permission checks and sounds all read it, so it must
	 * be set before any broadcast is handled.
	 */
	private static Context basecontext;
	private String callnumber;

	/**
	 * Day of month last drawn on the lock overlay; -1 forces the date and lunar lines to redraw on
	 * the next refresh.
	 */
	private static int intday = -1;

	/* 解锁屏幕 */
	private static int BATTERYing = 0;
	/**
	 * Call state from the previous callback, so the IDLE branch can tell a call that went straight
	 * from ringing (value 1) to idle, which is a missed call.
	 */
	private static int laststate = 0;
	/**
	 * Latest charge percentage, kept so a newly built lock overlay can show it before the next
	 * battery broadcast arrives.
	 */
	private double batteryPct = 0;

	final String SYSTEM_REASON = "reason";
	final String SYSTEM_HOME_KEY = "homekey";
	final String SYSTEM_HOME_KEY_LONG = "recentapps";

	private TextView datetext;
	private TextView weektext;
	private TextView digitalClock;
	private TextView batterytext;
	private TextView txttext;

	/* 创建来电浮层窗口 */
	private static WindowManager wmscreen = null;
	private static android.view.WindowManager.LayoutParams wmParams = null;
	private static View myFV = null;

	/* 创建电话浮层 */
	private static android.view.WindowManager.LayoutParams wmParamsphone = null;
	private static View myFVphone = null;

	/* 创建解锁后的屏幕 */
	private static android.view.WindowManager.LayoutParams wmParamslock = null;
	private static View myFVlock = null;

	private static WindowManager wmscreentop = null;
	private static android.view.WindowManager.LayoutParams wmParamstop = null;
	private static View topfv = null;

	/**
	 * Hour of the last chime check; -1 until the first check, which only records the hour without
	 * playing anything.
	 */
	private static int baoshihour = -1;

	/**
	 * True while ringing or off-hook; it stops the lock overlay and the blank activity from
	 * opening during a call.
	 */
	private static boolean teling = false;

	/**
	 * screenoff tracks the display; screenofftimer is a one-shot flag so the first time tick after
	 * the screen goes off opens the blank activity only once.
	 */
	private static boolean screenoff = false;
	private static boolean screenofftimer = false;

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0, which holds week7.
	 */
	private static String[] weeklist;

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getAction();

		// Screen off: unless the lock-screen setting is "0" or a call is active, build the
		// swipe-to-dismiss lock overlay so it is already showing when the screen comes back on.
		if (type.equals(Intent.ACTION_SCREEN_OFF)) {

			screenoff = true;

			screenofftimer = true;

			if (!setup.getsetupinfo(setup.lockscreen).equals("0")) {
				if(!teling){
					lockscreenform(1);
				}				
			}
			// The small top-right overlay is added on every screen-off, but creattoplayout returns
			// at once if it already exists.
			creattoplayout();			
		} else if (type.equals(Intent.ACTION_SCREEN_ON)) {

			 screenoff = false;
			 screenofftimer=false;

			// Redraws the clock and starts the 8-second refresh loop, which stops by itself once
			// the lock overlay is gone.
			refershtimedisplay(true);		
		} else if (type.equals("TIMER_ACTION_REPEATING")) {
			timerbeep();
			// Exact alarms fire once, so on KITKAT and later the hourly chime alarm is cancelled
			// and set again for the next full hour each time it fires.
			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
				// 由API判断当前版本
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				// Built from the received intent so the cancel and the new alarm both use the same
				// action and request code 0.
				PendingIntent pi = PendingIntent.getBroadcast(context, 0,
						intent, 0);
				am.cancel(pi);

				// For example, firing at 10:00:02 gives a target of about 11:00:00.
				long times = getIntegralTime();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
							times, pi); // 设置在单次闹钟
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					am.setExact(AlarmManager.RTC_WAKEUP, times, pi); // 设置在单次闹钟
				}
			}
		} else if (type.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// 开机
			Intent intent_boot = new Intent(context, MainActivity.class);
			// NEW_TASK is required because the activity is started from a receiver context rather
			// than from an activity.
			intent_boot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent_boot);

		} else if (type.equals(Intent.ACTION_BATTERY_CHANGED)) {
			// BATTERYing becomes 0 on discharge or unknown status, 1 while charging and 2 when
			// full; batterstate picks its text from this value.
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			BATTERYing = 0;
			if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				BATTERYing = 1;
			}
			if (status == BatteryManager.BATTERY_STATUS_FULL) {
				BATTERYing = 2;
			}

			try {
				// A missing extra gives -1; with scale -1 the division gives a negative value, and
				// scale 0 throws, which the empty catch swallows.
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				// This is the floored percentage: level 45 of scale 100 gives 45.
				batteryPct = rawlevel * 100 / scale;

				// The battery text lives on the lock overlay, so it is updated only while that
				// view exists.
				if (myFVlock != null) {
					batterstate(BATTERYing, batteryPct);
				}
			} catch (Exception ex) {
			}

		} else if (type.equals(Intent.ACTION_TIME_TICK)) {

			// The first tick after the screen turns off opens the blank activity, unless a call is
			// active; clearing screenofftimer stops later ticks from doing it again.
			if (screenoff) {
				if (screenofftimer) {
					if (!teling) {
						settopform();
						screenofftimer = false;
					}
				}
			}
			// Each minute tick also runs the chime check, so an hour change is caught even if the
			// hourly alarm is missed.
			timerbeep();
			locationService.timeout(context);
		}

		// Not in the else-if chain above, so it is checked after the other actions; the reason
		// extra tells a Home press apart from a long press or recents.
		if (type.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			reason = intent.getStringExtra(SYSTEM_REASON);
			if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
				// home key
				if (!teling && setup.getsetupinfo(setup._launcher).equals("2")) {
					// Type 2 is the lock overlay without swipe dismissal that removes itself after
					// 5 seconds; the clock is refreshed only when the view was actually added.
					if (lockscreenform(2)) {
						refershtimedisplay(true);
					}
				}
				// Opens the blank activity 1 second after Home is pressed, even when the overlay
				// branch above was skipped.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						settopform();
					}
				}, 1000);
			} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
				// 长按 Home 键 或者 activity 切换键
			}

		}
	}

	private String reason;

	/**
	 * Returns true only when the view was inflated and added to the window manager; an existing
	 * overlay, a missing overlay permission on M and later, or any exception gives false.
	 */
	private boolean lockscreenform(int type) {
		boolean creat = false;
		// 按钮已经存在
		if (myFVlock != null) {
			return false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(basecontext)) {
				return false;
			}
		}

		try {			
			
			if (myFVlock == null) {
				myFVlock = View.inflate(basecontext, R.layout.activity_lockscreen, null);

				RelativeLayout lockscreenmainlayout = (RelativeLayout) myFVlock.findViewById(R.id.mainlayout);				
				// Only type 1 (screen-off) can be dismissed by a swipe; type 2 relies on its
				// 5-second timer instead.
				if (type != 2) {
					lockscreenmainlayout.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// 检测拖动动作
							// 手指放在屏幕上
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								// 记录Y坐标
								downY = event.getY();
								break;
							//松开手指
							case MotionEvent.ACTION_UP:
								// A vertical move of more than 100 px between press and release
								// dismisses the overlay; a shorter move resets the fading.
								if (Math.abs(downY - event.getY()) > 100.0f) {
									if (myFVlock != null) {
										lockbmrecycle();
									}
								}else{
									// 恢复透明度
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										v.setAlpha(1);
									}
								}
								break;
							//移动手指
							case MotionEvent.ACTION_MOVE:

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									//设置透明度
									float alpha = 1;
									// Alpha falls with drag distance: with a screen height of 1920
									// the step is 64, so a 320 px drag gives 5 and alpha
									// (100-5)/100 = 0.95; the cap of 80 keeps alpha at least 0.2.
									if(Math.abs(downY - event.getY())>10.0f){
										alpha=  Math.abs(downY - event.getY())/(globalClass.screenheight / 30);
										if(alpha>80){
											alpha=80;
										}										
										alpha= (100-alpha)/100;
									}
									v.setAlpha(alpha);
								}
								break;
							}
							
							return true;
						}
					});
				}

				try {
					// A saved image from earlier runs is used first; otherwise the system
					// wallpaper is cropped and then saved under the same name for next time.
					File file = new File(StaticValue.getphotodir()+ "/screenimgae.jpg");
					if (file.isFile() && file.exists()) {
						Drawable bm = Drawable.createFromPath(StaticValue.getphotodir()+ "/screenimgae.jpg");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							lockscreenmainlayout.setBackground(bm);
						} else {
							lockscreenmainlayout.setBackgroundDrawable(bm);
						}
					} else {
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(basecontext);
						Bitmap bm = ((BitmapDrawable) wallpaperManager.getDrawable()).getBitmap();
					
							if(bm!=null){
								// Cropped only when the wallpaper is larger in both directions: a
								// 2160x2000 image on a 1080x1920 screen gives pwidth 540, so a
								// horizontally centred 1080x1920 area is taken from the top.
								if (bm.getWidth() > globalClass.screenwidth
										&& bm.getHeight() > globalClass.screenheight) {
									int pwidth = (bm.getWidth() - globalClass.screenwidth) / 2;
									bm = Bitmap.createBitmap(bm, pwidth, 0,globalClass.screenwidth, globalClass.screenheight);
								}
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									lockscreenmainlayout.setBackground(new BitmapDrawable(basecontext.getResources(), bm));
							
								} else {
									lockscreenmainlayout.setBackgroundDrawable(new BitmapDrawable(basecontext.getResources(), bm));
									
								}
								
								// Saving the cropped bitmap means later overlays load it from the
								// file and skip the WallpaperManager step.
								globalClass.saveimage(bm, StaticValue.getphotodir(),"screenimgae.jpg");
							}
					}
				} catch (NullPointerException ex) {
				} catch (Exception ex) {
				}

				digitalClock = (TextView) myFVlock.findViewById(R.id.digitalClock1);
				datetext = (TextView) myFVlock.findViewById(R.id.datetext1);
				weektext = (TextView) myFVlock.findViewById(R.id.weektext);
				batterytext = (TextView) myFVlock.findViewById(R.id.batterytext);
				txttext = (TextView) myFVlock.findViewById(R.id.textView1);

				// The new view's date lines are empty, so the saved day is reset to make the next
				// refresh fill them in.
				intday = -1;
				batterstate(BATTERYing, batteryPct);

				switch (type) {
				case 1:
					txttext.setText(basecontext.getString(R.string.unlockscreentxt));
					break;
				// Type 2 removes itself 5 seconds after it is built.
				case 2:
					txttext.setText(basecontext.getString(R.string.unlockscreentxt1));
					// 启动计时器
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							lockbmrecycle();
						}
					}, 5000);
					break;
				}
			}

			//理论上到代码,WindowManager不应该为空,进行验证
			if (wmscreen == null) {
				// Shared with the caller and missed-call overlays; whichever method runs first
				// creates it.
				wmscreen = (WindowManager) basecontext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			}

			// 设置LayoutParams(全局变量）相关参数
			if (wmParamslock == null) {
				// Cleared by lockbmrecycle, so a fresh set of params is built each time the lock
				// overlay is shown.
				wmParamslock = new WindowManager.LayoutParams();
				wmParamslock.format = PixelFormat.RGBA_8888; // 创建Surface的像素信息。

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					wmParamslock.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
				} else {
					wmParamslock.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
				}

				/*
				 * WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED:
				 * 表示窗口的内容在手机刚开始锁屏的时候就开始显示出来
				 * WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				 * :窗口的显示会移除锁定屏幕。
				 * FLAG_SHOW_WHEN_LOCKED | FLAG_DISMISS_KEYGUARD:
				 * 窗口可以在锁屏幕之上显示。
				 */

				wmParamslock.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_FULLSCREEN;
			}

			// If addView throws, creat stays false, but myFVlock stays set, so later calls return
			// early at the existing-view check.
			wmscreen.addView(myFVlock, wmParamslock);
			creat=true;
		} catch (Exception ex) {
		}
		return creat;
	}

	/**
	 * With runfor true it calls itself again every 8 seconds through mHandler1; once myFVlock is
	 * null the pending callback is removed, which ends the loop.
	 */
	private void refershtimedisplay(boolean runfor) {
		if (myFVlock == null) {
			mHandler1.removeCallbacks(refershtimeTimer);
		} else {

			try {
				digitalClock.setText(String.format( "%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) 
						+ ":" + String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE)));

				// The lunar and date lines change only once a day, so they are rebuilt only when
				// the day of month differs from intday.
				if (intday != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
					intday = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
					
					Lunar lunar = new Lunar(Calendar.getInstance());
					weektext.setText(lunar.cyclical() + basecontext.getString(R.string.year) + " " + lunar.toString());
											
					// MONTH is zero-based, hence +1; for example 5 March, a Monday, shows 3 plus
					// the month word, 5 plus the day word, then weeklist[1].
					datetext.setText((Calendar.getInstance().get(Calendar.MONTH)+1) + basecontext.getString(R.string.month) 								
								+Calendar.getInstance().get(Calendar.DAY_OF_MONTH)+ basecontext.getString(R.string.day)
								+ "  "
								+weeklist[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1]);				
				}		

				if (runfor) {
					mHandler1.postDelayed(refershtimeTimer, 8000);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Tied to this instance, so the refresh loop runs on the Handler of whichever instance started
	 * it.
	 */
	private final Handler mHandler1 = new Handler();
	private Runnable refershtimeTimer = new Runnable() {
		@Override
		public void run() {
			refershtimedisplay(true);
		}
	};

	/** 释放解锁图片背景 */
	private void lockbmrecycle() {
		// Also called from the swipe handler, the 5-second timer, ringing and the missed-call
		// click; every path checks myFVlock first, so a second call does nothing.
		try {
			if (myFVlock != null) {
				//不释放背景图片,内存占用会增大
				RelativeLayout bmview = (RelativeLayout) myFVlock.findViewById(R.id.mainlayout);
				Drawable bm = bmview.getBackground();
				// Detaches the drawable from the view so it is not held by the layout once the
				// bitmap is recycled.
				if (bm != null) bm.setCallback(null);
							
				// 没有壁纸时背景是布局里的颜色，不是图片
				if (bm instanceof BitmapDrawable && !((BitmapDrawable)bm).getBitmap().isRecycled()) {
					((BitmapDrawable)bm).getBitmap().recycle();
				}
				bmview.removeAllViews();
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
					bmview.setBackground(null);
				}else{
					bmview.setBackgroundDrawable(null);
				}				
				
				// Removing the view and clearing both fields lets lockscreenform build a new
				// overlay, and refershtimedisplay treats the null as the signal to stop its loop.
				wmscreen.removeView(myFVlock);
				myFVlock = null;
				wmParamslock = null;
			}
			System.gc();
		} catch (Exception ex) {
		}
	}

	/**
	 * Value uses the BATTERYing codes; the percentage is cut to an int, so 45.0 shows as 45%.
	 */
	private void batterstate(int value, double batteryPct) {
		try {
			if (value == 1) {
				batterytext.setText("正在充电  " + String.valueOf((int) batteryPct) + "%");
			} else if (value == 2) {
				batterytext.setText("已充满电");
			} else {
				batterytext.setText("电量" + String.valueOf((int) batteryPct) + "%");
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Shared by the lock overlay's swipe handler and the caller card's drag handler, holding the Y
	 * of the last press.
	 */
	private float downY;

	/**
	 * Marks the screen-off state in StaticValue before starting the activity.
	 */
	private void settopform() {
		try {
			// 开启空窗口
			StaticValue.setscreenoff(true);
			Intent intentin = new Intent(basecontext, TopnullActivity.class);
			intentin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			basecontext.startActivity(intentin);// 如果是服务里调用，必须加这句

		} catch (Exception ex) {
		}
	}

	/**
	 * Call-state callback registered in ListenCall; it drives the caller card, the missed-call
	 * notice and the teling and laststate fields.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			// Ringing: the lock overlay is removed and the caller card is built after a delay.
			case TelephonyManager.CALL_STATE_RINGING:
				teling = true;

				// Saved here so the IDLE branch can subtract it to get the ring time.
				lingstart = System.currentTimeMillis();
				// 响铃的声音播放
				timerbeepone();

				if (myFVlock != null) {
					lockbmrecycle();
				}

				// The caller card appears 2 seconds after ringing starts; an empty number gets one
				// more check 3 seconds later, and nothing is shown if it is still empty.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (incomingNumber.length() > 0) {
							callnumber = incomingNumber;
							cometeldo(callnumber);
						} else {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (incomingNumber.length() > 0) {
										callnumber = incomingNumber;
										cometeldo(callnumber);
									}
								}
							}, 3000);
						}
					}
				}, 2000);

				break;
			// Idle: the caller card is always removed, and a missed-call notice is built only when
			// the previous state was ringing.
			case TelephonyManager.CALL_STATE_IDLE:
				teling = false;
				// 空闲
				if (myFVphone != null) {
					wmscreen.removeView(myFVphone);
					myFVphone = null;
				}

				// Blacklisted numbers are skipped, and READ_CALL_LOG must be granted on M and
				// later.
				if (laststate == 1) {
					// 未接提示
					if (callnumber != null && callnumber.length() != 0) {
						if (globalClass.inblacklist(callnumber)) {
							//未接的黑名单
						}else{
							int granted = PackageManager.PERMISSION_GRANTED;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								String[] permission = { Manifest.permission.READ_CALL_LOG };
								granted = checkAndRequestPermission(permission) ? PackageManager.PERMISSION_GRANTED: PackageManager.PERMISSION_DENIED;
							}
							if (granted == PackageManager.PERMISSION_GRANTED) {
								// For example, ringing for 12,400 ms later shows 12 seconds,
								// because the division by 1000 drops the remainder.
								lingstart = System.currentTimeMillis()- lingstart;
								try{
								// 得到contentresolver对象  
								ContentResolver cr = basecontext.getContentResolver();									  
								//获取通话记录
								String[] project = new String[] { CallLog.Calls.CACHED_NAME};
								// Matches missed calls from this number, newest first and limited
								// to one row; CACHED_NAME is the column named "name" read below.
								String selection = CallLog.Calls.NUMBER + " =? and type=? and new!=?";
								String[] selectionArgs = new String[] {
										String.valueOf(callnumber),
										String.valueOf(CallLog.Calls.MISSED_TYPE),
										"is_read" };
								
								Cursor callc = cr.query(CallLog.Calls.CONTENT_URI,  
										  project, selection, selectionArgs,"date DESC limit 0,1");
								if(callc!=null){
	                                  if (callc.moveToFirst()) { 
	                                	  // With no cached contact name, the raw number is shown
	                                	  // instead.
	                                	  String name = callc.getString(callc.getColumnIndex("name"));
											if (name == null || name.length() <= 0) {
												name = callnumber;
											}  
											granted = PackageManager.PERMISSION_GRANTED;
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
												String[] permission = { Manifest.permission.WRITE_CALL_LOG };
												granted = checkAndRequestPermission(permission) ? PackageManager.PERMISSION_GRANTED: PackageManager.PERMISSION_DENIED;
											}
											// When WRITE_CALL_LOG is allowed, every missed call
											// (type 3) is set to new = 0, not just this number's.
											if (granted == PackageManager.PERMISSION_GRANTED) {
												// 将所有未读的未接来电标记为已读
													String wis="";
													wis+="type=3 ";
													wis+="AND new!=is_read";

													ContentValues values = new ContentValues(1);
													values.put("new", 0);
													cr.update( CallLog.Calls.CONTENT_URI,
															values, wis.toString(),null);
											}
								
											// The first missed call shows its name and ring time;
											// from the second on, only the running count is shown,
											// until a tap on the notice resets it to 0.
											StaticValue.setuweijiephone(StaticValue.getweijiephone() + 1);

											if (StaticValue.getweijiephone() == 1) {
												name = basecontext.getString(R.string.weijie) + " " + name;
												name += "  (" + basecontext.getString(R.string.ling) + (lingstart / 1000) + "秒)";
											} else {
												name = StaticValue.getweijiephone()+ basecontext.getString(R.string.weijiecount);
											}

											SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault());
											String datestr = formatter.format(new Date(System.currentTimeMillis()));

											createFloatView(globalClass.dateformatShow(datestr), name);		
	                                      }  
	                                callc.close(); 
								}
								}catch(Exception ex){}
							}
						}
					}
				}

				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				teling = true;
				break;
			}

			laststate = state;
		}
	};

	/**
	 * Sets the context used everywhere else and starts listening to call state; weeklist is built
	 * here because refershtimedisplay indexes it.
	 */
	public void ListenCall(Context context) {
		// 获取电话服务
		basecontext = context;
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// 开始监听，第一个参数为监听电话的回调对象，第二个参数:开始监听的状态。
		telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Ordered to match Calendar.DAY_OF_WEEK, which counts Sunday as 1, so week7 sits first.
		weeklist=new String []{
				basecontext.getString(R.string.week7),
				basecontext.getString(R.string.week1),
				basecontext.getString(R.string.week2),
				basecontext.getString(R.string.week3),
				basecontext.getString(R.string.week4),
				basecontext.getString(R.string.week5),
				basecontext.getString(R.string.week6),
		};
	}

	/** 来电找资料 */
	private void cometeldo(String comenumber) {
		// Numbers in the emergency list never get a caller card; any exception while building the
		// card is swallowed.
		if (!Arrays.asList(StaticValue.getemergencyphone()).contains(comenumber)) {
			try {
				phonecallform(comenumber);
			} catch (Exception ex) {
			}
		}
	}

	/** 电话窗口 */
	private void phonecallform(String phoneNumber) {

		// setvalue picks the card style: "3" for blacklisted numbers, "4" when searchphone does
		// not return 1, and "2" otherwise, unless the answerCall setting is "0", which shows no
		// card.
		long photoid = 0;
		long contactid = 0;

		String Name = "";

		String teltxt = "";
		String setvalue;

		if (globalClass.inblacklist(phoneNumber)) {
			setvalue = "3";
			teltxt = "黑名单";
		} else {

			int state = globalClass.searchphone(phoneNumber, true);

			if (state != 1) {
				setvalue = "4";
				teltxt = "谨慎接听";
			} else {
				setvalue = setup.getsetupinfo(setup.answerCall);
				if (setvalue.equals("0")) {
					return;
				}
				setvalue = "2";
			}
		}

		int granted = PackageManager.PERMISSION_GRANTED;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Without overlay permission on M and later, no card is shown; READ_CONTACTS only
			// controls whether the contact name and photo are looked up.
			if (!Settings.canDrawOverlays(basecontext)) {
				return;
			}
			String[] permission = { Manifest.permission.READ_CONTACTS };
			granted = checkAndRequestPermission(permission) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}

		if (granted == PackageManager.PERMISSION_GRANTED) {
			// 检查通讯录是否有指定的电话号码，有的话挑出人名和photoid
			Cursor phones = null;
			String[] resultCols = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.PHOTO_ID, 
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
			
			String[] recshuzu = globalClass.phoneNumberformat(phoneNumber);		
			String conditionCols = "";
			
			// One OR clause per number variant from phoneNumberformat, each comparing data1 with
			// its spaces removed; two variants give two clauses and two arguments.
			for (int i = 0; i < recshuzu.length; i++) {
				if (!conditionCols.isEmpty()) {
					conditionCols += " or ";
				}
				conditionCols += " REPLACE(data1,' ','') =?";
			}

			phones = basecontext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, resultCols, conditionCols, recshuzu, null);

			if (phones != null) {
				// Reads only the first matching contact; the loop always breaks after one pass.
				while (phones.moveToFirst()) {
					photoid = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
					Name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					contactid = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					break;
				}
				phones.close();
			}
		}
		try {
			// A card left over from an earlier call is removed first, so no more than one card is
			// shown at a time.
			if (myFVphone != null) {
				wmscreen.removeView(myFVphone);
				myFVphone = null;
			}

			if (setvalue.equals("2") || setvalue.equals("3") || setvalue.equals("4")) {
				myFVphone = View.inflate(basecontext, R.layout.activity_answercallview, null);

				TextView warntext = (TextView) myFVphone.findViewById(R.id.textView1);
				warntext.setText(teltxt);

				RelativeLayout mainlayout = (RelativeLayout) myFVphone.findViewById(R.id.mainlayout);
				// Dragging moves the card up or down by the finger's vertical distance from where
				// it was pressed.
				mainlayout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// 检测拖动动作
						// 手指放在屏幕上
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// 记录Y坐标
							downY = event.getY();
							break;
						case MotionEvent.ACTION_MOVE:
							float endY = event.getY() - downY;
							v.offsetTopAndBottom((int) endY);
							break;
						}
						return true;
					}
				});

				// Red background for blacklisted callers and orange for callers who need care; in
				// both cases the warning line is made visible.
				if (setvalue.equals("3")) {
					mainlayout.setBackgroundResource(R.color.darkred);
					warntext.setVisibility(View.VISIBLE);
				} else if (setvalue.equals("4")) {
					mainlayout.setBackgroundResource(R.color.Orange);
					warntext.setVisibility(View.VISIBLE);
				}
			}

			ImageView photo = (ImageView) myFVphone.findViewById(R.id.photo);
			TextView nametext = (TextView) myFVphone.findViewById(R.id.name);
			TextView phonetext = (TextView) myFVphone.findViewById(R.id.phone);

			// A number with no matching contact is shown with a fixed label in place of a name.
			if (Name.equals("")) {
				Name = "陌生电话";
			}

			nametext.setText(Name);
			phonetext.setText(phoneNumber);

			// The photo is loaded only when the contact has a photo id, using the contact id to
			// build the photo URI.
			if (photoid > 0) {
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactid);
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(basecontext.getContentResolver(), uri);
				photo.setImageBitmap(BitmapFactory.decodeStream(input));
			}

			ImageButton closebtn = (ImageButton) myFVphone.findViewById(R.id.closebtn);
			closebtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (myFVphone != null) {
						wmscreen.removeView(myFVphone);
						myFVphone = null;
					}
				}
			});

			// 获得WindowManager对象
			if (wmscreen == null) {
				wmscreen = (WindowManager) basecontext.getSystemService(Context.WINDOW_SERVICE);
			}

			// Built once and reused for every later card.
			if (wmParamsphone == null) {
				wmParamsphone = new WindowManager.LayoutParams();

				wmParamsphone.height = LayoutParams.WRAP_CONTENT; // 设置悬浮窗口长宽数据

				wmParamsphone.format = PixelFormat.RGBA_8888; // 创建Surface的像素信息。

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					wmParamsphone.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
				} else {
					wmParamsphone.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
				}

				/*
				 * WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				 * :表示窗口的内容在手机刚开始锁屏的时候就开始显示出来。
				 * FLAG_NOT_TOUCH_MODAL: 窗口以外的触摸事件交给后面的窗口。
				 * FLAG_NOT_FOCUSABLE: 窗口不获取焦点。
				 */
				wmParamsphone.flags = LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_NOT_TOUCH_MODAL
						| LayoutParams.FLAG_NOT_FOCUSABLE;
			}

			wmscreen.addView(myFVphone, wmParamsphone);
		} catch (Exception ex) {
		}

	}

	//未接来电
	private void createFloatView(String datetime,String phone ) {
		// Without overlay permission on M and later, nothing is shown and the missed-call count
		// already raised is kept.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(basecontext)) {
				return;
			}
		}
	
			try {
				// When the notice already exists, only its texts are replaced, so there is never
				// more than one notice window.
				if (myFV == null) {

					myFV = View.inflate(basecontext,R.layout.activity_infoform, null);

					TextView titletext = (TextView) myFV.findViewById(R.id.title);
					TextView messagetext = (TextView) myFV.findViewById(R.id.messagetxt);

					titletext.setText(datetime);
					messagetext.setText(phone);

					
					messagetext.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// Tapping the message opens Mainphone with notification set to "1",
							// resets the missed count, and removes both this notice and any lock
							// overlay.
							Bundle bundle = new Bundle();
							bundle.putString("notification", "1");
							Intent intent=new Intent(basecontext,Mainphone.class);
							intent.putExtras(bundle);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);							
							basecontext.startActivity(intent);
							StaticValue.setuweijiephone(0);
							if (myFV != null) {
								wmscreen.removeView(myFV);
								myFV = null;
								}
							
							if(myFVlock!=null){
							lockbmrecycle();
							}
						}

					});

					
					ImageButton clearbtn = (ImageButton) myFV.findViewById(R.id.clearbtn);
					// Clear only resets the count and removes the notice, without opening
					// anything.
					clearbtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							StaticValue.setuweijiephone(0);
							if (myFV != null) {
								wmscreen.removeView(myFV);
								myFV = null;
							}
						}
					});

					if (wmscreen == null) {
						wmscreen = (WindowManager) basecontext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
					}

					// Placed at the top left, 5 px down from the top edge; built once and reused.
					if (wmParams == null) {
						wmParams = new WindowManager.LayoutParams();
						// 设置window type
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
						} else {
							wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;	
						}
						
						
						// 设置图片格式，效果为背景透明
						wmParams.format = PixelFormat.RGBA_8888; 

						// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
						wmParams.flags = LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;

						// 调整悬浮窗口
						wmParams.gravity = Gravity.LEFT | Gravity.TOP;
						// 以屏幕左上角为原点，设置y初始值
						wmParams.y = 5;

					wmParams.height = LayoutParams.WRAP_CONTENT;
					}
					// 显示myFloatView图像
					wmscreen.addView(myFV, wmParams);
				} else {

					TextView titletext = (TextView) myFV.findViewById(R.id.title);
					TextView messagetext = (TextView) myFV.findViewById(R.id.messagetxt);

					titletext.setText(datetime);
					messagetext.setText(phone);

				}

			} catch (Exception ex) {
			}
	}

	// 第一次响铃的音乐
	private void timerbeepone() {
		// A single ding played when ringing starts.
		int[] playlist = new int[] { R.raw.ding };
		RecordManager.Playsound(basecontext, playlist, 0);
	}

	// 整点报时
	public void timerbeep() {

		// The first call only records the current hour; later calls chime once the hour differs
		// from the stored one, such as at the first tick after 14:00.
		if (baoshihour == -1) {
			baoshihour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		} else {
			if (baoshihour != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
				// 报时开关
				String baoshienable = setup.getsetupinfo(setup.baoshi);
				if (!baoshienable.equals("0")) {
					try {
						// Stored only when chimes are enabled, so while they are off the hour
						// change is seen again at every call.
						baoshihour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) % 24;
						// 每个小时对应
						String baoshi = setup.getsetupinfo(setup.baoshihour);

						if (baoshi.isEmpty()) {
							baoshi = StaticValue.getbaoshidefault();
						}

						// The setting holds one character per hour, 0 to 23; a "1" at the current
						// hour's index turns the chime on, so at 9 the tenth character is read.
						if (baoshi.substring(baoshihour, baoshihour + 1).equals("1")) {
							String minuteStr = String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE) % 60);

							int[] result = getsoundid(String.valueOf(baoshihour));
							int[] resultm = null;

							// The fixed 3 covers ding, nowtime and dian; minutes add their digits
							// plus one for the minute word. At 14:05 that is 3+2 for {10,4}, then
							// +2+1 for {0,5}, giving 8 sounds.
							int arrycount = 3 + result.length;

							if (!minuteStr.equals("00")) {
								resultm = getsoundid(String.valueOf(minuteStr));
								arrycount += resultm.length + 1;
							}

							int[] playlist = new int[arrycount];
							int index = 0;
							playlist[index] = R.raw.ding;
							index++;

							playlist[index] = R.raw.nowtime;
							index++;

							// A single-digit hour of 2 plays its own clip instead of the clip
							// RecordManager maps to 2.
							if (result.length == 1 && result[0] == 2) {
								playlist[index] = R.raw.two;
								index++;
							} else {
								for (int i = 0; i < result.length; i++) {
									playlist[index] = RecordManager.getsoundid(result[i]);
									index++;
								}
							}

							playlist[index] = R.raw.dian;
							index++;

							if (!minuteStr.equals("00")) {
								for (int i = 0; i < resultm.length; i++) {
									playlist[index] = RecordManager.getsoundid(resultm[i]);
									index++;
								}
								playlist[index] = R.raw.minute;
								index++;
							}
							RecordManager.Playsound(basecontext, playlist, 0);
						}
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	/**
	 * Splits a number into spoken parts, with 10 standing for the tens word: "7" gives {7}, "07"
	 * gives {0,7}, "15" gives {10,5}, "20" gives {2,10} and "23" gives {2,10,3}.
	 */
	private int[] getsoundid(String value) {
		int[] result;
		int timenumber = Integer.valueOf(value);
		// A leading zero is kept as its own part only when the string has two characters, which is
		// the case for minutes formatted with %02d.
		if (timenumber < 10) {
			if (value.length() > 1) {
				result = new int[] { 0, timenumber };
			} else {
				result = new int[] { timenumber };
			}
		} else {
			if (timenumber == 10) {
				result = new int[] { timenumber };
			} else {
				int recindex = 0;
				// 11 to 19 start with the tens word alone; 20 and above start with the tens digit
				// and then the tens word.
				if ((timenumber / 10) < 2) {
					if ((timenumber % 10) == 0) {
						result = new int[1];
						recindex = 0;
					} else {
						result = new int[2];
						recindex = 1;
					}
					result[0] = 10;
				} else {
					if ((timenumber % 10) == 0) {
						result = new int[2];
						recindex = 0;
					} else {
						result = new int[3];
						recindex = 2;
					}
					result[0] = (timenumber / 10);
					result[1] = 10;
				}
				// For 23, recindex is 2, so result becomes {2,10,3}; round tens keep the shorter
				// array with no ones part.
				if ((timenumber % 10) > 0) {
					result[recindex] = timenumber % 10;
				}
			}
		}
		return result;
	}

	// 检查权限
	private boolean checkAndRequestPermission(String permissionName[]) {
		// Only checks and never asks for a permission; it returns false at the first one not
		// granted, and an empty array gives true.
		for (String aPermissionName : permissionName) {
			if (basecontext.checkSelfPermission(aPermissionName) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	// 获取下一个整点时间的毫秒数
	public long getIntegralTime() {

		// Calendar时间类，取当前时间附近的整点时间
		int second_current = Calendar.getInstance().get(Calendar.SECOND);
		// Seconds already past in this hour are subtracted from 3600: at 10:47:30, second is 2850
		// and off is 750, so the result is 750,000 ms from now; the milliseconds of the current
		// second are not removed.
		int minutenew = Calendar.getInstance().get(Calendar.MINUTE);

		// 当前小时内已过的秒数
		int second = 60 * minutenew + second_current;

		// 距下一个整点的秒数
		int off = 3600 - second;

		// 算出当前时间再加上 off的时间就是整点的时间,在设置时间到alarmManage里面
		long integralTime = System.currentTimeMillis() + off * 1000;
		return integralTime;
	}

	private void creattoplayout() {

		// The top overlay is added only once; later screen-off events return here.
		if (topfv != null) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(basecontext)) {
				return;
			}
		}

		try {

			// Uses its own WindowManager reference and params, separate from the other overlays,
			// and places a wrap-content view at the top right.
			if (topfv == null) {
				topfv = View.inflate(basecontext, R.layout.activity_topnull, null);
			}

			if (wmscreentop == null) {
				wmscreentop = (WindowManager) basecontext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			}

			if (wmParamstop == null) {
				wmParamstop = new WindowManager.LayoutParams();
				// 设置window type

				//局部窗体提示
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					wmParamstop.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
				} else {
					wmParamstop.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
				}
				
				// 设置图片格式，效果为背景透明
				wmParamstop.format = PixelFormat.RGBA_8888;

				// 设置浮动窗口不可聚焦
				wmParamstop.flags = LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
				// 调整悬浮窗口
				wmParamstop.gravity = Gravity.RIGHT | Gravity.TOP;

				wmParamstop.height = LayoutParams.WRAP_CONTENT;
				wmParamstop.width = LayoutParams.WRAP_CONTENT;
			}
			wmscreentop.addView(topfv, wmParamstop);

		} catch (Exception ex) {
		}
	}

}
