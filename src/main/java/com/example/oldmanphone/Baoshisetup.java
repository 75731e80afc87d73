package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Baoshisetup extends Activity{

	private RelativeLayout listlayout;
	private ListView listview;
	private MyAdapter adapter;
	private ArrayList<info> arraylist = new ArrayList<info>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baoshisetup);
		
		ImageButton returnbtn=(ImageButton)findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Baoshisetup.this.finish();
			}
		});

		listlayout=(RelativeLayout)findViewById(R.id.listlayout);
		final ImageButton onoffbtn=(ImageButton)findViewById(R.id.onoffbtn);
		String onoff=setup.getsetupinfo(setup.baoshi);
		// Setting 12 is the on/off switch; an empty value counts as on ("1").
		if(onoff.equals("")){
			onoff="1";
		}
		listlayout.setVisibility(onoff.equals("0")?View.GONE:View.VISIBLE);
		onoffbtn.setImageResource(onoff.equals("0")?R.drawable.noselect:R.drawable.select);
		onoffbtn.setTag(onoff);
		onoffbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the current state, and a click saves and shows the opposite.
				String onoff = v.getTag().toString().equals("0")?"1":"0";
				setup.savesetupinfo(onoff, setup.baoshi);
				((ImageButton) v).setImageResource(onoff.equals("0")?R.drawable.noselect:R.drawable.select);
				listlayout.setVisibility(onoff.equals("0")?View.GONE:View.VISIBLE);
				v.setTag(onoff);
			}
		});
		
		listview=(ListView)findViewById(R.id.listView1);
		
		String tmp = setup.getsetupinfo(setup.baoshihour);
		if (tmp.isEmpty()) {
			// An empty setting falls back to the default pattern.
			tmp = StaticValue.getbaoshidefault();
		}
		for (int i = 0; i < 24; i++) {
			info intotmp = new info();
			intotmp.hour = i + getString(R.string.hour);
			if (i == 0) {
				intotmp.hour += " (凌晨)";
			} else if (i == 7) {
				intotmp.hour += " (早上)";
			} else if (i == 12) {
				intotmp.hour += " (中午)";
			} else if (i == 18) {
				intotmp.hour += " (傍晚)";
			}
			// Setting 13 must hold at least 24 characters, one '1' or '0' per hour, with index
			// equal to the hour.
			intotmp.checked = tmp.substring(i, i + 1).equals("1");
			arraylist.add(intotmp);
		}
		
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
	
	}

	// 把每个小时的勾选状态拼成由1和0组成的字符串并保存
	private void save() {
		String tmp="";
		for (int i = 0; i < arraylist.size(); i++) {
			// Rows are in hour order, so the character index matches the hour.
			tmp+=arraylist.get(i).checked ? "1" : "0";
		}
		setup.savesetupinfo(tmp,setup.baoshihour);
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater	mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arraylist.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.activity_program_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.hour = (TextView) convertView.findViewById(R.id.name);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.CheckBox1);

				holder.hour.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(-4));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.icon.setVisibility(View.GONE);
			holder.hour.setText(arraylist.get(position).hour);
			holder.checkbox.setChecked(arraylist.get(position).checked);
			holder.hour.setTextColor(arraylist.get(position).checked ? getResources().getColor(R.color.green) : getResources().getColor(R.color.F999));

			// Views are recycled, so the row position is stored on the checkbox and the listener
			// is rebound on every call.
			holder.checkbox.setTag(position);
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					arraylist.get(position).checked = ((CheckBox) v).isChecked();
					// Every click rewrites the whole 24-hour string.
					Baoshisetup.this.save();
				}
			});

			return convertView;
		}

	}

	private class info {
		public String hour;
		public boolean checked = false;

	}

	public static class ViewHolder {
		public ImageView icon;
		public TextView hour;
		public CheckBox checkbox;
	}

}
