package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;

//空窗口：透明，无界面，打开后立即关闭
public class TopnullActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
		overridePendingTransition(0, 0);
	}
}
