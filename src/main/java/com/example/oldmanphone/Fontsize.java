/*
 * Lets the user pick a font size with a seek bar that snaps to multiples of 10. Each snapped value
 * is saved to setup right away, and the sample text is redrawn. When the user leaves through the
 * return button or Back and the value differs from the one at start, the activity flags a
 * window-type change and sets its result. The caller-supplied "returnvalue" extra is used as the
 * result code.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class Fontsize extends Activity {
	private SeekBar seekbar;
	private TextView textview;
	/**
	 * oldvalue is the progress at start, used to detect a change on exit. returnvalue is the
	 * result code to report.
	 */
	private int oldvalue = 0,returnvalue = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fontsize);
 		
		ImageButton btnreturn = (ImageButton) findViewById(R.id.returnbtn);
		btnreturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitme();
			}
		});
		textview = (TextView) findViewById(R.id.textView1);
		
		seekbar = (SeekBar) findViewById(R.id.seekBar1);
		String tmpstr = setup.getsetupinfo(setup._fontsize);
		// An unset font size defaults to 20.
		if (tmpstr.equals("")) tmpstr = "20";
		int value = Integer.parseInt(tmpstr);
		if (value<0) value = 0;
		// A stored value is clamped to 0..max before it is shown.
		if (value>seekbar.getMax()) value = seekbar.getMax();
		seekbar.setProgress(value);
		oldvalue = value;
		settextfontsize();
		
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			// For example, 37 snaps to 40 and 34 snaps to 30. The snapped value is already a
			// multiple of 10, so the nested callback leaves it unchanged.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				//0,10,20,30,40,50,60,70,80,90,100
				if (progress%10>=5)
					seekBar.setProgress(progress/10*10+10);
				else
					seekBar.setProgress(progress/10*10);
				// This reads the field, which is the same bar, after snapping, so only the rounded
				// value is saved.
				setup.savesetupinfo(String.valueOf(seekbar.getProgress()), setup._fontsize);
            	settextfontsize();
            }
		});
        // Without extras the result code stays 0.
        Bundle bundle = this.getIntent().getExtras();
		if (bundle!=null)
		returnvalue = bundle.getInt("returnvalue");
	}
	private void settextfontsize()
	{
		float fontsize = StaticValue.getfontsize(0);
		textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back saves and exits; menu and search are swallowed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitme();
		} else if (keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_SEARCH) {
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	private void exitme()
	{
		// If the size is unchanged, finish() runs without calling setResult.
		if (oldvalue!=seekbar.getProgress())
		{
			StaticValue.setwindowstypechange(1);
			Intent it = new Intent();
			setResult(returnvalue, it);
		}
		finish();
	}

}
