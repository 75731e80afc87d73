package com.example.oldmanphone;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.List;
import java.util.Locale;

/**
 * 定位服务：用系统的LocationManager取位置、Geocoder取地址，结果都在主线程回调。
 * 位置共享：允许的亲友发来查询位置的短信后，请求存在locationlist里，取到位置后用短信回复；
 * 每分钟的timeout给等待的请求计数（nums），等太久的回复失败。
 */
public class locationService {
	private static LocationListener waiting=null; //后台（回复短信）正在进行的定位，由timeout结束
	private static final String Table_locationlist="create table if not exists locationlist(ID integer primary key,phoneNumber text,nums integer,needlocation integer)";

	//0-定位已关闭，-1-本机不支持定位，1-可以定位
	public static int scanlocation(Context context) {
		LocationManager lm=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (lm==null || !lm.getAllProviders().contains(LocationManager.GPS_PROVIDER) && !lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
			return -1;
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			return 0;
		return 1;
	}

	//background为false：界面上的查询，60秒取不到位置回调0；为true：回复短信的查询，由timeout结束
	public static void getLocation(final Context context, boolean background, final MyInterface back) {
		final LocationManager lm=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (scanlocation(context)!=1) {
			back.locationback(-1, 0, 0, 0, "");
			return;
		}
		final Handler handler=new Handler(Looper.getMainLooper());
		final LocationListener listener=new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				lm.removeUpdates(this);
				handler.removeCallbacksAndMessages(null);
				if (waiting==this) waiting=null;
				back.locationback(1, location.getLatitude(), location.getLongitude(), location.getAccuracy(), getaddress(context, location));
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onProviderDisabled(String provider) {}
		};
		try {
			for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
				if (lm.isProviderEnabled(provider)) lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
		} catch (SecurityException e) { //没有定位权限
			lm.removeUpdates(listener);
			back.locationback(2, 0, 0, 0, "");
			return;
		}
		if (background) waiting=listener;
		else handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				lm.removeUpdates(listener);
				back.locationback(0, 0, 0, 0, "");
			}
		}, 60000);
	}

	private static String getaddress(Context context, Location location) {
		try {
			List<Address> list=new Geocoder(context, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			String address=list.get(0).getAddressLine(0);
			if (address!=null) return address;
		} catch (Exception e) { }
		return "";
	}

	//每分钟一次：等了3分钟还没有位置的请求回复失败；没有等待的请求了就停止定位
	public static void timeout(Context context) {
		DB database=new DB();
		database.db_cmd(Table_locationlist, "update locationlist set nums=nums+1 where needlocation=1");
		answer(context.getString(R.string.locationsmsfail), " and nums>=3");
		Cursor rs=database.db_select(Table_locationlist, "select ID from locationlist where needlocation=1");
		if (rs.getCount()==0 && waiting!=null) {
			((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(waiting);
			waiting=null;
		}
		rs.close();
		database.close();
	}

	//把位置（或失败）短信发给等待中的请求者，并删除这些请求
	private static void answer(String text, String where) {
		DB database=new DB();
		Cursor rs=database.db_select(Table_locationlist, "select phoneNumber from locationlist where needlocation=1"+where);
		SmsManager sm=SmsManager.getDefault();
		while (!rs.isAfterLast()) {
			if (text.length()>70) sm.sendMultipartTextMessage(rs.getString(0), null, sm.divideMessage(text), null, null);
			else sm.sendTextMessage(rs.getString(0), null, text, null, null);
			rs.moveToNext();
		}
		rs.close();
		database.db_cmd(Table_locationlist, "delete from locationlist where needlocation=1"+where);
		database.close();
	}

	//收到短信时由SmsReceiver调用，处理查询位置的请求
	public static void receivesms(final Context context, String phonenumber, String body) {
		if (!setup.getsetupinfo(setup.enabledloction).equals("1") || !body.trim().equals(context.getString(R.string.locationask))) return;
		String values[]=globalClass.phoneNumberformat(phonenumber);
		String Selection="";
		for (int i=0; i<values.length; i++) {
			if (!Selection.isEmpty()) Selection=Selection+" or ";
			Selection=Selection+" REPLACE(phoneNumber,' ','') =?";
		}
		DB database=new DB();
		Cursor rs=database.db_select("create table if not exists locationmenber(ID integer primary key,phoneNumber text)",
				"select ID from locationmenber where "+Selection, values);
		boolean menber=rs.getCount()>0;
		rs.close();
		if (!menber) { //不在位置共享名单中，不回复，记到信息里
			database.close();
			globalClass.addinformation("2", "", phonenumber);
			return;
		}
		database.db_cmd(Table_locationlist, "insert into locationlist (phoneNumber,nums,needlocation) select ?,0,1 where not exists (select ID from locationlist where needlocation=1 and phoneNumber=?)",
				new String[]{phonenumber, phonenumber});
		database.close();
		if (waiting==null) getLocation(context.getApplicationContext(), true, new MyInterface() {
			@Override
			public void locationback(int result, double latitude, double longitude, float accuracy, String address) {
				answer(result==1 ? context.getString(R.string.locationsms, address, latitude, longitude) : context.getString(R.string.locationsmsfail), "");
			}
		});
	}

	public interface MyInterface {
		public void locationback(int result, double latitude, double longitude, float accuracy, String address);
	}
}
