package com.example.oldmanphone;

import android.content.Context;

//skeleton: filled by the settings issue
public class Cachemanager {
	public static String[] getTotalCacheSize(Context context) {
		return new String[]{"0", "0B"};
	}

	public static void clearAllCache(Context context) {
	}

	public static void cancel() {
	}
}
