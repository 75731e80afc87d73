/*
 * Shows a 34-day picker grid that starts four days before today, and returns the tapped day to the
 * caller. onCreate builds one Info per day, holding a yyyy-MM-dd key, a month-day label and the
 * Lunar text, and marks index 4 as today. It also highlights the cell whose key equals the
 * incoming date extra. gridadapter draws from that list. A tap finishes with result code 1 and the
 * key in datestring, while the close button and Back finish with no result set.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class Seldate extends Activity {

	private ArrayList<Info> arraylist = new ArrayList<Info>();
	public  class Info
	{
		public String date;
		public String datetxt;
		public String nongli;
		public boolean istoday=false;
	}
	private String currdate = "";
	/**
	 * The highlighted cell. It stays at 4, today's cell, unless the date extra matches one of the
	 * generated keys.
	 */
	private int dateindex = 4;
	
	private gridadapter adaptergrid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_seldate); 
		
		ImageButton returnbtn = (ImageButton) findViewById(R.id.closebtn);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition( -1, -1);//第一个参数为进入的动画,第二个参数为退出的动画.
			}
		});
		
		Bundle bundle = this.getIntent().getExtras();
		if( bundle != null )
		{
			// Expected as yyyy-MM-dd with zero-padded month and day, the same form that is built
			// below.
			currdate = bundle.getString("date");
		}
		
		arraylist.clear();
		
		Calendar c = Calendar.getInstance();
		// Starts four days back so the grid opens with recent days before today.
		c.add(Calendar.DATE, -4);
		Lunar lunar;
		for( int i=0; i< 34; i++  )
		{
			lunar = new Lunar(c);
			
			Info info = new Info();
			
			String year = String.valueOf(c.get(Calendar.YEAR));
			String month = String.valueOf(c.get(Calendar.MONTH)+1);
			String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
			if( year.length() < 4) year = "20"+year;
			// Month and day are padded to two digits so keys compare as text; for example, month 3
			// and day 5 become 03 and 05.
			if( month.length() < 2 ) month = "0"+month;
			if( day.length()<2 ) day = "0"+day;
		
			info.date=year+"-"+month+"-"+day;
			info.datetxt = month+getString(R.string.month)+day;
			// Only the first cell carries the yinli prefix before its lunar text.
			info.nongli = (arraylist.size() ==0? getString(R.string.yinli):"") + lunar.toString();
			info.istoday = ( i == 4 );
			
			arraylist.add(info);
			// If the date extra matches this cell's key, this position becomes the highlight.
			if( currdate.equals(info.date)) dateindex = arraylist.size()-1;
			c.add(Calendar.DATE, 1);
		}
		
		GridView gridview = (GridView) findViewById(R.id.gridView1);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent =new Intent();
				intent.putExtra("datestring", arraylist.get(position).date);
				Seldate.this.setResult(1, intent);
				Seldate.this.finish();
				overridePendingTransition( -1, -1);//第一个参数为进入的动画,第二个参数为退出的动画.
			}});  
        adaptergrid = new gridadapter();
        gridview.setAdapter(adaptergrid);
        // Scrolls to four cells past the highlighted one, not to the cell itself.
        gridview.smoothScrollToPosition(dateindex+4);
        
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
        {
        }
        
	}
	
	/**
	 * Caches a row's views in the convertView tag so that recycled rows skip findViewById.
	 */
	public static class ViewHolder1 {  

		public RelativeLayout backuplay;
		public TextView	datetext;
		public TextView nonglitext;
		public TextView istoday;
        
	}  
	
	 private class gridadapter extends BaseAdapter {

        private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局

        public gridadapter() {
        	
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount() {
            return arraylist.size();// 返回数组的长度
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Recycled views keep the font sizes set at first inflation. Text, background and the
         * today marker are reset on every call because the row may have shown another day.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

        	ViewHolder1 Holder;
        	if (convertView == null) 
        	{  
        		Holder = new ViewHolder1();  
        		convertView = mInflater.inflate(R.layout.activity_seldate_item, parent, false);
        		
        		Holder.backuplay = (RelativeLayout)  convertView.findViewById(R.id.backuplay);
                
        		Holder.datetext = (TextView) convertView.findViewById(R.id.textView1);
        		Holder.nonglitext = (TextView) convertView.findViewById(R.id.textView2);
        		Holder.istoday = (TextView) convertView.findViewById(R.id.textView3);
        		 
        		// Sizes come from StaticValue.getfontsize with offsets -4 and -8, in dip.
        		Holder.datetext.setTextSize( TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(-4));
        		Holder.nonglitext.setTextSize( TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(-8));
             
        		convertView.setTag(Holder);  
        	} 
        	else 
        	{ 
        		Holder = (ViewHolder1) convertView.getTag();  
        	}
        	
        	Holder.datetext.setText( arraylist.get(position).datetxt );
        	
        	if( position == dateindex )
        	{
        		Holder.backuplay.setBackgroundResource(R.color.FFFFCC);
        	}
        	else
        	{
        		Holder.backuplay.setBackgroundResource(R.color.white);
        	}
        	
        	Holder.nonglitext.setText( arraylist.get(position).nongli );
        	Holder.istoday.setVisibility( arraylist.get(position).istoday? View.VISIBLE:View.GONE );
        	
            return convertView;
        }
    }
	 
		/**
		 * Back closes the screen the same way the close button does, with
		 * overridePendingTransition(-1, -1) for the exit.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				this.finish();
				overridePendingTransition( -1, -1);//第一个参数为进入的动画,第二个参数为退出的动画.
				return true;
			}

			return super.onKeyDown(keyCode, event);
		}
}
