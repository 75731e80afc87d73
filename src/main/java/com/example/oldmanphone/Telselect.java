/*
 * Settings screen with two on/off image buttons that flip setup slots 20 and 21 between "0" and
 * "1". Any stored value other than "0" counts as on, and init draws both buttons from the stored
 * values when the screen opens.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

//拨号      
public class Telselect extends Activity implements OnClickListener{

	   ImageButton onoffbtn1;
	   ImageButton onoffbtn2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//主界面
		setContentView(R.layout.activity_telselect);
		
		//返回
		ImageButton returnbtn = (ImageButton)findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Telselect.this.finish();
			}});

		TextView textview1 = (TextView)findViewById(R.id.textview1);
		// The title is the bohao string followed by the character 窗.
		textview1.setText(getString(R.string.bohao)+"窗");;
		
		//sw1		
        onoffbtn1 = (ImageButton)findViewById(R.id.onoffbtn1);
        onoffbtn2 = (ImageButton)findViewById(R.id.onoffbtn2);
        onoffbtn1.setOnClickListener(this);
        onoffbtn2.setOnClickListener(this);
    
        
        init();
	}
	
	private void init()
    {
    	// A slot that was never set to "0" shows as selected.
    	if(!setup.getsetupinfo(20).equals("0"))
    		onoffbtn1.setImageResource(R.drawable.select);
    	else
    		onoffbtn1.setImageResource(R.drawable.noselect);
    	if(!setup.getsetupinfo(21).equals("0"))
    		onoffbtn2.setImageResource(R.drawable.select);
    	else
    		onoffbtn2.setImageResource(R.drawable.noselect);
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//sw1
        case R.id.onoffbtn1:
        	// Each tap reads the stored value again and writes its opposite, updating the button
        	// image to match.
        	if(!setup.getsetupinfo(20).equals("0"))
        	{
        		setup.savesetupinfo("0",20);
        		onoffbtn1.setImageResource(R.drawable.noselect);
        		
        		
        	}
        	else
        	{        		
       			setup.savesetupinfo("1",20);
        		onoffbtn1.setImageResource(R.drawable.select);
        		
        	}
        	break;
        //sw2
        case R.id.onoffbtn2:
        	if(!setup.getsetupinfo(21).equals("0"))
        	{
       			setup.savesetupinfo("0",21);
        		onoffbtn2.setImageResource(R.drawable.noselect);
        		
        		
        	}
        	else
        	{        		
       			setup.savesetupinfo("1",21);
        		onoffbtn2.setImageResource(R.drawable.select);
        		
        	}
        	break;
        default:
        	break;
		}
		
	}
}
