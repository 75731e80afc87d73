package com.example.oldmanphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//skeleton: filled by the SMS issue
public class SmsSendReceiver extends BroadcastReceiver {
	private SmsInterface smsInterface;

	public void onreceiverback(SmsInterface back) {
		smsInterface = back;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	public interface SmsInterface {
		public void smssendback(int resultCode, String phonenumber);
	}
}
