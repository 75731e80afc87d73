package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

//用户使用协议：同意后保存设置31并返回2，不同意返回其它值，主程序随即退出
public class Agree extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_agree);

		Button agreebtn = (Button) findViewById(R.id.agreebtn);
		agreebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setup.savesetupinfo("1", 31);
				setResult(2);
				finish();
			}
		});

		Button disagreebtn = (Button) findViewById(R.id.disagreebtn);
		disagreebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
