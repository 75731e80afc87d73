/*
 * Shows the device's position on an AMap map view. onCreate wires the buttons and forwards
 * lifecycle calls to the MapView. init centres the camera on a fixed point and then either redraws
 * the fix stored in the location table or seeds that table with a row. getlocation asks
 * locationService for a fresh fix once location permissions are held, draws it on success and
 * overwrites the stored row. A missing permission routes control through
 * onRequestPermissionsResult and, when the user must grant it in system settings, through
 * onActivityResult before getlocation is retried.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 *	高德地图   获取当前位置
 */

public class myLocation extends Activity {

	private RelativeLayout refershlayout;
	private ImageButton referbtn;
	private MapView  mapView;
	private TextView locationtxt;
	/**
	 * setposition creates and removes the marker and the circle together, so circle is non-null
	 * whenever marker is.
	 */
	private Marker marker=null;//定位图标
	
	private AMap aMap;
	private Circle circle; //定位区域
	
	private Button  setMapTypebtn;
	
	/**
	 * Position that init puts on the map; getlocation passes its fix straight to setposition
	 * without updating these fields.
	 */
	private double Latitude=0;
	private double Longitude=0;
	private String locationname="";
	private float Accuracy=0;
	
	/**
	 * Request codes: 10 for the runtime permission request, 11 and 12 for the settings round trip
	 * handled in onActivityResult.
	 */
	final int RESULT_LOCATION =10;
	final int RESULT_LOCATION_openprogram =11;
	final int RESULT_LOCATION_closeprogram =12;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
		setContentView(R.layout.activity_location);

		refershlayout=(RelativeLayout)findViewById(R.id.FrameLayout2);
		locationtxt=(TextView)findViewById(R.id.addresstext);
	
		// Stays hidden until setposition has an address to show or a location attempt fails.
		locationtxt.setVisibility(View.GONE);

		referbtn=(ImageButton)findViewById(R.id.button2);
		
		referbtn.setOnClickListener(new OnClickListener() { 
			
			@Override
			public void onClick(View v) {
				getlocation();	
			}
		});	
		
		ImageButton backbtn=(ImageButton)findViewById(R.id.returnbtn);  //返回按钮
		backbtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				
		setMapTypebtn=(Button)findViewById(R.id.setbtn);
		// The tag holds the current map mode, "1" for normal and "2" for satellite; each click
		// flips both the mode and the button label.
		setMapTypebtn.setTag("1");
		setMapTypebtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (v.getTag().toString().equals("1"))
							{
								aMap.setMapType(AMap.MAP_TYPE_SATELLITE);// 卫星地图模式
								v.setTag("2");
								setMapTypebtn.setText(R.string.MapType1);
								
							}else{
								aMap.setMapType(AMap.MAP_TYPE_NORMAL);// 平面地图模式
								v.setTag("1");
								setMapTypebtn.setText(R.string.MapType2);
							}												
						}
					});


		// 显示地图
		mapView = (MapView) findViewById(R.id.map);
		// mapView.onCreate runs before init so the map exists when getMap is called; the overrides
		// below forward each later lifecycle call to it.
		mapView.onCreate(savedInstanceState);
		init();
		// A fix is requested on every start, on top of the stored position that init drew.
		getlocation();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	
	private void init() {
		// Guard so the map is configured and the stored row read only once per AMap instance.
		if (aMap == null) {
			aMap = mapView.getMap();		
			
			aMap.setMapType(AMap.MAP_TYPE_NORMAL);// 设置普通地图模式
			aMap.getUiSettings().setScaleControlsEnabled(true);// 显示缩放级别条
			aMap.getUiSettings().setCompassEnabled(true);// 显示指南针
			
			// Zoom 3 on the fixed fallback point gives a wide starting view when nothing is
			// stored.
			int zoom=3;
			Latitude=35.926033158;
			Longitude=108.2080686;
			Accuracy=0;
			
			setcamera(Latitude,Longitude,zoom);
			
			DB  database=new DB();  // 创建数据库			 
			String sql="create table if not exists location(ID integer primary key,Latitude double,Longitude double,locationtime text,Accuracy float," +
					"locationname text,address text)"; 
			// The table is used as a single row: it is seeded below when empty and later
			// overwritten by getlocation's update, which has no WHERE clause.
			Cursor c=database.db_select(sql,"select Latitude,Longitude,locationtime,Accuracy,locationname from location limit 0,1");
			if (c.getCount()>0)
			{
				Latitude=c.getDouble(0);
				Longitude=c.getDouble(1);
				Accuracy=c.getFloat(3);
				locationname=c.getString(4);				
				zoom=17;				
				setcamera(Latitude,Longitude,zoom);
				// Accuracy -1 and an empty address make setposition draw only the marker with no
				// text; the stored name goes into the time-string slot, which is not read when the
				// address is empty.
				setposition(Latitude,Longitude,-1,locationname,"");
				
			}else{
				// Seeds the row with the fallback coordinates so the later update has a row to
				// change.
				String sql2="insert into location (Latitude,Longitude,locationtime,Accuracy,address) values (?,?,?,?,?)";
				String[] insertvalues={String.valueOf(Latitude),String.valueOf(Longitude),"",String.valueOf(Accuracy),""};
				database.db_cmd(sql, sql2, insertvalues);
			}
			
			c.close();
			database.close();			
		}
	}
	
	/**
	 * 设置相机位置
	 */
	private void setcamera(double Latitude,double Longitude,int zoom)
	{
		LatLng latLng = new LatLng(Latitude,Longitude);
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
	}
	
	/**
	 * 在地图上显示定位点
	 * @param Latitude
	 * @param Longitude
	 * @param Accuracy
	 */
	private void setposition(double Latitude,double Longitude,float Accuracy,String timestr,String address)
	{
		// Drops the previous marker and circle so only one position is drawn at a time.
		if (marker!=null) 
		{
			marker.remove();
			circle.remove();
		}
		locationtxt.setText("");
		locationtxt.setVisibility(View.GONE);
	    // Text is shown only with a non-empty address; an exception while building it leaves the
	    // label blank and hidden.
	    if (!address.equals(""))
		{
	    	try{
	    	String tmp="";
			String showtimestr=globalClass.dateformatShow(timestr);
			// The formatted time is prefixed only when it is non-empty.
			if (!showtimestr.equals("")&&(showtimestr!=null))tmp=showtimestr+" ";
			// Example: address "X", accuracy 12.5 and no time give "X  ", then the accuracy label,
			// 12.5 and the metre label; accuracy -1 leaves that suffix off.
			String infotext=tmp+address+"  "
					+ (Accuracy!=-1 ? getString(R.string.Accuracy)+Accuracy+getString(R.string.meter):"");
			
			locationtxt.setText(infotext);
			locationtxt.setVisibility(View.VISIBLE);
	    	}catch (Throwable e) {	} 
		}
		
	// 设置定位点
	    LatLng location = new LatLng(Latitude,Longitude);
	  
	    ArrayList<BitmapDescriptor> giflist = new ArrayList<BitmapDescriptor>();
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.location));
				
		MarkerOptions markerOption = new MarkerOptions().position(location)
				.title("").snippet(null).icons(giflist).period(50);
		marker = aMap.addMarker(markerOption);			
	
	// 定位区域
	    circle = aMap.addCircle(new CircleOptions().center(location)
				.radius(Accuracy*2) //2倍
				.strokeColor(Color.argb(10, 1, 1, 1))
				.fillColor(Color.argb(10, 1, 1, 1))
				.strokeWidth(1));
	}
	
		
	

	/**
	 * 使用GPS或者基站获取定位数据，换装获得的location值
	 */
	private void getlocation()
	{
		
		// Hides the label, the progress layout and the refresh button; if permissions are missing,
		// they stay hidden until the permission flow calls getlocation again.
		locationtxt.setVisibility(View.GONE);
		refershlayout.setVisibility(View.GONE);
		referbtn.setVisibility(View.GONE);
		// Below Android 6, permissions are granted at install. Otherwise checkAndRequestPermission
		// returns true only when both permissions are held, and requests the missing ones under
		// code 10 when they are not.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M
				|| checkAndRequestPermission(new String[]{"android.permission.ACCESS_FINE_LOCATION",
						"android.permission.ACCESS_COARSE_LOCATION"}, false, RESULT_LOCATION)) 	
		{
			refershlayout.setVisibility(View.VISIBLE);
			locationService.getLocation(myLocation.this,false, new locationService.MyInterface()
			{				
				@Override
				public void locationback(int result, double latitude, double longitude, float accuracy,String address) {
					// Whatever the result, the progress layout is hidden and the refresh button
					// restored.
					refershlayout.setVisibility(View.GONE);
					referbtn.setVisibility(View.VISIBLE);
					switch (result)
					{   case 1:  //定位成功
						setcamera(latitude,longitude,17);
						setposition(latitude,longitude,accuracy,"",address);		
						
						DB  database=new DB();  // 创建数据库
						String sql="create table if not exists location(ID integer primary key,Latitude double,Longitude double,locationtime text,Accuracy float,locationname text,address text)";
						// Without a WHERE clause every row is updated, here the single row that
						// init seeded.
						String sql2="update location set Latitude=?,Longitude=?,locationtime=?,Accuracy=?,locationname=?,address=?";
						String[] insertvalues={String.valueOf(latitude),String.valueOf(longitude),"",String.valueOf(accuracy),"",address};
						database.db_cmd(sql, sql2, insertvalues);
						
						database.close();	
						break;
					   // Codes -1, 0 and any other value each show a different failure message in
					   // the label.
					   case -1:
	 						locationtxt.setText(getString(R.string.location_fail)+","+getString(R.string.nolocation));
	 						locationtxt.setVisibility(View.VISIBLE);
	 						break;
					   case 0:
	 						locationtxt.setText(getString(R.string.location_fail)+","+getString(R.string.locationfail1));
	 						locationtxt.setVisibility(View.VISIBLE);
	 						break;
					   default:
	 						locationtxt.setText(getString(R.string.locationfail2));
	 						locationtxt.setVisibility(View.VISIBLE);
	 						break;
	 					
					}
				}
			});
		}	
	}
		

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	
		// Only request codes 11 and 12 are handled.
		switch (requestCode)
		{
		 case RESULT_LOCATION_openprogram:
		 case RESULT_LOCATION_closeprogram:
			// resultCode 11 opens this app's system settings page under code 12. Otherwise, a
			// return under code 12 retries getlocation and a return under code 11 closes the
			// activity.
			if (resultCode ==RESULT_LOCATION_openprogram)
			  {  //resultCode =11
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				   	intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent,RESULT_LOCATION_closeprogram);
			 }else if (requestCode ==RESULT_LOCATION_closeprogram){  //返回时
				 getlocation();
			 }else {
				finish();
				
			}
			break;
		}
		
	}

	

	/**
	 * An empty array, as after an interrupted request, counts as not granted.
	 */
	private boolean hasAllPermissionsGranted(int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return grantResults.length > 0;
	}

	// 没有权限后弹出对话框，需要确认后到设置中手动重置
	private boolean hasAllPermissionsRationale(String[] permissions) {
		for (String permission : permissions) {
			// Returns false as soon as a permission is still not granted and no rationale would be
			// shown, which covers a user who chose not to be asked again. True means every missing
			// permission can still be requested in the app.
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
					&& !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				return false;
			}
		}
		return true;
	}
	
	private boolean checkAndRequestPermission(String[] permissionName,
			boolean checkonly, int result)
	{// 判断是否具有权限，第1个参数是权限字符串数组，第2个参数：仅判断是否全部通过，没通过不再申请。第3个参数：申请结果代码
		// Collects only the permissions not yet granted, so the request below asks for just those.
		List<String> lackedPermission = new ArrayList<String>();
		for (String permissionstr : permissionName) { // 先查看是否有权限
			if (!(checkSelfPermission(permissionstr) == PackageManager.PERMISSION_GRANTED)) {// 如获取权限失败
				lackedPermission.add(permissionstr);
			}
		}
		if (lackedPermission.size() == 0)
			return true;
		else { // 如果获取权限失败，且不再检测，直接退出
			// With checkonly true the method only reports. Otherwise the request is sent and the
			// answer arrives later in onRequestPermissionsResult under the given code; either way
			// false is returned now.
			if (!checkonly) {
				String[] requestPermissions = new String[lackedPermission
						.size()];
				lackedPermission.toArray(requestPermissions);
				requestPermissions(requestPermissions, result);// 申请权限
			}
			return false;
		}
	}
	
	
	

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case RESULT_LOCATION:
		{

			// All permissions granted retries the fix; denied but still askable closes the
			// activity; denied with no rationale shows a message box offering the settings page,
			// with code 11 for the settings flow in onActivityResult.
			if (hasAllPermissionsGranted(grantResults)) {
				getlocation();
			} else if (hasAllPermissionsRationale(permissions)) {
				finish();
			} else {
				globalClass
						.Messagebox(
								this,
								getString(R.string.MessageTitle),
								getString(R.string.location_no),
								getString(R.string.setpermission), "取消", 1, "", RESULT_LOCATION_openprogram);

			}
			break;
		}
		}
	}
}
