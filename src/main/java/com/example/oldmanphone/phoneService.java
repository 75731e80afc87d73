/*
 * Runs as a foreground service that keeps a MyReceiver instance registered for screen, battery,
 * minute-tick and system-dialog broadcasts. onCreate registers that receiver, schedules an alarm
 * that broadcasts to MyReceiver, takes a partial wake lock below Android 6 and disables the
 * keyguard. onStartCommand posts the ongoing notification that keeps the service in the
 * foreground. onDestroy undoes each of these steps and then kills the process.
 */
package com.example.oldmanphone;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

/*
 *  来电监测服务。
 */


public class phoneService extends Service {
	MyReceiver Listen;
	PowerManager.WakeLock wakeLock; //用于保持CPU运行
	private KeyguardManager.KeyguardLock lock = null;
    private PendingIntent am_sender;
    private AlarmManager am;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Any exception here is swallowed, so the steps after the failing one do not run.
		try{		 
			Listen= new MyReceiver();	
			Listen.ListenCall(this);	
			
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.SCREEN_OFF");
			filter.addAction("android.intent.action.SCREEN_ON");
			filter.addAction("android.intent.action.BATTERY_CHANGED");
			// TIME_TICK arrives once a minute and reaches only receivers registered in code, as
			// this one is.
			filter.addAction("android.intent.action.TIME_TICK");
			filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
			registerReceiver(Listen, filter);
			setAlarmClock();
			
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) 
			   acquireWakeLock();
			
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			// Disables the keyguard for as long as the service lives; onDestroy re-enables it.
			lock = km.newKeyguardLock("");          
			lock.disableKeyguard();
			
	    }
		catch (Exception e)
		{			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bitmap largeIcon = BitmapFactory.decodeResource(
				 getResources(),R.drawable.ic_launcher); //通知栏上的大图标
		Intent notificationIntent = new Intent(this, TopnullActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); // 点击状态栏到intent这个页面
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.ic_launchersmall)//设置状态栏里面的图标
		.setLargeIcon(largeIcon)
       .setContentTitle(getString(R.string.app_name))
		.setContentText(getString(R.string.slogans))
		.setShowWhen(false).setContentIntent(contentIntent).setAutoCancel(false);
		Notification notification = mBuilder.build();
		// The ongoing and no-clear flags keep the user from swiping the notification away.
		notification.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;
		
		// The class hash code serves as the notification id, so repeated start commands replace
		// the same notification.
		startForeground(getClass().hashCode(), notification);
		
		 return super.onStartCommand(notificationIntent, flags, startId);
		
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();	
		if (lock!=null) lock.reenableKeyguard();
		stopForeground(true);//销毁的时候是移除通知
		unregisterReceiver(Listen); 
		if(wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
		}
		am.cancel(am_sender);
		 // Ends the app's process after the cleanup above.
		 android.os.Process.killProcess(android.os.Process.myPid());  	// 关闭整个进程	
	}

	private void acquireWakeLock()
	{
		// 获取电源管理器对象   
		if(wakeLock == null)
		{
			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);        
		        // A partial wake lock keeps the CPU running with the screen off; it is taken only
		        // below Android 6.
		        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "oldmanphone");  
		        if(wakeLock != null)
		        	wakeLock.acquire();   
		}
	}
	
	
	
    private void setAlarmClock()
    {
        //周期性闹钟
        Intent intent = new Intent(getBaseContext(), MyReceiver.class);
        intent.setAction("TIMER_ACTION_REPEATING");
        am_sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The first alarm fires 2 s from now. On Android 4.4 and later it is a single exact alarm
        // that does not repeat by itself; below that it repeats every 5 s.
        long times = System.currentTimeMillis() + 2000;      
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M )//6.0以上
        {
        	// The AllowWhileIdle variant can still fire while the device is in Doze.
        	am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,times,am_sender);
        }
        else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
        {
        	am.setExact(AlarmManager.RTC_WAKEUP,times ,am_sender);
        }
        else
            //从当前开始，每隔N时间执行一次定时器
        am.setRepeating(AlarmManager.RTC_WAKEUP, times, 5 * 1000,am_sender);
    }
}
