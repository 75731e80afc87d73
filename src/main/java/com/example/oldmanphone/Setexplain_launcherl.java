/*
 * Shows one of three launcher setup help screens, picked by the int extra step. Steps 1, 2 and 3
 * each set their own text and image, while a missing bundle or any other value leaves the layout's
 * defaults. The button only closes the screen.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Setexplain_launcherl extends Activity {

	private TextView text1;
	private ImageView image;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_setexplain_launcherl);
		
		text1 = (TextView)this.findViewById(R.id.textView1);
		image = (ImageView)this.findViewById(R.id.imageView1);
		Button okbtn = (Button) findViewById(R.id.button1);
		okbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				finish();
			}
		});
		
		Bundle bundle = this.getIntent().getExtras();
		if( bundle != null ) 
		{
			int step= bundle.getInt("step");
			// getInt returns 0 when step is absent, which matches no case.
			switch(step)
			{
			case 1:
				text1.setText(R.string.cleardefault);
				image.setImageResource(R.drawable.launcherstep1);
				break;
			case 2:
				text1.setText(R.string.setupdefault);
				image.setImageResource(R.drawable.launcherstep2);
				break;
			case 3:
				text1.setText(R.string.setupotherdefault);
				image.setImageResource(R.drawable.launcherstep3);
				break;
			}
		}
	}

}
