package com.example.oldmanphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//skeleton: filled by the SMS issue
public class SmsReceiver extends BroadcastReceiver {
	private static SmsInterface smsInterface;

	public static void newsmsback(SmsInterface back) {
		smsInterface = back;
	}

	public static void cancelnewsmsback() {
		smsInterface = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	public interface SmsInterface {
		public void receiversmsback();
	}
}
