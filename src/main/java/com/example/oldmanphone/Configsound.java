/*
 * Shows a grid of ten sound slots, numbered 0 to 9, and lets the user record, re-record and play
 * an AMR file for each slot, named soundfile<n>.amr in the sound directory. Each time a cell is
 * bound, the adapter checks whether that slot's file exists on disk and sets the cell's buttons to
 * match. A record click stores the slot's file name in the shared filename field. It then either
 * opens Record directly or, if the file already exists, first shows a confirmation box, after
 * which onActivityResult opens Record with that stored name. Playback reads the slot's start
 * offset from the sound table before playing.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/***************************************************
 * 系统声音设置类，可以自录系统的声音
 *
 */

public class Configsound extends Activity {

	/**
	 * Kept as a field so onActivityResult can refresh the grid after a recording returns.
	 */
	private gridadapter adaptergrid;
	/**
	 * Name of the slot file from the last record or play click, e.g. "soundfile3.amr".
	 * onActivityResult reads it later, so a confirmation always applies to the most recently
	 * clicked slot.
	 */
	private String filename;
	/**
	 * Static, so it is shared by every instance of this activity; each entry is a one-element
	 * array holding the slot digit.
	 */
	private static ArrayList<String[]> arraylist = new ArrayList<String[]>();

	private final int recorder_result = 0x01;	//录音请求标志

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_configsound);
		
		// 返回按钮事件
		ImageButton returnbtn = (ImageButton) this
				.findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		
		GridView gridview = (GridView) findViewById(R.id.gridView1);

		// Must run before the adapter is attached so that getCount sees the ten rows.
		init();

		adaptergrid = new gridadapter();
		gridview.setAdapter(adaptergrid);
	}

	/***************************************************
	 * 初始化列表的值
	 */
	private void init() {
		// The list is static, so clearing it first stops a re-created activity from doubling the
		// rows.
		arraylist.clear();
		arraylist.add(new String[] { "0" });
		arraylist.add(new String[] { "1" });
		arraylist.add(new String[] { "2" });
		arraylist.add(new String[] { "3" });
		arraylist.add(new String[] { "4" });
		arraylist.add(new String[] { "5" });
		arraylist.add(new String[] { "6" });
		arraylist.add(new String[] { "7" });
		arraylist.add(new String[] { "8" });
		arraylist.add(new String[] { "9" });
	}

	/***************************************************
	 * Activity返回的事件处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result with a null data intent is ignored entirely, so in that case the grid is not
		// refreshed.
		if (data != null) {
			switch (requestCode) {

			case recorder_result:
				// Rebinding every cell re-runs the file check, so a newly recorded slot gains its
				// play button and re-record label.
				adaptergrid.notifyDataSetChanged();
				break;
				
			// When the message box comes back with okbtn_result, Record is reopened for the
			// file named by the last record button click, such as "soundfile3.amr".
			case globalClass.okbtn_result:
				// Record is opened only when both the request code and the result code equal
				// okbtn_result.
				if( resultCode == globalClass.okbtn_result)
				{
					Intent intent = new Intent();
					intent.addFlags(intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("soundfile" ,filename);
					intent.setClass(Configsound.this, Record.class);
					startActivityForResult(intent, recorder_result);
				}
				break;
				
			}
		}

	}

	private class gridadapter extends BaseAdapter {

		private LayoutInflater mInflater = (LayoutInflater) Configsound.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public int getCount() {
			return arraylist.size();
		}

		
		public int getItemViewType(int key) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}

		public Object getItem(int key) {
			return key;
		}

		public long getItemId(int key) {
			return key;
		}

		// 初始化列中的控件
		public View getView(final int key, View convertView, ViewGroup parent) {
			// Recycled cell views keep their child views in a ViewHolder1 tag, so findViewById
			// runs only when a cell is first inflated.
			ViewHolder1 holder = null;
			if (convertView == null) {
				holder = new ViewHolder1();
				convertView = mInflater.inflate(R.layout.activity_configsounditem, parent, false);
				holder.text = (TextView) convertView.findViewById(R.id.name);
				holder.playbtn = (Button) convertView.findViewById(R.id.button1);
				holder.Recorderbtn = (Button) convertView.findViewById(R.id.button2);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder1) convertView.getTag();
			}

			// The label shows the slot digit, e.g. "3" for position 3.
			holder.text.setText(arraylist.get(key)[0]);
			
			//检查声音文件是否存在
			String rowfile = StaticValue.getsounddir() + "/" +"soundfile"+arraylist.get(key)[0] +".amr";
			// The check uses the full path, e.g. position 3 gives getsounddir() +
			// "/soundfile3.amr". The shared filename field is left to the click handlers.
			File file = new File(rowfile);
			if( !file.exists())
			{
				holder.playbtn.setVisibility(View.GONE);
				holder.Recorderbtn.setText(getString(R.string.Recorder));
			}
			else
			{
				holder.playbtn.setVisibility(View.VISIBLE);
				holder.Recorderbtn.setText(getString(R.string.resetRecorder));
			}
			

			// Views are recycled, so each click handler reads the slot from its button's tag
			// rather than from a captured variable.
			holder.playbtn.setTag(key);
			holder.Recorderbtn.setTag(key);
			
			//录音按钮
			holder.Recorderbtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String tag = v.getTag().toString();
					filename = "soundfile"+tag +".amr";
					
					// The button text tells the two cases apart: the re-record label means the
					// file existed when the cell was bound.
					if( ((Button)v).getText().equals(getString(R.string.resetRecorder)))
					{
						// The user's answer comes back through onActivityResult, which uses the
						// filename set just above.
						globalClass.Messagebox(Configsound.this, 
								getString(R.string.MessageTitle), 
								getString(R.string.button_ok) + getString(R.string.resetRecorder), 
								getString(R.string.button_yes), 
								getString(R.string.button_no), 0, "",0);
						
					}
					else
					{
						Intent intent = new Intent();
						intent.addFlags(intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.putExtra("soundfile" ,filename);
						intent.setClass(Configsound.this, Record.class);
						startActivityForResult(intent, recorder_result);
					}
					
				}
			});
			
			//播放按钮
			holder.playbtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String tag = v.getTag().toString();
					filename = "soundfile"+tag + ".amr";
					
					// Each DB instance uses the same static connection, so creating one here does
					// not open a new database.
					DB db = new DB();
					int playstarttime = 0;
					String sql = "select playstarttime from sound where filename="+"'"+ filename+"'";
					Cursor cursor = db.db_select(db.Table_sound, sql);
					// db_select has already moved to the first row when rows exist, so getInt(0)
					// reads the first matching start time. With no row, nothing plays.
					if( cursor.getCount() > 0)
					{
						playstarttime = cursor.getInt(0);
						RecordManager.startPlay(filename,playstarttime);
					}
					cursor.close();
					db.close();
				}
			});
			
			return convertView;
		}

	}

	/**
	 * A static nested class, so holders keep no reference to the activity.
	 */
	public static class ViewHolder1 {
		public TextView text;
		public Button playbtn;  	//播放按钮
		public Button Recorderbtn;  //录制按钮
	}
}
