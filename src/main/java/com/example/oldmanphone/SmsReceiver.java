package com.example.oldmanphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsMessage;

//收到新短信：增加未读短信数，通知已登记的界面刷新，并交给定位服务检查是否为查询位置的短信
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
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null || messages.length == 0) return;
		StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages) {
			if (message != null) body.append(message.getMessageBody());
		}
		StaticValue.setsmsnums(StaticValue.getsmsnums() + 1);
		locationService.receivesms(context, messages[0].getOriginatingAddress(), body.toString());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (smsInterface != null) smsInterface.receiversmsback();
			}
		});
	}

	public interface SmsInterface {
		public void receiversmsback();
	}
}
