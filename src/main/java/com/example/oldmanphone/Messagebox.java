/*
 * Dialog-style activity configured entirely from intent extras: title, message, button labels,
 * icon type, a result string and a result code. With an OK label present, OK returns resultvalue
 * under resultCode, or under globalClass.okbtn_result when the code is 0, and cancel returns
 * globalClass.cancelbtn_result. With an empty OK label the buttons are hidden and it acts as a
 * notice. It then closes on a touch, on back, or after 20 seconds.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Messagebox extends Activity implements View.OnTouchListener{
	
	private Handler handler = new Handler();
	
	/**
	 * Copied into the OK result intent under "resultvalue".
	 */
	private String resultvalue = "";
	
	private int resultCode = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagebox);
		
		TextView titletext = (TextView) findViewById(R.id.name);
		
		TextView messagetext = (TextView) findViewById(R.id.messagetxt);
		messagetext.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		Button okbtn = (Button)this.findViewById(R.id.okbtn);
		
		Button cancelbtn = (Button)this.findViewById(R.id.cancelbtn);
		
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		
		final ImageView icon = (ImageView) findViewById(R.id.qrimage);
		
		Bundle extras = getIntent().getExtras();
		 if(extras !=null)	
		 {
			 //提取数据
			 titletext.setText(extras.getString("title"));
			 
			 messagetext.setText(extras.getString("messagetxt"));			 
			 
			 // Appending "" turns a missing label into the text "null". The empty check below
			 // therefore hides the buttons only when the extra is an actual empty string.
			 okbtn.setText(extras.getString("okbtntxt") + "");
			 
			 cancelbtn.setText(extras.getString("cancelbtntxt") + "");			
			 // getInt yields 0 for a missing key, so an absent icon type shows the unknown icon.
			 // Any value other than 0, 1 or 2 removes the icon.
			 int icontype = extras.getInt("icontype");
			 
			 resultvalue = extras.getString("resultvalue");
			 
			 resultCode = extras.getInt("resultCode");
			 //如果没有合理指出icon类型，则隐藏默认的unknown图片，实现无图标显示
			 switch(icontype)
			 {
				 case 0:
					 icon.setImageResource(R.drawable.unknown);
					 break;
				 case 1:
					 icon.setImageResource(R.drawable.warning);
					 break;
				 case 2:
					icon.setImageResource(R.drawable.ok);
					break;
				default:
					icon.setVisibility(View.GONE);
					break;
			 }
			 
			 if(okbtn.getText().equals(""))
			 {
				RelativeLayout buttonlayout = (RelativeLayout) findViewById(R.id.buttonlayout);
				buttonlayout.setVisibility(View.GONE);
				mainLayout.setOnTouchListener(this);
				// The timer closes the notice after 20000 ms unless the activity is already
				// finishing from a touch or back.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (this != null && !Messagebox.this.isFinishing()) {
							finish();
							overridePendingTransition(-1, -1);
							handler.removeCallbacks(this);
						}
					}
				}, 20000);
			 }
			 else
			 {
				 okbtn.setOnClickListener(new View.OnClickListener()
				 {
					@Override
					public void onClick(View v) 
					{
						Intent i = new Intent();
						
						i.putExtra("resultvalue", resultvalue);
						
						// A code of 0, including a missing extra, means "use the default OK code".
						if(resultCode==0)
							setResult(globalClass.okbtn_result, i);
						else
							setResult(resultCode, i); 
						
						finish();		
						overridePendingTransition(-1,-1);
					}
				 });
				 
				 cancelbtn.setOnClickListener(new View.OnClickListener()
				 {
					@Override
					public void onClick(View v) 
					{
						Intent i = new Intent();		
						// Cancel carries no resultvalue, only the cancel code.
						setResult(globalClass.cancelbtn_result, i);   
						finish();		
						overridePendingTransition(-1,-1);
					}
				 });
			 }
		 }

	}
	
	 @Override  
     protected void onDestroy(){  
         super.onDestroy();  
     }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the initial press closes the box; move and up events are ignored.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition(-1, -1);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
		}
		return false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sets no result, so the caller gets the activity's default result.
			finish();
			overridePendingTransition(-1, -1);
			return  true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
