/*
 * Lets the user choose one of three phone sound options and keeps the choice in a one-column
 * SQLite table, phonesound. Each radio button's tag holds its option number. Changing the check
 * stores that number, either updating existing rows or inserting the first one. It also enables
 * the configuration button, which opens Configsound, only for option 2. onCreate reads the stored
 * value to restore the check.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class Setupsound extends Activity {

	private int soundindex=0;
	private RadioButton radio1,radio0,radio2;
	private Button configbtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView( R.layout.activity_setupsound );
		
		ImageButton returnbtn = (ImageButton)findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		RadioGroup radiogroup = (RadioGroup) findViewById(R.id.radioGroup1);
		radio0 = (RadioButton) findViewById(R.id.radio0);
		radio1 = (RadioButton) findViewById(R.id.radio1);
        radio2 = (RadioButton) findViewById(R.id.radio2);
        configbtn = (Button)findViewById(R.id.button1);
        configbtn.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent  intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(Setupsound.this, Configsound.class);
				startActivity(intent);
			}
		});
		
		
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {   
    		  
			 @Override
	         public void onCheckedChanged(RadioGroup group, int checkId) {

				 if( checkId == radio0.getId() )
			        {
					 // Tags must parse as integers, or Integer.valueOf throws; the stored number
					 // comes from the tag, not from the button's position.
					 soundindex = Integer.valueOf(radio0.getTag().toString());
			        }
				 else	 if( checkId == radio1.getId() )
			        {
					 soundindex = Integer.valueOf(radio1.getTag().toString());
			        }
			        else
			        {
			        	soundindex =  Integer.valueOf(radio2.getTag().toString());
			        }
				 
				 configbtn.setEnabled( soundindex==2?true:false );
				 
				 
				 DB database = new DB();
				 String sqlstr = "select selindex from phonesound";
				 // Every DB call passes the create-if-missing statement so that the table exists
				 // before the query runs.
				 Cursor rs = database.db_select("create table if not exists phonesound(ID integer primary key,selindex integer)", sqlstr);
				 
				 // If any row exists, the update rewrites selindex in all rows; otherwise the
				 // first row is inserted.
				 if( rs.getCount() > 0 )
				 {
					 sqlstr = "update phonesound set selindex=?";
				 }
				 else
				 {
					 sqlstr = "insert into phonesound (selindex) values (?)";
				 }
				 rs.close();
				 
				 String[] param = { String.valueOf(soundindex)};
				 database.db_cmd("create table if not exists phonesound(ID integer primary key,selindex integer)",sqlstr, param);
				 database.close();
	         } 
        }); 
		
        // The listener is already attached, so restoring a check below fires it and writes the
        // same value back to the table.
        DB database = new DB();
		String sqlstr = "select selindex from phonesound";
		Cursor rs = database.db_select("create table if not exists phonesound(ID integer primary key,selindex integer)", sqlstr);
		if( rs.getCount() > 0 )
		{
			 soundindex = rs.getInt(0);
			 // A stored value other than 0, 1 or 2 leaves every radio button unchecked, while
			 // soundindex keeps that value.
			 switch( soundindex )
			 {
			 case 0:
				 radio0.setChecked(true);
				 break;
			 case 1:
				 radio1.setChecked(true);
				 break;
			 case 2:
				 radio2.setChecked(true);
				 break;
			 }
		}
		
		rs.close();
		
		configbtn.setEnabled( soundindex==2?true:false );
		database.close();
        
	}

}
