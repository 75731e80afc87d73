/*
 * A settings screen where the user picks one of three window types and, for types 1 and 2, one of
 * six colors. Each radio choice and each color tap is stored through setup.savesetupinfo and
 * raises StaticValue.setwindowstypechange(1). onCreate attaches the listeners first and then
 * restores the stored type and color. That restore fires the same listeners and setselect, so the
 * flag read beforehand is written back at the end. The three radio buttons are kept exclusive by
 * hand, and the color row shows only for types 1 and 2.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Setupwindowstype extends Activity {

	private ImageButton colorbtn1, colorbtn2, colorbtn3, colorbtn4, colorbtn5, colorbtn6;
	private RadioButton radio0, radio1,radio2;
	private RelativeLayout colorlayout;
	private TextView colotext;
	/**
	 * Holds the tag of the last checked radio button, or the stored type string read during
	 * restore.
	 */
	private	String value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setupwindowstype);

		ImageButton returnbtn = (ImageButton) findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		colorlayout = (RelativeLayout) findViewById(R.id.colorlayout);
		colotext = (TextView) findViewById(R.id.textView2);
		radio0 = (RadioButton) findViewById(R.id.radio0);
		radio1 = (RadioButton) findViewById(R.id.radio1);
		radio2 = (RadioButton) findViewById(R.id.radio2);


		// Each listener acts only when its button becomes checked. Unchecking the other two fires
		// their listeners with isChecked false, so those calls do nothing and cannot loop back.
		// The stored value is the button's tag, so every radio needs a tag or toString throws.
		radio0.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			if(isChecked) {
				value = buttonView.getTag().toString();
				setup.savesetupinfo(value,setup.windowstype);
				StaticValue.setwindowstypechange(1);
				radio1.setChecked(false);
				radio2.setChecked(false);
				// Type 0 hides the color picker and its label; types 1 and 2 show them.
				colorlayout.setVisibility(View.GONE);
				colotext.setVisibility(View.GONE);
			}
			}
		});

		radio1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked) {
					value = buttonView.getTag().toString();
					setup.savesetupinfo(value,setup.windowstype);
					StaticValue.setwindowstypechange(1);
					radio0.setChecked(false);
					radio2.setChecked(false);
					colorlayout.setVisibility(View.VISIBLE);
					colotext.setVisibility(View.VISIBLE);
				}
			}
		});


		radio2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked) {
					value = buttonView.getTag().toString();
					setup.savesetupinfo(value,setup.windowstype);
					StaticValue.setwindowstypechange(1);
					radio0.setChecked(false);
					radio1.setChecked(false);
					colorlayout.setVisibility(View.VISIBLE);
					colotext.setVisibility(View.VISIBLE);
				}
			}
		});


		// Saved before the restore below, which raises the flag through setChecked and setselect.
		int changed = StaticValue.getwindowstypechange();
		value = setup.getsetupinfo(setup.windowstype);
		// An empty stored type is treated as type 0. A non-numeric value makes Integer.valueOf
		// throw. A number outside 0..2 matches no case, so no radio is checked and the color row
		// keeps its layout visibility.
		if(value.equals(""))//空值
			value ="0";
		switch(Integer.valueOf(value))
		{
			// The listeners are already attached, so setChecked(true) here saves the same value
			// again and raises the change flag; the flag is put back once the screen is restored.
			case 0:
				radio0.setChecked(true);
				colorlayout.setVisibility(View.GONE);
				colotext.setVisibility(View.GONE);
				break;
			case 1:
				radio1.setChecked(true);
				colorlayout.setVisibility(View.VISIBLE);
				colotext.setVisibility(View.VISIBLE);
				break;
			case 2:
				radio2.setChecked(true);
				colorlayout.setVisibility(View.VISIBLE);
				colotext.setVisibility(View.VISIBLE);
				break;
		}

		colorbtn1 = (ImageButton) findViewById(R.id.colorbtn1);
		colorbtn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored as a string that onCreate later parses back with Integer.parseInt;
				// buttons two to six follow the same pattern.
				setup.savesetupinfo("1",setup.windowstype_color);
				setselect(1);
			}
		});


		colorbtn2 = (ImageButton) findViewById(R.id.colorbtn2);
		colorbtn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setup.savesetupinfo("2",setup.windowstype_color);
				setselect(2);
			}
		});

		colorbtn3 = (ImageButton) findViewById(R.id.colorbtn3);
		colorbtn3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setup.savesetupinfo("3",setup.windowstype_color);
				setselect(3);
			}
		});
		colorbtn4 = (ImageButton) findViewById(R.id.colorbtn4);
		colorbtn4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setup.savesetupinfo("4",setup.windowstype_color);
				setselect(4);
			}
		});
		colorbtn5 = (ImageButton) findViewById(R.id.colorbtn5);
		colorbtn5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setup.savesetupinfo("5",setup.windowstype_color);
				setselect(5);
			}
		});
		colorbtn6 = (ImageButton) findViewById(R.id.colorbtn6);
		colorbtn6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setup.savesetupinfo("6",setup.windowstype_color);
				setselect(6);
			}
		});

		// An empty stored color defaults to "1", so the first button is highlighted.
		String colo = setup.getsetupinfo(setup.windowstype_color);
		if(colo.isEmpty())
			colo ="1";
		setselect(Integer.parseInt(colo));
		// For example, if the flag was 0 on entry, the restore above sets it to 1, and this line
		// puts back 0. Merely opening the screen therefore leaves the flag as it was.
		StaticValue.setwindowstypechange(changed);

	}


	/**
	 * Clears all six color backgrounds, then marks only the chosen one with R.color.red and raises
	 * the change flag. A num outside 1..6 leaves no button highlighted and the flag unchanged.
	 */
	private void setselect(int num)
	{
		 colorbtn1.setBackgroundResource(android.R.color.transparent);
		 colorbtn2.setBackgroundResource(android.R.color.transparent);
		 colorbtn3.setBackgroundResource(android.R.color.transparent);
		 colorbtn4.setBackgroundResource(android.R.color.transparent);
		 colorbtn5.setBackgroundResource(android.R.color.transparent);
		 colorbtn6.setBackgroundResource(android.R.color.transparent);
		 switch (num) {
		case 1:
			colorbtn1.setBackgroundResource(R.color.red);
			StaticValue.setwindowstypechange(1);
			break;
		case 2:
			colorbtn2.setBackgroundResource(R.color.red);
			StaticValue.setwindowstypechange(1);
			break;
		case 3:
			colorbtn3.setBackgroundResource(R.color.red);
			StaticValue.setwindowstypechange(1);
			break;
		case 4:
			colorbtn4.setBackgroundResource(R.color.red);
			StaticValue.setwindowstypechange(1);
			break;
		case 5:
			colorbtn5.setBackgroundResource(R.color.red);
			StaticValue.setwindowstypechange(1);
			break;
		case 6:
			colorbtn6.setBackgroundResource(R.color.red);
			StaticValue.setwindowstypechange(1);
			break;
		}
	}

}
