/*
 * Records a voice clip into a named sound file after a short countdown. onCreate reads the target
 * name from the "soundfile" extra and, on API 23 and later, makes sure RECORD_AUDIO is granted
 * before showfinish runs. showfinish, re-posted through mHandler, counts down and then starts
 * RecordManager. recordercheck polls every 50 ms until the time limit, the end of recording or
 * quiet after speech. It then stops the recorder, copies soundtmp.amr to the named file, stores
 * the play start offset in the sound table and finishes. A denied permission leads either to the
 * app settings screen or straight to finish.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Record extends Activity{
	/**
	 * Each showfinish call decrements it; from 4 the screen shows 3, 2 and 1 one second apart, the
	 * microphone at 0, and recording starts at -1.
	 */
	private int delaytime=4;
	private TextView tishitext,volume;
	private static String soundfile;
	private RelativeLayout relativelayout,layouthuatong;
	/**
	 * voiceheard records whether any sound was picked up; cancelrecorder is set in onDestroy so a
	 * pending callback neither starts nor continues recording.
	 */
	private boolean voiceheard=false,cancelrecorder=false;
	final int RESULT_Recorder=10;// 申请录音授权的状态码
	final int RESULT_Recorder_closeprogram=11;// 权限不够关闭程序

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_record);
		relativelayout=(RelativeLayout)findViewById(R.id.relativelayout1);
		tishitext=(TextView)findViewById(R.id.textView1);
		volume=(TextView)findViewById(R.id.volume);
		layouthuatong=(RelativeLayout)findViewById(R.id.layouthuatong);
		layouthuatong.setVisibility(View.GONE);
		relativelayout.setVisibility(View.GONE);
		cancelrecorder=false;
		Bundle bundle=getIntent().getExtras();  
		if (bundle!=null){
			soundfile=bundle.getString("soundfile");
			// Before API 23 no runtime check is made; otherwise the countdown starts here only
			// when the permission is already held, and after a request it starts from
			// onRequestPermissionsResult.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkAndRequestPermission(new String[]{Manifest.permission.RECORD_AUDIO},false,RESULT_Recorder)) 
				showfinish();
		}
		else finish();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Set before stopping so a handler callback still queued finds the flag and does nothing
		// further.
		cancelrecorder=true;
		if (RecordManager.playing) RecordManager.stopPlay();
		if (RecordManager.Recording) RecordManager.stopRecorder();
	}

	// countdown before recording starts, then shows the microphone and starts the recorder
	private void showfinish(){
		// Trace from 4: 4→3 shows "3" and waits 1 s, 3→2 and 2→1 the same, 1→0 hides the count,
		// shows the microphone and waits 250 ms, and 0→-1 starts the recorder.
		delaytime=delaytime-1;
		if (delaytime>0){
			relativelayout.setVisibility(View.VISIBLE);
			tishitext.setText(String.valueOf(delaytime));
			mHandler.postDelayed(countdownrunnable, 1000);
		}
		else if (delaytime==0) {
			relativelayout.setVisibility(View.GONE);
			layouthuatong.setVisibility(View.VISIBLE);
			mHandler.postDelayed(countdownrunnable, 250);
		}
		else if (delaytime<0&&cancelrecorder==false){
			// Recording starts only once, because no further countdown is posted after this
			// branch.
			mHandler.removeCallbacks(countdownrunnable);
			RecordManager.startRecorder(volume);
			voiceheard=false;
			recordercheck();
		}
	}
	
	private final Handler mHandler=new Handler(); 
	private Runnable countdownrunnable=new Runnable(){
        @Override
        public void run() {
        	showfinish();
        }
    };

    // keeps recording until 10 seconds pass or the voice goes quiet, then saves the file
    private void recordercheck(){
    	if (cancelrecorder==false){
	    	// voiceheard turns true once maxdb exceeds 1
	    	// and then stays true.
	    	if (!voiceheard) voiceheard=(RecordManager.maxdb>1);
	    	// Keeps polling while under MAX_LENGTH and still recording, as long as no voice has
	    	// been heard or the volume is at least 2; after speech with maxdb 5, a reading of
	    	// volume 1 ends the take.
	    	if (System.currentTimeMillis()-RecordManager.StartTime<RecordManager.MAX_LENGTH&&RecordManager.Recording&&(!voiceheard||RecordManager.volume>=2))
	    		recorderHandler.postDelayed(recordercheckrunnable, 50);
	    	else {
	    		recorderHandler.removeCallbacks(recordercheckrunnable);
	    		if (RecordManager.Recording){
	    			// A stopRecorder result of 0 is treated as no sound captured, and nothing is
	    			// copied or stored.
	    			int result=RecordManager.stopRecorder();
	    			if (result==0){
	    				globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.nosound), "", "", 1, "", 0);
	    			}
	    			else {
			    		// The recorder's output in soundtmp.amr is copied over the named file; any
			    		// older file of that name is deleted first.
			    		String fromfile = StaticValue.getsounddir()+"/soundtmp.amr";
			    		String filename = StaticValue.getsounddir()+"/"+soundfile;
			    		File file=new File(fromfile);
			    		if (file.exists()){
			    			File file2=new File(filename);
			    			if (file2.exists()) file2.delete();
			    			try {
			    				FileInputStream fosfrom = new FileInputStream(fromfile);
			    				FileOutputStream fosto = new FileOutputStream(filename);
			    				byte[] buffer = new byte[1024];
			    				int c;
			    				// Copies in 1 KB chunks until read returns -1 at end of file.
			    				while ((c = fosfrom.read(buffer)) > 0) {
			    					fosto.write(buffer, 0, c);
			    				}
			    				fosfrom.close();
			    				fosto.close();
			    				String sqlstr;
			    				// The file name is spliced into the query, so single quotes are
			    				// doubled; the update or insert that follows binds it as an
			    				// argument instead.
			    				sqlstr="select filename from sound where filename='"+String.valueOf(soundfile).replace("'", "''")+"'";
			    				DB database=new DB();
			    				Cursor rs=database.db_select("create table if not exists sound(ID integer primary key,filename text,playstarttime integer)", sqlstr);
			    				// An existing row for the file is updated; otherwise a new one is
			    				// inserted.
			    				if (rs.getCount()>0) sqlstr="update sound set playstarttime=? where filename=?";
			    				else sqlstr="insert into sound (playstarttime,filename) values (?,?)";
			    				rs.close();
			    				// The stored value is the milliseconds between StartTime and
			    				// RecordManager.playstarttime, narrowed to int.
			    				int playstarttime=(int)(RecordManager.playstarttime-RecordManager.StartTime);
			    				String[] arg={String.valueOf(playstarttime),soundfile};
			    				database.db_cmd("create table if not exists sound(ID integer primary key,filename text,playstarttime integer)", sqlstr, arg);
			    				database.close();
			    				globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.recorderok), "", "", 2, "", 0);
			    				Intent intent=new Intent();
			    				// Result code 1 is set only on this success path; every path below
			    				// still reaches finish().
			    				setResult(1, intent);
			    			} catch (FileNotFoundException e) {
			    				e.printStackTrace();
			    				globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.recorderfail), "", "", 1, "", 0);
			    			} catch (IOException e) {
			    				e.printStackTrace();
			    				globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.recorderfail), "", "", 1, "", 0);
			    			}
			    		}
	    			}
	    		}
	    		else{
	    			globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.recorderfail), "", "", 1, "", 0);
	    		}
	    		finish();
	    	}
    	}   	
    }
    
    private Runnable recordercheckrunnable=new Runnable(){
        @Override
        public void run() {
        	recordercheck();
        }
    };
    
	private final Handler recorderHandler=new Handler(); 
	
	@Override   
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		try{
			super.onActivityResult(requestCode, resultCode, data); 
            switch(requestCode) { 
            // The message box in onRequestPermissionsResult passes RESULT_Recorder as its request
            // code; a reply with the same result code opens this app's settings page, and any
            // other reply finishes.
            case RESULT_Recorder: 
                if(resultCode==RESULT_Recorder) {
                	Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    				intent.setData(Uri.parse("package:" + getPackageName()));
    				startActivityForResult(intent, RESULT_Recorder_closeprogram); 
                }
                else finish();
                break;
            case RESULT_Recorder_closeprogram: 
                // Coming back from the settings page always closes the screen; the permission is
                // checked again only when the screen is opened anew.
                finish();
                break;
            default: 
                break; 
          } 
		}catch(Exception e){
			e.printStackTrace();
		}
    } 
	
    /**
     * An empty array, a cancelled request, counts as not granted.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
		// An empty array counts as not granted, because only the length test after the loop can
		// return true.
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return grantResults.length > 0;
	}

	/**
	 * True only when every permission would show a rationale; for a denied permission, false
	 * usually means the user chose not to be asked again.
	 */
	private boolean hasAllPermissionsRationale(@NonNull String[] permissions) {
        for(String permission : permissions) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when every permission is already held; when checkonly is false it requests
     * the missing ones and returns false, and the answer arrives in onRequestPermissionsResult
     * under the request code in result.
     */
    private boolean checkAndRequestPermission(@NonNull String[] permissionName, boolean checkonly,int result){
        List<String> lackedPermission = new ArrayList<>();
        boolean permissiongranted=false;
        for (String permission:permissionName){
            if (checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(permission);
            }
        }
        if (lackedPermission.size()==0){
            permissiongranted=true;
        }
        else if (!checkonly){
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, result);
        }
        return permissiongranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RESULT_Recorder:
                if(hasAllPermissionsGranted(grantResults)) {
                    showfinish();
                } else {
                    // When the system will not ask again, a message box offers the settings page;
                    // otherwise the screen just closes.
                    if (!hasAllPermissionsRationale(permissions)) {
                        globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.read_Permissions_no), getString(R.string.setpermission), "取消", 1, "", RESULT_Recorder);
                    }
                    else finish();
                }
                break;
        }
    }
	
}
