/*
 * A full-screen camera preview used as a magnifier, with a zoom slider, torch toggle, preview
 * on/off, front/back switch and photo capture. The surface callback opens the camera through
 * openCamera. That method checks the camera permission on API 23+, opens the CameraManager driver,
 * clamps the saved zoom to the camera maximum, starts the preview and loads the viewfinder shape.
 * The zoom level and the viewfinder shape are kept in DB tables, so they survive restarts.
 * Permission replies and returns from the settings screen come back through
 * onRequestPermissionsResult and onActivityResult, which retry openCamera, send the user to
 * settings or finish.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import camera.CameraManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import view.ViewfinderView;

public class Magnifying extends Activity implements Callback{
	RelativeLayout toplayout;
	RelativeLayout bottomlayout;
	private SurfaceView surfaceView;
	/**
	 * Set true only in surfaceCreated; onResume and onPause act on the camera only when it is
	 * true.
	 */
	private boolean hasSurface=false;
	private SurfaceHolder surfaceHolder;
	private ViewfinderView viewfinderView;
	private ImageButton ledimage;
	private ImageButton previewbtn;
	/**
	 * Result of the latest openCamera call; onPause releases the camera only when true, and
	 * onResume reopens it only when false.
	 */
	private boolean openDriver=false;
	/**
	 * Static, so it outlives the activity. It is true after a successful open or a manual restart
	 * and false after the user stops the preview; onResume reopens the camera only when it is
	 * true.
	 */
	static boolean previewstate=false;
	private SeekBar seekbar ;
	/**
	 * Default zoom until onCreate reads the stored row; openCamera clamps it to the camera
	 * maximum, and setZoom stores each applied value.
	 */
	static int zoomvalue=500; 
	/**
	 * Guard for programmatic seekbar changes: set before setProgress or setMax so
	 * onProgressChanged skips setZoom once and clears the flag.
	 */
	static boolean setting=false;
	private ImageButton selphotobtn;
	private ImageButton photobtn;
	//双击检测
	long firClick=0;
	long secClick=0;
	TextView exittishitext;
	TextView tishitext;
	final int tishitext_result=1;
	final int _agreeback=4;
	private ImageView imageview;
	static int cameraId=0;
	/**
	 * Codes 60 and 70 go to requestPermissions and return in onRequestPermissionsResult; 61 to 63
	 * and 72 to 73 are handed to globalClass.Messagebox or startActivityForResult and are matched
	 * in onActivityResult against either the request code or the result code.
	 */
	final int RESULT_STARTCAMERA=60;
	final int RESULT_STARTCAMERA_set=61;
	final int RESULT_STARTCAMERA_openprogram=62;
	final int RESULT_STARTCAMERA_closeprogram=63;
	final int RESULT_WRITE_EXTERNAL_STORAGE=70;
	final int RESULT_WRITE_EXTERNAL_STORAGE_openprogram=72;
	final int RESULT_WRITE_EXTERNAL_STORAGE_closeprogram=73;
	/**
	 * Static handle created in onCreate and shared by setZoom, openCamera and
	 * onContextItemSelected.
	 */
	static DB database;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_magnifying);
		// Opens TishiActivity with request code 1; on return, onActivityResult only redraws the
		// viewfinder.
		Button btntipsbtn=(Button) findViewById(R.id.button1);
		btntipsbtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				Intent bintent=new Intent();
				bintent.setClass(Magnifying.this, TishiActivity.class);
				startActivityForResult(bintent, 1);	
			}
		});
		ledimage=(ImageButton) findViewById(R.id.led_image);
		ledimage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a flash, a red notice shows for 3 seconds and then the text colour
				// reverts to black; otherwise the torch is toggled and any exception is swallowed.
				if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
					tishitext.setText(getString(R.string.noled));
				    tishitext.setTextColor(getResources().getColor(R.color.red));
				    tishitext.setVisibility(View.VISIBLE);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							tishitext.setVisibility(View.GONE); 
							tishitext.setTextColor(getResources().getColor(R.color.black));
						}
					}, 3000L);	
				}
				else
				try {
					CameraManager.get().TORCHonoff(ledimage);
				} catch (Exception e) {
				}
			}
		});
		previewbtn=(ImageButton) findViewById(R.id.previewbtn);
		previewbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When previewing, stops the preview and hides the shutter. Otherwise it restarts
				// the preview and reapplies the stored zoom if a camera object exists, or runs the
				// full openCamera path (permission and setup) if none does.
				if(CameraManager.get().previewing){
					CameraManager.get().stopPreview(); 
					previewbtn.setImageResource(R.drawable.previewoff);
					photobtn.setVisibility(View.GONE); 
					previewstate=false;
				}
				else{
					if(CameraManager.get().camera!=null){
						CameraManager.get().startPreview();
						setZoom(zoomvalue);
						previewbtn.setImageResource(R.drawable.previewon);
						photobtn.setVisibility(View.VISIBLE); 
						previewstate=true;
					}
					else{
						 openDriver=openCamera(surfaceHolder,cameraId); 
					}
					viewfinderView.postInvalidate();
				}
			}
		});
		seekbar = (SeekBar) findViewById(R.id.seekBar1);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override 
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// User drags call setZoom; a change caused by the code itself is skipped because
				// setting is true, and the flag is reset either way.
				if(!setting)
				setZoom(progress);
				setting=false;
			}
		});
		selphotobtn=(ImageButton) findViewById(R.id.selphotobtn);
		selphotobtn.setVisibility(View.GONE);
		selphotobtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between camera ids 0 and 1; the current driver is stopped and closed
				// before openCamera opens the other id.
				cameraId=cameraId==0?1:0;
				CameraManager.get().stopPreview();
				CameraManager.get().closeDriver(); 
				openDriver=openCamera(surfaceView.getHolder(),cameraId); 
			}
		});
		photobtn=(ImageButton) findViewById(R.id.photobtn);
		photobtn.setOnClickListener(new OnClickListener() { 
			@Override 
			public void onClick(View v) {
				photoimage();
			}
		});
		// Camera.getNumberOfCameras needs API 9; the switch button, hidden above, appears only
		// when more than one camera exists.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
			int cameracount=Camera.getNumberOfCameras();
			if(cameracount>1){
				selphotobtn.setVisibility(View.VISIBLE);
			}
		}
		
		imageview=(ImageView) findViewById(R.id.imageView1);
		imageview.setVisibility(View.GONE);
		imageview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The thumbnail's tag is read as a file path. An existing file is sent as the
				// "imageslist" extra to Bitimageform; otherwise the thumbnail is hidden and a
				// notice shows for 3 seconds.
				File file = new File(imageview.getTag().toString());
				if (file.isFile()&&file.exists())
				{
					Intent intent;
					intent=new Intent();
					intent.putExtra("imageslist", imageview.getTag().toString());
					intent.setClass(Magnifying.this, Bitimageform.class);
					startActivity(intent);
				}
				else {
					tishitext.setText(getString(R.string.imageisnoexists));
					tishitext.setVisibility(View.VISIBLE);
					v.setVisibility(View.GONE);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							tishitext.setVisibility(View.GONE);
						}
					}, 3000L);
				}
			}
		});
		//读取value;
		String createzoomtable="create table if not exists zoomsetup(ID integer primary key,value integer)"; 
		// The table is created if absent and the first row's value restores the zoom. If the table
		// is empty, a row holding the current default is inserted, so the unfiltered update in
		// setZoom has a row to change.
		database=new DB();
		String sqlstr="select value from zoomsetup limit 0,1";
		Cursor rs= database.db_select(createzoomtable,sqlstr);
		if(rs.moveToFirst()){
			zoomvalue=rs.getInt(rs.getColumnIndex("value"));
			rs.close(); 
		}
		else {
			rs.close(); 
			sqlstr="insert into zoomsetup (value) values (?)";
			String[] object={String.valueOf(zoomvalue)}; 
			database.db_cmd(createzoomtable, sqlstr, object);
		}
		toplayout=(RelativeLayout) findViewById(R.id.toplayout);
		bottomlayout=(RelativeLayout) findViewById(R.id.bottomlayout);
		// Must run before the surface callback, which reaches CameraManager.get() through
		// openCamera.
		CameraManager.init(getApplication());
		viewfinderView=(ViewfinderView) findViewById(R.id.viewfinder_view);
		viewfinderView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean touch_result=false;
				// Double tap on ACTION_DOWN. With firClick=1000, a down at 1300 gives 300 < 500,
				// so both bars toggle and firClick resets to 0. A down at 1700 gives 700, so 1700
				// becomes the new first tap. Only the second tap of a pair returns true.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(firClick==0){
						firClick=System.currentTimeMillis(); 
					}
					else {
						long nowtimes=System.currentTimeMillis();
						if(nowtimes-firClick<500L){
							firClick=0; 
							//双击
							toplayout.setVisibility(toplayout.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
							// Copies the top bar's new visibility so both bars always show or hide
							// together.
							bottomlayout.setVisibility(toplayout.getVisibility());
							viewfinderView.postInvalidate();
							touch_result=true;
						}
						else {
							firClick=System.currentTimeMillis();
						}
					}
					break;
				default:
					break;
				}
				return touch_result;
			}
		});
		surfaceView=(SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder=surfaceView.getHolder();
		// Push-buffer type is required for camera preview on pre-Honeycomb devices; newer systems
		// set it automatically.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);		
		exittishitext=(TextView) findViewById(R.id.exittishi);
		exittishitext.setVisibility(View.GONE); 
		tishitext=(TextView) findViewById(R.id.tishitext);
		tishitext.setVisibility(View.GONE);
		// Samples at the normal sensor rate; the rounded angle it keeps is passed to takePicture.
		mAlbumOrientationEventListener = new AlbumOrientationEventListener(Magnifying.this,SensorManager.SENSOR_DELAY_NORMAL);;
	    if (mAlbumOrientationEventListener.canDetectOrientation()) {
	        mAlbumOrientationEventListener.enable();
	    }
	    // A long press on the viewfinder opens the screen-shape menu built in onCreateContextMenu.
	    registerForContextMenu(viewfinderView);
	}
	/**
	 * CameraManager returns the zoom it actually applied. If that differs from the request or from
	 * the slider, the slider is moved with setting=true so no second setZoom follows. For example,
	 * a request of 800 that yields 600 moves the slider to 600. The applied value is then written
	 * to every zoomsetup row, since the update has no where clause.
	 */
	private void setZoom(int value){
		int realzoom = CameraManager.get().setZoom(value);
		if (realzoom!=value||seekbar.getProgress()!=realzoom) {
			setting=true;
			seekbar.setProgress(realzoom);
		}
		zoomvalue=realzoom;
		String createzoomtable="create table if not exists zoomsetup(ID integer primary key,value integer)"; 
		String sqlstr="update zoomsetup set value=?";
		String[] object={String.valueOf(zoomvalue)}; 
		database.db_cmd(createzoomtable, sqlstr, object);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Delayed 200 ms. It reopens the camera only if the surface exists, the preview was on and
		// the driver is closed, sets the preview icon from the outcome, and re-enables the
		// orientation listener.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(hasSurface&&previewstate){
					if(!openDriver)
					openDriver=openCamera(surfaceHolder,cameraId);
					if(openDriver){
						previewbtn.setImageResource(R.drawable.previewon);
					}
					else {
						previewbtn.setImageResource(R.drawable.previewoff);
					}
				}
				mAlbumOrientationEventListener.enable();
			}
		}, 200L);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {  
	 
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(!hasSurface){
			hasSurface=true;
			openDriver=openCamera(holder,cameraId); 
			 }
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public ViewfinderView getViewfinderView(){
		return viewfinderView;
	}
	public void drawViewfinder(){
		viewfinderView.drawViewfinder();
	}
	
	@Override
	protected void onPause() {
		super.onPause();	
		// Delayed 180 ms. If the camera is open, it resets the torch and preview icons, stops the
		// preview and releases the driver, and clears openDriver so onResume reopens it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() { 
				if(hasSurface&&openDriver){
					ledimage.setImageResource(R.drawable.torch_off);
					previewbtn.setImageResource(R.drawable.previewoff);
					CameraManager.get().stopPreview(); 
					CameraManager.get().closeDriver();	
					openDriver=false;
				}
				mAlbumOrientationEventListener.disable();
			}
		}, 180L);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy(); 
		// Releases the driver here too, for the case where the delayed onPause runnable has not
		// run yet.
		CameraManager.get().closeDriver();
		mAlbumOrientationEventListener.disable();
		System.gc();
	}
	
	/**
	 * Returns true only when the driver opened and the preview started. A false return either
	 * means a failure, which shows a dialog for RuntimeException and stays silent for IOException,
	 * or means a permission request is pending.
	 */
	private boolean openCamera(SurfaceHolder holder,int camid) {
		boolean camerastate=false;
		// When permission is missing, this also fires the request; the reply in
		// onRequestPermissionsResult calls openCamera again.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			camerastate=checkAndRequestPermission(new String[]{Manifest.permission.CAMERA}, false,RESULT_STARTCAMERA);
		}
		else {
			camerastate=true;
		}
		if (camerastate) { 
			try {
				CameraManager.get().openDriver(holder,camid);
			} catch (IOException ioe) {
				return false; 
			} catch (RuntimeException e) {
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
					// The dialog carries code 62; its reply reaches onActivityResult, which can
					// open the app's settings page.
					globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.opendriverfail1), getString(R.string.setpermission), getString(R.string.button_close),1,"",RESULT_STARTCAMERA_openprogram);	
				}
				else {
					globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.opendriverfail), getString(R.string.setpermission), getString(R.string.button_close),1,"",RESULT_STARTCAMERA_openprogram);
				}
				return false;
			}
			// setMax can clamp the current progress and fire onProgressChanged, so setting
			// suppresses that call. If the maximum is 30 and the stored zoom is 500, the zoom
			// becomes 30 and is applied by setZoom after the preview starts.
			setting=true;
			int maxzoom = CameraManager.get().getmaxZoom();
			seekbar.setMax(maxzoom); 
			zoomvalue=zoomvalue>maxzoom?maxzoom:zoomvalue;
			CameraManager.get().startPreview();
			setting=false;
			setZoom(zoomvalue);
			// Stretches the preview surface to the full display size in pixels.
			RelativeLayout.LayoutParams    params=(RelativeLayout.LayoutParams)surfaceView.getLayoutParams();
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			params.height=dm.heightPixels; 
			params.width=dm.widthPixels;
			surfaceView.setLayoutParams(params);
			holder.setKeepScreenOn(true);
			// The torch button shows only for camera id 0, and switching to id 1 resets its icon
			// to off.
			ledimage.setVisibility(camid==0?View.VISIBLE:View.GONE);
			if (camid==1) {
				ledimage.setImageResource(R.drawable.torch_off);
			}
			previewbtn.setImageResource(R.drawable.previewon);
			photobtn.setVisibility(View.VISIBLE);
			String creattable="create table if not exists setup(ID integer primary key,name text,flag integer,value text)";
			// The setup row with flag 4 holds the viewfinder shape. If it is missing, a row with
			// the current shape is inserted and the help screen opens, so help appears on the
			// first successful open.
			String sqlstr="select value from setup where flag='"+4+"'";
			Cursor rs=database.db_select(creattable, sqlstr);
			if (rs.moveToFirst()) {
				ViewfinderView.screentype=rs.getInt(rs.getColumnIndex("value"));
				viewfinderView.postInvalidate();
				rs.close();
			}
			else {
				rs.close();
				sqlstr="insert into setup (value,flag) values (?,?)";
				String[] object={String.valueOf(ViewfinderView.screentype),String.valueOf(4)};
				database.db_cmd(creattable, sqlstr, object);
				Intent bintent=new Intent();
				bintent.setClass(this, TishiActivity.class);
				startActivityForResult(bintent, 1);	
			}
			 previewstate=true; 
			return true;
		}
		else {
			//没有权限，已请求权限
			return false;
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			viewfinderView.postInvalidate();
			break;
		case RESULT_STARTCAMERA_closeprogram://验证是否开启权限 相机权限
		case RESULT_WRITE_EXTERNAL_STORAGE_closeprogram://验证是否开启权限 写入权限
		case RESULT_STARTCAMERA_openprogram://打开系统权限设定
		case RESULT_WRITE_EXTERNAL_STORAGE_openprogram://打开系统权限设定
		case RESULT_STARTCAMERA_set://使用设置框内的 打开系统权限设定
			{
				// Result 61, or a return from settings that was started with code 63, retries the
				// camera after 500 ms.
				if(resultCode==RESULT_STARTCAMERA_set||requestCode==RESULT_STARTCAMERA_closeprogram){
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							openDriver=openCamera(surfaceHolder,cameraId); 
						}
					}, 500L);
				}
				else if(resultCode==RESULT_STARTCAMERA_openprogram||resultCode==RESULT_WRITE_EXTERNAL_STORAGE_openprogram){
					Intent intent= new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					if(resultCode==RESULT_STARTCAMERA_openprogram)
						startActivityForResult(intent, RESULT_STARTCAMERA_closeprogram);
					else 
						startActivityForResult(intent, RESULT_WRITE_EXTERNAL_STORAGE_closeprogram);
				}
				else if(requestCode==RESULT_STARTCAMERA_set||requestCode==RESULT_STARTCAMERA_openprogram){
					finish();
				}
				else if(requestCode==RESULT_WRITE_EXTERNAL_STORAGE_closeprogram){
					if (checkAndRequestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, true, 0)) {
						globalClass.Messagebox(this, getString(R.string.MessageTitle), "已成功授权，现在可以拍照了", "", "",2,"",0);
					}
					else {
						globalClass.Messagebox(this, getString(R.string.MessageTitle), "仍没有授权", "", "",1,"",0);
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) { 
		// Item ids 1 to 3 equal the screentype values, and the active shape gets a check mark.
		menu.setHeaderTitle(getString(R.string.lovesetup));
		menu.add(0, 1, 0,getString(R.string.allscreen)+(ViewfinderView.screentype==1?"√":""));
		menu.add(1, 2, 0,getString(R.string.fangscreen)+(ViewfinderView.screentype==2?"√":""));
		menu.add(0, 3, 0,getString(R.string.yuanscreen)+(ViewfinderView.screentype==3?"√":""));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The chosen item id becomes the shape directly and is written to the setup row with flag
		// 4.
		ViewfinderView.screentype=item.getItemId();
		String creattable="create table if not exists setup(ID integer primary key,name text,flag integer,value text)";
		String sqlstr="update setup set value=? where flag=?";
		String[] object={String.valueOf(ViewfinderView.screentype),String.valueOf(4)};
		database.db_cmd(creattable, sqlstr, object);
		viewfinderView.postInvalidate();
		return true;
	} 
	private class AlbumOrientationEventListener extends OrientationEventListener {

        public AlbumOrientationEventListener(Context context) {
            super(context);
        }

        public AlbumOrientationEventListener(Context context, int rate) {
			super(context, rate);
		}

		@Override
        public void onOrientationChanged(int orientation) {
			// Rounds to the nearest multiple of 90 degrees: 300 gives 345/90=3, which is 270; 330
			// gives 375/90=4, which is 360, and the modulo turns it into 0.
			if (orientation == ORIENTATION_UNKNOWN)
                return;

			Orientation = (orientation + 45) / 90 * 90;
			Orientation = Orientation % 360; // 360 回到 0
        }
    }
	
	/**
	 * Static angle written by the listener and read by photoimage.
	 */
	private static int Orientation=0;    
	private AlbumOrientationEventListener mAlbumOrientationEventListener;
	/**
	 * A photo needs mounted external storage and, on API 23+, write permission. If the permission
	 * is missing, a request fires and no picture is taken, so the user must press again after
	 * granting. The success text is set before takePicture, which also receives the notice view.
	 */
	private void photoimage(){
		boolean photostate=false;
		if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			tishitext.setText(getString(R.string.nophoto));
		    tishitext.setTextColor(getResources().getColor(R.color.red)); 
		    tishitext.setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					tishitext.setVisibility(View.GONE); 
					tishitext.setTextColor(getResources().getColor(R.color.black));
				}
			}, 3000L);		
		}
		else {	
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
				photostate=checkAndRequestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, false,RESULT_WRITE_EXTERNAL_STORAGE);
			}
			else {
				photostate=true;
			}
			if (photostate) {
				tishitext.setText(getString(R.string.saveok));
				CameraManager.get().takePicture(imageview,Orientation,tishitext);
			}
		}
	}
	/**
	 * An empty array, a cancelled request, counts as not granted.
	 */
	private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return grantResults.length > 0;
	}
	/**
	 * True only when a rationale should be shown for every permission (true for an empty array).
	 * After a denial, a false means the system will not ask again, and callers then offer the
	 * settings page.
	 */
	private boolean hasAllPermissionsRationale(String []permissions) {
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return false;
            }
        }
        return true;
	}
	//判断权限
	private boolean checkAndRequestPermission(String[] permissionName,boolean checkonly,int result){
		boolean permissiongranted=false;
		List<String> lackedPermission=new ArrayList<String>();
		for (String permission : permissionName) {
			if (!(checkSelfPermission(permission)==PackageManager.PERMISSION_GRANTED)) {
				lackedPermission.add(permission);
			}
		}
		if (lackedPermission.size()==0) {
			permissiongranted=true;
		}
		else{
			if (!checkonly) {
				String []temparray=new String[lackedPermission.size()];
				lackedPermission.toArray(temparray);	
				requestPermissions(temparray, result);
			}
		}
		return permissiongranted;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case RESULT_STARTCAMERA://相机权限
			{
				// A grant reopens the camera. After a denial with no rationale, the dialog carries
				// code 62 to lead to settings; otherwise a plain notice is shown.
				if (hasAllPermissionsGranted(grantResults)) {
					openDriver=openCamera(surfaceHolder,cameraId); 
				}
				else {
					if(!hasAllPermissionsRationale(permissions))
					globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.opendriverfail), getString(R.string.setpermission), "退出",1,"",RESULT_STARTCAMERA_openprogram);
					else
					{
						globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.opendriverfail), "", "",1,"",0);
					}
				}
			}
			break;
		case RESULT_WRITE_EXTERNAL_STORAGE:// 写入权限
			{
				// Same pattern for storage: a grant only shows a notice, because no photo was
				// taken, and the settings route uses code 72.
				if (hasAllPermissionsGranted(grantResults)) {
					globalClass.Messagebox(this, getString(R.string.MessageTitle), "已授权，现在可以去拍照了", "", "",2,"",0);
				}
				else {
					if(!hasAllPermissionsRationale(permissions))
						globalClass.Messagebox(this, getString(R.string.MessageTitle), "没有拍摄照片保存在相册权限，请先授权", getString(R.string.setpermission), "取消",1,"",RESULT_WRITE_EXTERNAL_STORAGE_openprogram);
					else
					{
						globalClass.Messagebox(this, getString(R.string.MessageTitle), "没有拍摄照片保存在相册权限，拍照失败", "", "",1,"",0);
					}
				}
			}
			break;
		default:
			break;
		}
	}
}
