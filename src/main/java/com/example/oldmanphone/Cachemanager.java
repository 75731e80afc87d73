package com.example.oldmanphone;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

//缓存管理：统计、清除本程序的缓存目录（内部缓存和外部存储上的缓存）
public class Cachemanager {
	//cancel()置位，正在统计或清除的工作随即停止
	private static volatile boolean canceled = false;

	//[0]字节数，[1]易读的大小，如 2.50 MB
	public static String[] getTotalCacheSize(Context context) {
		canceled = false;
		long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
		return new String[]{String.valueOf(size), Formatter.formatFileSize(context, size)};
	}

	//只删目录里的内容，缓存目录本身保留
	public static void clearAllCache(Context context) {
		canceled = false;
		deleteDir(context.getCacheDir());
		deleteDir(context.getExternalCacheDir());
	}

	public static void cancel() {
		canceled = true;
	}

	private static long getFolderSize(File file) {
		if (file == null || canceled) return 0;
		File[] files = file.listFiles();
		if (files == null) return file.length();
		long size = 0;
		for (File f : files) size += getFolderSize(f);
		return size;
	}

	private static void deleteDir(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (canceled) return;
			deleteDir(f);
			f.delete();
		}
	}
}
