/*
 * Runs an emergency countdown screen that, once it reaches zero, texts a configured message to
 * each saved SOS number and lists how each send went. onCreate starts the countdown through
 * sostimerdispaly, which decrements the on-screen number through mHandler and then calls sos. sos
 * fills arraylist through getsoscontact and sends one SMS, or one multipart SMS, per entry. The
 * registered SmsSendReceiver callback then updates each entry's state so MyAdapter can redraw it.
 * A missing permission pauses the countdown, and onRequestPermissionsResult or onActivityResult
 * resumes it.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Sos extends Activity {
	/**
	 * Request code for opening Sossetting; onActivityResult has no case for it, so returning from
	 * settings changes nothing here.
	 */
	final int Sossettingflag=1;
	final int RESULT_SMS=10;
	/**
	 * RESULT_SMS_openprogram, RESULT_SMS_closeprogram and RESULT_SMS_set double as request codes
	 * and result codes in the permission-denied flow handled by onActivityResult.
	 */
	final int RESULT_SMS_openprogram=11;
	final int RESULT_SMS_closeprogram=12;
	final int RESULT_SMS_set=13;
	private TextView timertext;
	private TextView title;
	private Button sossetupbtn;
	private Button Stopbtn;
	private ListView listview;
	private MyAdapter adapter;
	/**
	 * Shared by sos, the send callback and MyAdapter; each send status is stored on its Info
	 * entry.
	 */
	private ArrayList<Info> arraylist = new ArrayList<Info>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sos);
		title = (TextView) findViewById(R.id.textView1);
		timertext = (TextView) findViewById(R.id.timertext);
		Stopbtn = (Button) findViewById(R.id.button1);
		Stopbtn.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				// The tag is null only during the countdown, because sosstep sets it to "1" or
				// "2". The first press cancels the countdown, and any later press closes the
				// screen.
				if(v.getTag()==null){
					sosstep(0);
				}else{	
					Sos.this.finish();					
				}
			}
		});
		
		sossetupbtn = (Button) findViewById(R.id.sossetupbtn);
		sossetupbtn.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				sosstep(0);
				Intent intent = new Intent();
				//将已存在的设置界面移到前台
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(Sos.this, Sossetting.class);
				startActivityForResult(intent,Sossettingflag);
			}
		});
	    
		
	    
	    
		listview = (ListView) findViewById(R.id.listView1);
		listview.setVisibility(View.GONE);
		adapter = new MyAdapter();
		listview.setAdapter(adapter);

		// This first call decrements the displayed value at once, so the visible countdown starts
		// one below the layout's initial number.
		sostimerdispaly();
		
		// The receiver is created before registration because the callback below captures it, and
		// onDestroy unregisters it.
		smssendreceiver = new SmsSendReceiver();
		//动态注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("SENT_SMS_ACTION");
		registerReceiver(smssendreceiver, filter);
		smssendreceiver.onreceiverback(new SmsSendReceiver.SmsInterface() {			
			@Override
			public void smssendback(int resultCode, String phonenumber) {
				for(int i=0;i<arraylist.size();i++){
					// This updates only the first entry that is still pending (state -1 or 2) with
					// this number, so two list entries with the same number each take one callback
					// in turn. resultCode 0 becomes state 0, which MyAdapter shows in red with
					// sendsosfail; any other code becomes state 1, shown in green with sendsosok.
					if((arraylist.get(i).state==-1||arraylist.get(i).state==2)&&arraylist.get(i).phoneNumber.equals(phonenumber) ){
						if(resultCode==0){
							arraylist.get(i).state=0;
						}else{
							arraylist.get(i).state=1;
						}
						adapter.notifyDataSetChanged();
						break;
					}
				}
				
			}
		});
	}
	
	private final Handler mHandler = new Handler(); 
	private Runnable sostimer = new Runnable() {
		@Override
		public void run() {
			sostimerdispaly();
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(sostimer);
		unregisterReceiver(smssendreceiver);
	}
	private void sostimerdispaly() {
		// On API 23 and later, a missing permission triggers a request and stops this tick;
		// onRequestPermissionsResult calls this method again once the user answers.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			String[] permission=new String[] { Manifest.permission.READ_SMS,Manifest.permission.RECEIVE_SMS,Manifest.permission.SEND_SMS,
					Manifest.permission.READ_CONTACTS };
			if (!checkAndRequestPermission(permission, false,RESULT_SMS)){ 
				return ;
			}
		}
		// The countdown value is kept only in the TextView text, so it must parse as an integer.
		// For example, "3" becomes 2 and is reposted after 1100 ms, then 1 and reposted again,
		// then 0, which calls sos.
		String timer=timertext.getText().toString();
		int cutimer=Integer.valueOf(timer);
		timertext.setText(String.valueOf(--cutimer));
		if (cutimer>0){
			mHandler.postDelayed(sostimer,1100);	
		}else{
			mHandler.removeCallbacks(sostimer);	
			sos();
		}		
	}
	
	private void getsoscontact(){
		String [] permission=new String[] { Manifest.permission.READ_CONTACTS };
		// checkonly is true, so this call never prompts. If the permission is missing, arraylist
		// keeps its old contents and sos sees whatever it held.
		if (!checkAndRequestPermission(permission, true,0)){
			return ;
		}		
		arraylist.clear();
		DB database=new DB();
		//创建数据库和表
		Cursor rs =  database.db_select("create table if not exists sos(ID integer primary key,phoneNumber text)", "select phoneNumber from sos");
		while(!rs.isAfterLast()){
	    	String phonenumber=globalClass.clearphoneNumberformat(rs.getString(rs.getColumnIndex("phoneNumber")));
	    	if(globalClass.inblacklist(phonenumber)){
	    		rs.moveToNext();
	    		continue;
	    	}
	        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
	        String selection ="";
	        // phoneNumberformat returns several spellings of the number. The loop builds one
	        // "REPLACE(data1,' ','') =?" clause per spelling joined by " or ", so three spellings
	        // give three clauses bound in order.
	        String[] selectionArgs=globalClass.phoneNumberformat(phonenumber);
	        //多种格式
	       for (int i = 0; i < selectionArgs.length; i++) {
	            if (!selection.isEmpty()) {
	                selection += " or ";
	            }
	            selection +=" REPLACE(data1,' ','') =?";
	        }
	        
	        Cursor phones= getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
	        if (phones != null) {
	            // If the column count does not match, the number is kept with an empty name. A
	            // number that matches no contact row is never added, so it gets no SMS.
	            if (projection.length != phones.getColumnCount()) {
	            	Info info=new Info();
	            	info.phoneNumber=phonenumber;
	            	info.Name="";
	            	arraylist.add(info);
	            } else if (phones.moveToNext()) {
	            	Info info=new Info();
	            	info.phoneNumber=phonenumber;
	            	info.Name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
	            	arraylist.add(info);
	            }
	            phones.close();
	        }
	        rs.moveToNext();
        }
		rs.close();
		database.close();
	}

	private SmsSendReceiver smssendreceiver;
	private void sos(){
		getsoscontact();
		// With no usable numbers, the countdown is stopped, the settings screen is opened and a
		// message explains why.
		if(arraylist.size()==0){
			sosstep(0);
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.setClass(this, Sossetting.class);
			startActivityForResult(intent,Sossettingflag);
			globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.nososcontact),"","",1,"",0);
			return ;
		}
		sosstep(1);
		listview.setVisibility(View.VISIBLE);
		timertext.setVisibility(View.INVISIBLE);
		sossetupbtn.setVisibility(View.INVISIBLE);
		title.setText(getString(R.string.sosing));


		//发送给每个联系人
		SmsManager smsManager = SmsManager.getDefault(); // 获取短信管理器	
		// An empty stored text falls back to the built-in sostext string.
		String smstxt=setup.getsetupinfo(setup.sossmstxt);
		if(smstxt.length()==0) smstxt=getString(R.string.sostext);
		ArrayList<String> msgs=null;
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		// Text longer than 70 characters is split. msgs stays null otherwise and is only read
		// inside the matching branch below.
		if(smstxt.length()>70){
			msgs = smsManager.divideMessage(smstxt);
		}
		
		int pendindex=1;
		for (Info info:arraylist) {
			// State 2 marks the entry as sending; it stays so until the receiver callback reports
			// a result for its number.
			info.state=2;
        	Intent itSend = new Intent("SENT_SMS_ACTION");
        	itSend.putExtra("phonenumber", info.phoneNumber);
        	// Each contact gets its own request code (1, 2, 3...), so the one-shot PendingIntents
        	// and their phonenumber extras stay separate and the receiver can tell which number a
        	// result belongs to.
        	PendingIntent   mSendPI = PendingIntent.getBroadcast(getApplicationContext(), pendindex++, itSend, PendingIntent.FLAG_ONE_SHOT);
    		if(smstxt.length()>70){
    			sentIntents.clear();
    			// The same PendingIntent is repeated once per message part, because
    			// sendMultipartTextMessage expects one sent intent per part.
    			for (int i=0; i<msgs.size(); i++) {
            		sentIntents.add(mSendPI);
        		}
    			smsManager.sendMultipartTextMessage(info.phoneNumber, null, msgs, sentIntents,null);  
    		}else{
    			smsManager.sendTextMessage(info.phoneNumber, null, smstxt,mSendPI,null);
    		}
		}

		adapter.notifyDataSetChanged();
		title.setText(getString(R.string.sendsoslist));
		Stopbtn.setText("   "+getString(R.string.button_close)+"   ");

	
	}
	
	/**
	 * 
	 * @param step :0 停止报警 ，1 开启报警
	 */
	private void sosstep(int step){
		switch(step){
		  case 0 :
				// Step 0 cancels any pending tick so sos can no longer fire. Both steps set a tag,
				// which turns Stopbtn into a close button.
				mHandler.removeCallbacks(sostimer);
				title.setText(getString(R.string.stopsos));
				Stopbtn.setText("   "+getString(R.string.button_close)+"   ");
				Stopbtn.setTag("1");
			break;
		  case 1 :
			    title.setText(getString(R.string.sosing));
				Stopbtn.setText(getString(R.string.cancelsos));
				Stopbtn.setTag("2");
		    break;
		  default : 
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_SMS_closeprogram:
		case RESULT_SMS_openprogram:		
		case RESULT_SMS_set:
			// The resultCode is the code passed to globalClass.Messagebox in
			// onRequestPermissionsResult. RESULT_SMS_set retries the countdown, and
			// RESULT_SMS_openprogram opens this app's system settings page. Any other answer
			// closes the screen, except when returning from that settings page.
			if (resultCode==RESULT_SMS_set){
				sostimerdispaly();
			}else if(resultCode==RESULT_SMS_openprogram){
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);   				
			    Uri uri = Uri.parse("package:" + getPackageName());  
			    intent.setData(uri);  
			    startActivityForResult(intent,RESULT_SMS_closeprogram);
			}else{
				if (requestCode!=RESULT_SMS_closeprogram){
					this.finish();
				}
			}
			break;
		}
	}
	
	
	
	//所有权限是否全通过
	private boolean hasAllPermissionsGranted(int[] grantResults) {
    	// An empty result array is a cancelled request and counts as not granted.
    	for (int grantResult : grantResults) {
          if (grantResult == PackageManager.PERMISSION_DENIED) {
          	return false;
          }
    }
      // An empty result array is treated as not granted even though the loop found no denial.
      return grantResults.length > 0;
    }
   
	
	//是否所有权限都应显示请求说明
	private boolean hasAllPermissionsRationale(String[] permissions) {
       for (String permission : permissions) {
           // This returns false as soon as a permission is denied and the system would show no
           // rationale for it, which picks which dialog code onRequestPermissionsResult passes on.
           if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                   && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
               return false;
           }
       }
       return true;
   	}

	
	//检查并请求权限
	private boolean checkAndRequestPermission(String[] Permission,boolean checkonly,int result) {

		List<String> lackedPermission = new ArrayList<String>();
		for (String permission:Permission){
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				lackedPermission.add(permission);
			}
		}
		// It returns true only when every permission is already granted. Otherwise it asks for
		// just the missing ones unless checkonly is set, using result as the request code.
		if(lackedPermission.size()==0){
	          return true;
		}
		if (!checkonly){
			String[] requestPermissions=new String[lackedPermission.size()];
			lackedPermission.toArray(requestPermissions);
			requestPermissions(requestPermissions, result);
		}
      return false;
	}
	
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
        case RESULT_SMS:
            if (hasAllPermissionsGranted(grantResults)) {                                                                              
            	sostimerdispaly();
            } else {
                if (!hasAllPermissionsRationale(permissions)) {
                	// Both branches show the same dialog text and differ only in the code
                	// returned. RESULT_SMS_openprogram leads to the app settings page;
                	// RESULT_SMS_set retries the request.
                	globalClass.Messagebox(Sos.this,getString(R.string.MessageTitle),getString(R.string.sos_no),getString(R.string.setpermission),"取消",1,"",RESULT_SMS_openprogram);
                   
                }else{
                	globalClass.Messagebox(Sos.this,getString(R.string.MessageTitle),getString(R.string.sos_no),getString(R.string.setpermission),"取消",1,"",RESULT_SMS_set);
                }
            }
            break;
        }
    }

    private class MyAdapter extends BaseAdapter {
    	private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@Override
		public int getCount() {
			return arraylist.size();
		}
		@Override
		public int getViewTypeCount() {
            return 1;
        }
		@Override
		public int getItemViewType(int position) {
            return 0;
        }
		@Override
		public Object getItem(int position) {
			// getItem returns the position rather than the Info, so callers must index arraylist
			// themselves.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			ViewHolder viewHolder = null;
			// Rows are inflated once and reused; the ViewHolder stored in the tag avoids repeated
			// findViewById calls.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.activity_sositem,null);
				viewHolder.name = (TextView) convertView.findViewById(R.id.nametext);
				viewHolder.phonenmuber = (TextView) convertView.findViewById(R.id.phonenumber);
				viewHolder.mark= (TextView) convertView.findViewById(R.id.mark);
				convertView.setTag(viewHolder);	
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			  viewHolder.name.setText(arraylist.get(position).Name);
			  // The name row is hidden when no contact name was found.
			  viewHolder.name.setVisibility(arraylist.get(position).Name.equals("")?View.GONE:View.VISIBLE);
			  viewHolder.phonenmuber.setText(arraylist.get(position).phoneNumber);
			  
	    	  // State 0 shows the red sendsosfail text, 1 the green sendsosok text and 2 the white
	    	  // sendsosing text. The initial -1 leaves the mark blank.
	    	  if (arraylist.get(position).state==0){
	    		  viewHolder.mark.setText(getString(R.string.sendsosfail));
	    		  viewHolder.mark.setTextColor(getResources().getColor(R.color.red));
	    	  }else if(arraylist.get(position).state==1){
	    		  viewHolder.mark.setText(getString(R.string.sendsosok));
	    		  viewHolder.mark.setTextColor(getResources().getColor(R.color.green));
	    	  }else if(arraylist.get(position).state==2){
	    		  viewHolder.mark.setText(getString(R.string.sendsosing));
	    		  viewHolder.mark.setTextColor(getResources().getColor(R.color.white));
	    	  }else{
	    		  viewHolder.mark.setText("");
	    	  }
			return convertView;
		}

	}
    
    private class Info {
        public String Name = "";
        public String phoneNumber = "";
        /**
         * -1 means not yet sent, 2 means sending, and 0 or 1 is set by the send-result callback.
         */
        public int state = -1;
    }
	public static class ViewHolder{
   	 public TextView name;
   	 public TextView phonenmuber;
   	 public  TextView mark;
   }

}
