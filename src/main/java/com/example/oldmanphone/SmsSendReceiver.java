package com.example.oldmanphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//短信发送结果：成功返回非0，失败返回0，连同号码交给登记的界面（Sos）
public class SmsSendReceiver extends BroadcastReceiver {
	private SmsInterface smsInterface;

	public void onreceiverback(SmsInterface back) {
		smsInterface = back;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (smsInterface != null)
			smsInterface.smssendback(getResultCode() == Activity.RESULT_OK ? 1 : 0, intent.getStringExtra("phonenumber"));
	}

	public interface SmsInterface {
		public void smssendback(int resultCode, String phonenumber);
	}
}
