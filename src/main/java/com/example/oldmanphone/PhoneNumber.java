/*
 * A dial pad fragment: a 12-key grid edits a number field, digit keys can be spoken aloud, and the
 * call key dials the number. Every change to the field runs afterTextChanged, which searches
 * contacts whose stored number contains the typed text and lists the matches; tapping one copies
 * its number into the field. While the result list scrolls, the grid shrinks to 120 px, and a
 * touch on the pad area or a new search restores it. Runtime permissions are requested for
 * READ_CONTACTS, once on the first edit, and for CALL_PHONE before each call; the grant results
 * come back through onRequestPermissionsResult.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumber extends Fragment implements View.OnTouchListener {

	/**
	 * The grid height measured on this fragment's first setkeyheight call, used to restore the
	 * grid.
	 */
	private int gridheight = -1;
	/**
	 * True while the grid is shrunk. setkeyheight flips it on every call, so callers check it
	 * first to keep shrink and restore calls alternating.
	 */
	private boolean changegridheight = false;

	private EditText phonenumbertext;

	private String[] phonekey;
	private GridView gridview;
	private gridadapter adaptergrid;

	private MyAdapter adapter;

	/**
	 * Current contact matches; rebuilt from scratch on each search and drawn by MyAdapter.
	 */
	private ArrayList<bookinfo> arraylist = new ArrayList<bookinfo>();
	private ListView listview;
	/**
	 * Speech mode read from the phonesound table on each digit press: 0 uses
	 * RecordManager.playnumber, 2 plays a recorded file, and any other value stays silent.
	 */
	private int soundindex = 0;
	private ImageButton clearbtn;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_phone_number,
				container, false);
		clearbtn = (ImageButton)rootView.findViewById(R.id.clearbtn);
		clearbtn.setVisibility(View.GONE);
		clearbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				phonenumbertext.setText("");
			}
		});
		
		listview = (ListView) rootView.findViewById(R.id.listView1);
		listview.setVisibility(View.GONE);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Clears the flag so the setText below does not start another search;
				// afterTextChanged sets it back to true when it ends.
				searchphonenumber = false;
				phonenumbertext.setText(arraylist.get(position).phoneNumber);

				if (changegridheight) {
					setkeyheight(gridheight);
				}
				listview.setVisibility(View.GONE);
			}
		});
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (!changegridheight) {
					// The first scroll shrinks the grid to 120 px (layout params are in pixels) so
					// the list has more room; setkeyheight records the full height first.
					setkeyheight(120);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		RelativeLayout keywordlayout = (RelativeLayout) rootView
				.findViewById(R.id.relativelayout1);
		phonenumbertext = (EditText) rootView
				.findViewById(R.id.phonenumbertext);
		phonenumbertext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String tstr = s.toString();
				clearbtn.setVisibility((tstr.length() > 0)? View.VISIBLE : View.GONE);
				
				// The permission is checked only on the first edit; if READ_CONTACTS is missing,
				// it is requested and searching stays off until onRequestPermissionsResult grants
				// it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkPermission) {
						checkPermission = false;
						String [] permisionname = {Manifest.permission.READ_CONTACTS};
						if (!checkAndRequestPermission(permisionname, false, RESULT_CONTACTS)) {
							Permission = false;
							return;
						}
					}
				}
				// The list is emptied on every searching edit, so under three characters it is
				// simply hidden.
				if (searchphonenumber && Permission) {
					arraylist.clear();
					if (tstr.length() > 2) {
						// Matches numbers with spaces removed or with dashes removed; Phone.NUMBER
						// is the data1 column. Typing "1381" matches a stored "138-1234", because
						// the dash-free form "1381234" contains it.
						String[] projection = new String[] {
								Phone.DISPLAY_NAME, Phone.NUMBER };
						// 框中输入了什么字符串
						String selection = "REPLACE(data1,' ','') LIKE ?";
						// 中划线的
						selection += " or REPLACE(data1,'-','') LIKE ?";
						String[] selectionArgs = new String[] {
								"%" + tstr + "%", "%" + tstr + "%" };
						// 查询
						Cursor cursor = getActivity().getContentResolver().query(
								Phone.CONTENT_URI, projection, selection, selectionArgs,
								null);
						if (cursor != null) {
							bookinfo info;
							while (cursor.moveToNext()) {
								info = new bookinfo();
								// 获取联系人名字
								String contactName = cursor
										.getString(cursor
												.getColumnIndex(Phone.DISPLAY_NAME));
								// 获取联系人电话
								String phoneNumber = cursor.getString(cursor
										.getColumnIndex(Phone.NUMBER));

								info.contactName = contactName;
								info.phoneNumber = globalClass.clearphoneNumberformat(phoneNumber);
								if (!TextUtils.isEmpty(tstr)) {
									arraylist.add(info);
								}
							}
							if (arraylist.size() > 0) {
								adapter.notifyDataSetChanged();
							}
							cursor.close();
						}
					}
					// Shown only when there are matches; a restored grid follows so the pad is
					// usable again.
					listview.setVisibility(arraylist.size() > 0 ? View.VISIBLE : View.GONE);
					if (changegridheight) {
						setkeyheight(gridheight);
					}
				}
				searchphonenumber = true;
			}
		});
		gridview = (GridView) rootView.findViewById(R.id.gridView1);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String pnumber = phonenumbertext.getText().toString();
				// Position 9 is "C" and deletes the last character; position 11 is the call key
				// and leaves the text unchanged.
				if (position == 9) {
					if (pnumber.length() > 0) {
						pnumber = pnumber.substring(0, pnumber.length() - 1);
					}
				} else if (position == 11) {
					callphone();
					return;
				} else {
					pnumber += phonekey[position];
					
					
					soundindex = 0;
					DB db = new DB();
					// db_select is given a create-if-not-exists statement along with the query, so
					// the settings table may be empty on a fresh install and the mode then
					// defaults to 0.
					Cursor rs = db.db_select("create table if not exists phonesound(ID integer primary key,selindex integer)", "select selindex from phonesound");
					if (rs. getCount () > 0) {
						soundindex = rs.getInt(0);
					}
					rs.close();
					if (soundindex == 0) {
						RecordManager.playnumber(getActivity(), phonekey[position]);
					} else
					if (soundindex == 2) {
						// Mode 2 plays the recording named after the key, for example
						// soundfile5.amr for key "5", starting at its stored playstarttime;
						// nothing plays if the sound table has no row for it.
						playfilename = "soundfile"+phonekey[position]+".amr";
						rs = db.db_select("create table if not exists sound(ID integer primary key,filename text,playstarttime integer)", "select playstarttime from sound where filename='"+playfilename+"'");
						if (rs.getCount() > 0) {
							RecordManager.startPlay(playfilename,rs.getInt(0));
						}
						rs.close();
					}
					db.close();
					
				}
				// Setting the text fires afterTextChanged, so every key press also reruns the
				// contact search.
				phonenumbertext.setText(pnumber);
			}
		});
		// Grid order is 1-9, then C, 0 and the call key; the call key's empty label is replaced by
		// an icon in gridadapter.
		phonekey = new String[12];
		phonekey[0] = "1";
		phonekey[1] = "2";
		phonekey[2] = "3";
		phonekey[3] = "4";
		phonekey[4] = "5";
		phonekey[5] = "6";
		phonekey[6] = "7";
		phonekey[7] = "8";
		phonekey[8] = "9";
		phonekey[9] = "C";
		phonekey[10] = "0";
		phonekey[11] = "";

		adaptergrid = new gridadapter();
		gridview.setAdapter(adaptergrid);
		
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
		
		keywordlayout.setOnTouchListener(this);
		gridview.setOnTouchListener(this);
		phonenumbertext.setOnTouchListener(this);
		return rootView;
	}

	private String playfilename = "";
	
	private boolean searchphonenumber = true;
	
	/**
	 * Any press on the keypad area, the grid or the number field restores a shrunk grid; returning
	 * false lets the normal click and edit handling still run.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (changegridheight) {
				setkeyheight(gridheight);
			}
			break;

		}
		return false;
	}

	/**
	 * The first call stores the grid's current height as the full height to restore to. Every call
	 * flips changegridheight whether it shrinks or restores.
	 */
	private void setkeyheight(int pixel) {

		if (gridheight == -1) {
			gridheight = gridview.getHeight();
		}
		android.view.ViewGroup.LayoutParams params = gridview.getLayoutParams();
		params = gridview.getLayoutParams();
		params.height = pixel;
		gridview.setLayoutParams(params);
		changegridheight = !changegridheight;
	}

	/**
	 * False once a READ_CONTACTS request has been made without a grant; it blocks searching until
	 * the grant arrives.
	 */
	private boolean Permission = true;

	private boolean checkPermission = true;
	/**
	 * Request code that onRequestPermissionsResult matches for the contacts permission.
	 */
	final int RESULT_CONTACTS = 10;
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		arraylist.clear();
		System.gc();
	}

	private class bookinfo {
		public String contactName;
		public String phoneNumber;
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return arraylist.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder2 holder2 = null;
			if (convertView == null) {
				holder2 = new ViewHolder2();
				convertView = mInflater.inflate(R.layout.activity_bohaoitem,
						parent, false);
				holder2.name = (TextView) convertView.findViewById(R.id.textView1);
				holder2.numbers = (TextView) convertView.findViewById(R.id.textView2);
				convertView.setTag(holder2);
				
			} else {
				holder2 = (ViewHolder2) convertView.getTag();
			}
			holder2.name.setText(arraylist.get(position).contactName);
			holder2.numbers.setText(arraylist.get(position).phoneNumber);
			return convertView;
		}
	}
	/**
	 * Holder for a grid key cell: the call key shows only icon, the others only numbertxt.
	 */
	public static class ViewHolder1 {
		public ImageView icon;
		public TextView numbertxt;
	}

	public static class ViewHolder2 {
		public TextView name;
		public TextView numbers;

	}
	private class gridadapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public gridadapter() {
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return phonekey.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder = null;
			if (convertView == null) {
				holder = new ViewHolder1();
				convertView = mInflater.inflate(R.layout.activity_phonenumberitem, null);
				holder.numbertxt = (TextView) convertView.findViewById(R.id.textView1);
				holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder1) convertView.getTag();
			}
			// Visibility is set in both branches because recycled cells may come from either kind
			// of key.
			if (position == 11) {

				holder.icon.setVisibility(View.VISIBLE);
				holder.numbertxt.setVisibility(View.GONE);
			} else {

				holder.icon.setVisibility(View.GONE);
				holder.numbertxt.setVisibility(View.VISIBLE);
				holder.numbertxt.setText(phonekey[position]);
			}
			return convertView;
		}
	}

	/**
	 * 14 is passed to Messagebox, and onActivityResult treats a resultCode of 14 as the cue to
	 * open this app's settings page; 15 is the request code for that page.
	 */
	final int RESULT_CONTACTS_openprogram = 14;
	final int RESULT_CONTACTS_closeprogram = 15;
	
	/**
	 * Does nothing when the field is empty. On Android M and later a missing CALL_PHONE permission
	 * is requested and the call is dropped; a grant in onRequestPermissionsResult calls this
	 * method again.
	 */
	private void callphone() {
		try {
			String tel = phonenumbertext.getText().toString();
			if (tel.length() > 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
					String [] permission = new String[1];
					permission[0] = Manifest.permission.CALL_PHONE;
					if (!checkAndRequestPermission(permission, false, RESULT_CALL)) return;
				}

				globalClass.Callphone(tel);

			}
		} catch (ActivityNotFoundException ex) {
		}
	}
	final int RESULT_CALL = 40;


	//权限授权结果。
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A contacts grant only reenables searching, which resumes on the next edit. For a denied
		// call, the settings prompt appears only when the system would not show a rationale, as
		// after "don't ask again".
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case RESULT_CONTACTS: {
				if (hasAllPermissionsGranted(grantResults)) {
					Permission = true;
				}
			}
			break;
			case RESULT_CALL: {
				if (hasAllPermissionsGranted(grantResults)) {
					callphone();
				} else {
					if (!hasAllPermissionsRationale(permissions)) {
						globalClass.Messagebox(getActivity()
								, getString(R.string.MessageTitle)
								, getString(R.string.call_phone_no)
								, getString(R.string.setpermission)
								, "\u53d6\u6d88", 1, "", RESULT_CONTACTS_openprogram);
					}
				}
				break;
			}
		}

	}

	//权限返回，重新授权一次
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CONTACTS_openprogram) {
			// This settings action with a package: URI opens the app details page, where the user
			// can grant the permission by hand.
			Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
			Uri uri = Uri.parse("package:" + getActivity().getPackageName());
			intent.setData(uri);
			startActivityForResult(intent, RESULT_CONTACTS_closeprogram);

		}
	}
	
	//是否全部允许。
	private boolean hasAllPermissionsGranted(int[] grantResults) {
		// An empty result array is a cancelled request, not a grant.
		for (int grantResult : grantResults) {
			// Any single denial fails the whole request.
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return grantResults.length > 0;
	}

	//是否拒绝后不再询问。
	private boolean hasAllPermissionsRationale(String[] permissions) {
		// True only if a rationale would be shown for every permission; an empty array gives true.
		for (String permission : permissions) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
				return false;
			}
		}
		return true;
	}
	//要求权限。
	private boolean checkAndRequestPermission(String [] permissionName, boolean checkonly, int result) {
		// Returns true only when every named permission is already granted. Otherwise it returns
		// false and, unless checkonly is set, requests just the missing ones, and the answer
		// arrives in onRequestPermissionsResult under the given code. Activity.checkSelfPermission
		// needs API 23, so callers check the SDK version first.
		List<String> lackedPermission = new ArrayList<String>();
		for (String perName : permissionName) {
			if (getActivity().checkSelfPermission(perName) != PackageManager.PERMISSION_GRANTED) {
				lackedPermission.add(perName);
			}
		}

		if (lackedPermission.size() == 0) {
			return true;
		} else {
			if (checkonly) {
				return false;
			} else {
				String [] requestPermissions = new String[lackedPermission.size()];
				lackedPermission.toArray(requestPermissions);
				requestPermissions(requestPermissions, result);
			}
		}
		return false;
	}
}
