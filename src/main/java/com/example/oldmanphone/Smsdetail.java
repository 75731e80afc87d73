package com.example.oldmanphone;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

//短信详情：显示一个会话(groupid)的全部短信，从旧到新；打开后标为已读，返回时Sms重新读取
public class Smsdetail extends Activity {
	private ArrayList<String[]> arraylist = new ArrayList<String[]>();// 0日期 1内容 2新短信"1" 3类型(2为发出)

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_smsdetail);
		ImageButton returnbtn = (ImageButton) findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String groupid = getIntent().getStringExtra("groupid");
		long lastid = getIntent().getLongExtra("lastid", -1);
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		Cursor rs = getContentResolver().query(Uri.parse("content://sms"),
				new String[] { "_id", "address", "date", "read", "body", "type" }, "thread_id=?", new String[] { groupid }, "date asc");
		if (rs != null) {
			while (rs.moveToNext()) {
				// 与Sms相同：未读且_id大于上次记下的_id才算新短信
				boolean isnew = rs.getInt(3) == 0 && (lastid == -1 || rs.getLong(0) > lastid);
				arraylist.add(new String[] { globalClass.dateformatShow(dateFormat.format(new Date(rs.getLong(2)))),
						rs.getString(4), isnew ? "1" : "0", rs.getString(5) });
				((TextView) findViewById(R.id.titletext)).setText(rs.getString(1));
			}
			rs.close();
		}
		//标为已读
		ContentValues values = new ContentValues();
		values.put("read", 1);
		getContentResolver().update(Uri.parse("content://sms"), values, "thread_id=? and read=0", new String[] { groupid });

		ListView listview = (ListView) findViewById(R.id.listView1);
		listview.setAdapter(new BaseAdapter() {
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
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.activity_smsdetail_item, parent, false);
				String[] item = arraylist.get(position);
				((TextView) convertView.findViewById(R.id.datetext)).setText(item[0]);
				TextView text = (TextView) convertView.findViewById(R.id.textView1);
				text.setText(item[1]);
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(-4));
				convertView.findViewById(R.id.counttext).setVisibility(item[2].equals("1") ? View.VISIBLE : View.GONE);
				((LinearLayout) convertView).setGravity("2".equals(item[3]) ? Gravity.RIGHT : Gravity.LEFT);
				return convertView;
			}
		});
	}
}
