/*
 * Full-screen image that closes when the image is tapped or Back is pressed, passing -1 for both
 * transition animations.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

//提示      
public class TishiActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//主界面
		setContentView(R.layout.activity_tishi);
		
		//点击图片关闭
		ImageView tishiimage = (ImageView)findViewById(R.id.imageView1);
		tishiimage.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {				
				finish();
				//关闭动画
				overridePendingTransition(-1, -1);				
			}});
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				 ) {
			//关闭
			finish();
	        //关闭动画
	        overridePendingTransition(-1, -1);
	        
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
