package com.example.oldmanphone;

import android.content.Context;

//skeleton: filled by the location issue
public class locationService {
	public static int scanlocation(Context context) {
		return -1;
	}

	public static void getLocation(Context context, boolean background, MyInterface back) {
		back.locationback(-1, 0, 0, 0, "");
	}

	public static void timeout(Context context) {
	}

	//收到短信时由SmsReceiver调用，处理查询位置的请求
	public static void receivesms(Context context, String phonenumber, String body) {
	}

	public interface MyInterface {
		public void locationback(int result, double latitude, double longitude, float accuracy, String address);
	}
}
