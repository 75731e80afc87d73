/*
 * Shows a list of news categories fetched from the server and returns the one the user taps to the
 * calling activity. getnewssort fills arraylist through an asynchronous httpjson request, and its
 * handler refreshes MyAdapter, which draws arraylist directly. A synthetic "all" entry with id "0"
 * is prepended on each successful load. When there is no network or the load fails, the
 * noworknettext button shows a message and retries the load when tapped. The back key and the
 * return button close the screen the same way.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Newssort extends Activity {

	/**
	 * Shown only while a request is in flight; both handler callbacks hide it again.
	 */
	private ProgressBar busy;
	
	private MyAdapter adapter = null;
	/**
	 * Shared by the request handler, the item click listener and MyAdapter; it must be cleared
	 * before each load or the categories would be appended twice.
	 */
	private ArrayList<Info> arraylist = new ArrayList<Info>();
	/**
	 * Doubles as the error message display and the retry control; hidden until a load fails.
	 */
	private Button noworknettext; 
	
	/**
	 * Wires the controls before the first getnewssort call, because that call may immediately show
	 * noworknettext or busy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newssort);
		
		ImageButton returnbtn = (ImageButton) findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(-1, -1);
			}
			
		});
		noworknettext = (Button)findViewById(R.id.noworknettext);
		noworknettext.setVisibility(View.GONE);
		noworknettext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing first keeps a retry from stacking a second copy of the list onto rows
				// from an earlier load.
				arraylist.clear();
				getnewssort();
			}
			
		});
		busy = (ProgressBar) findViewById(R.id.progressBar1);
		busy.setVisibility(View.GONE);
		
		ListView listview = (ListView) findViewById(R.id.listView1);
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.putExtra("resultvalue", arraylist.get(position).title);
				// The category id string becomes the caller's resultCode, so the "all" entry
				// yields 0, the same value as RESULT_CANCELED, and an id that is not an integer
				// would make parseInt throw.
				setResult(Integer.parseInt(arraylist.get(position).id), intent);
				Newssort.this.finish();
				Newssort.this.overridePendingTransition(-1, -1);
			}
			
		});
		arraylist.clear();
		getnewssort();
	}
	
	//回到上一层
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back behaves like returnbtn; other keys get the default handling.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(-1,-1);
        	result = true;
        } else 
        	result = super.onKeyDown(keyCode, event);
        return result;  
    } 
	
	/**
	 * Fails fast without a request when Scannetword returns a negative value; otherwise it posts
	 * action getnewssort to adhtml_oldmanphone.php and handles the reply in the callbacks below.
	 */
	private void getnewssort() {
		
		if (globalClass.Scannetword(this) < 0) {
			noworknettext.setText(getString(R.string.loadfail));
			noworknettext.setVisibility(View.VISIBLE);
			return;
		}
		busy.setVisibility(View.VISIBLE);
		noworknettext.setVisibility(View.GONE);
		
		// LinkedHashMap keeps the parameters in insertion order when they are handed to setparam.
		Map<String, String> hashmap = new LinkedHashMap<String, String>();
		hashmap.put("0-action", "getnewssort");
		String method = "adhtml_oldmanphone.php";
		jsontask = new httpjson(getString(R.string.app_url));
		jsontask.setTaskHandler(new httpjson.HttpTaskHandler() {
			
			@Override
			public void taskSuccessful(ArrayList<String[]> jsondata,
					String othervalue) {
				try {
					if (jsondata.size() > 0) {
						// Row 0 is a status row, where "Y" means success and any other value
						// carries a message in column 1; each later row is [id, title]. A reply of
						// "Y" plus two rows gives three list entries, counting "all".
						if (jsondata.get(0)[0].equals("Y")) {

							Info info = new Info();
							info.id = "0";
							info.title = getString(R.string.allnewssort);
							arraylist.add(info);
							for (int i = 1; i < jsondata.size(); i++) {
								
								info = new Info();
								info.id = jsondata.get(i)[0];
								info.title = jsondata.get(i)[1];
								arraylist.add(info);
							}
							adapter.notifyDataSetChanged();
						} else {
							noworknettext.setVisibility(View.VISIBLE);
							noworknettext.setText(jsondata.get(0)[1]);
						}
					}
				} catch (Exception e) {
				}
				busy.setVisibility(View.GONE);
			}

			@Override
			public void taskFailed(String othervalue) {
				busy.setVisibility(View.GONE);
				noworknettext.setText(getString(R.string.loadfail));
				noworknettext.setVisibility(View.VISIBLE);
			}
			 
		});
		jsontask.setparam(hashmap);
		jsontask.execute(method);
	}
	/**
	 * Holds the request that was started last; each load replaces it.
	 */
	private httpjson jsontask = null;
	
	
	/**
	 * id is kept as a string and parsed only when the entry is picked.
	 */
	public class Info {
		String id;
		String title;
	}
	

	/**
	 * Reads arraylist directly, so notifyDataSetChanged must follow every change to it.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return arraylist.size();
		}

		/**
		 * Returns the position rather than the Info; callers look the entry up in arraylist
		 * themselves.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public int getItemViewType(int position) {
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * There is one view type, so each switch takes case 0; new rows are inflated with a holder
		 * cached in the tag, and recycled rows reuse that holder.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder1 = null;
			int type = getItemViewType(position);
			if (convertView == null) {

				switch (type) {
				case 0:
					holder1 = new ViewHolder1();
					convertView = mInflater.inflate(R.layout.activity_newssort_item1, parent,
							false);
					holder1.title = (TextView) convertView.findViewById(R.id.textView1);
					holder1.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(-4));
					convertView.setTag(holder1);
					break;
				}
			} else {
				switch (type) {
				case 0:
					holder1 = (ViewHolder1) convertView.getTag();
					break;
				}
			}
			switch (type) {
			case 0:
				holder1.title.setText(arraylist.get(position).title);
				break;
			}
			return convertView;
		}

	}

	public static class ViewHolder1 {
		public TextView title;
	}
	
}
