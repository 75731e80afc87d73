/*
 * Shows a confirmation screen with the message from the "titext" extra and dials the "phoneNumber"
 * extra when OK is pressed. Cancel closes the screen, and OK closes it only when the call helper
 * reports success. Both buttons pass the same arguments to overridePendingTransition when they
 * close.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class callblacktishi extends Activity{
	private String phoneNumber,titext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_callblacktishi);
		Bundle bundle=getIntent().getExtras();
		// With no extras both fields stay null, so the message is blank and OK passes a null
		// number to the call helper.
		if(bundle!=null){
			phoneNumber=bundle.getString("phoneNumber");
			titext=bundle.getString("titext");
		}
		TextView messagetxt=(TextView) findViewById(R.id.messagetxt);
		messagetxt.setText(titext);
		ImageButton okbtn=(ImageButton) findViewById(R.id.okbtn);
		Button cancelbtn=(Button) findViewById(R.id.cancelbtn);
		okbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen stays open when globalClass.Callphonenow returns false, so the user
				// can retry or cancel.
				if(globalClass.Callphonenow(callblacktishi.this, phoneNumber)){
					callblacktishi.this.finish();
					callblacktishi.this.overridePendingTransition(-1, -1);
				}
			}
		});
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				callblacktishi.this.finish();
				callblacktishi.this.overridePendingTransition(-1, -1);
			}
		});		
		
	}
}
