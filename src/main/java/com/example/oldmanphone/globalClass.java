/*
 * Static helpers shared by the app's activities. systeminit must run first: it stores the activity
 * in myactivity, sets DB.path and the StaticValue directories, creates those directories and
 * records the screen size. Most other methods then use myactivity for strings, contact queries,
 * permission checks and starting activities. Callphone screens each outgoing call with the
 * emergency list, inblacklist and searchphone, which match the number in every form produced by
 * phoneNumberformat, and then either dials through Callphonenow or opens a prompt screen.
 * addinformation stores a row in the local information table and notifies the single listener
 * registered through infoback.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class globalClass {
	/**
	 * Display size in pixels, filled by systeminit and 0 until then.
	 */
	public static int screenwidth=0;  
	public static int screenheight=0;  
	/**
	 * Activity recorded by systeminit. Most helpers here use it as their context, and Messagebox
	 * falls back to it.
	 */
	public static Activity myactivity=null;
    /**
     * Request codes for startActivityForResult. Messagebox uses okbtn_result as the code whenever
     * it is given a result of 0.
     */
    public static final int cancelbtn_result = 20001;
    public static final int okbtn_result = 20000;
    public static final int setlauncher = 20002;
    public static final int _setting =20003;
    public static final int _editdesktop =20004;
    public static final int _infoformback =20005;
	/**
	 * Starts the Messagebox activity with the texts and options as extras, launching it from
	 * msgactivity or, when that is null, from myactivity. Appending "" turns a null text into the
	 * string "null" rather than a null extra. The request code is result, or okbtn_result when
	 * result is 0, so the caller's onActivityResult can tell which box answered.
	 */
	public static void Messagebox(Activity msgactivity,String title,String messagetxt,String okbtntxt,String cancelbtntxt,int icontype, String resultvalue,int result) 
	{
		Activity myact;
		if(msgactivity==null)
			myact=myactivity;
		else
			myact=msgactivity;
		Intent msgintent = new Intent();
		// REORDER_TO_FRONT brings an already running Messagebox in the task to the front instead
		// of stacking another instance.
		msgintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		msgintent.setClass(myact, Messagebox.class);
		msgintent.putExtra("title", title+"");
		msgintent.putExtra("messagetxt", messagetxt+"");
		msgintent.putExtra("okbtntxt", okbtntxt+"");
		msgintent.putExtra("cancelbtntxt", cancelbtntxt+"");
		msgintent.putExtra("icontype", icontype);
		msgintent.putExtra("resultvalue", resultvalue);
		msgintent.putExtra("resultCode", result);
		myact.startActivityForResult(msgintent,(result==0 ? okbtn_result: result));
	}
	
	/**
	 * Returns the type of the active network as reported by ConnectivityManager, for example
	 * TYPE_WIFI. It returns -1 when the service is missing or when no network is active and
	 * available.
	 */
	public static int Scannetword(Activity myact)
	{
		int ret=-1;
		ConnectivityManager con = (ConnectivityManager) myact.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (con == null)
			return ret;
		NetworkInfo workinfo = con.getActiveNetworkInfo();
		if (workinfo == null || !workinfo.isAvailable()) {
			return ret;
		} else {
			// 获取当前网络的类型
			ret=workinfo.getType();
		}
		return ret;
	}
	
	/********************************************************************
	 日期显示处理（转为此刻的前、昨、前天或者日期和星期、时间等）
	 *********************************************************************/
	public static String dateformatShow(String time){
		// Parses time as yyyy-MM-dd HH:mm and compares its date with today. Today gives " HH:mm"
		// with a leading space, and yesterday or the day before give the matching string resource
		// plus the time. Other dates in the current year give MM/dd HH:mm, and earlier years give
		// yyyy/MM/dd HH:mm. Input that fails to parse is returned unchanged.
		try {
			
			SimpleDateFormat simpleDate=new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault());
			java.util.Date date=null;
			
			date=simpleDate.parse(time);
			
			Calendar calendar = Calendar.getInstance();
			Calendar calendar1=Calendar.getInstance();   //前一天的日期
			Calendar calendar2=Calendar.getInstance();   //前天的日期
			
			calendar.setTime(date);
			calendar1.setTime(date);
			// calendar1 and calendar2 move the message date forward by one and two days; if either
			// then equals today, the message is from yesterday or the day before. Calendar.add
			// rolls over month and year ends, so a message from the last day of a month still
			// counts as yesterday on the first of the next.
			calendar1.add(Calendar.DATE, 1);
			calendar2.setTime(date);
			calendar2.add(Calendar.DATE, 2);
			
			//消息生成日期的年、月、日
			int year=calendar.get(Calendar.YEAR);
			int month=calendar.get(Calendar.MONTH)+1;
			int day=calendar.get(Calendar.DAY_OF_MONTH);
			
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so weekday is 0 to 6 with
			// Sunday as 0, which is why case 0 reads week7.
			int weekday=calendar.get(Calendar.DAY_OF_WEEK)-1;
			
			
			String hour=String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
			// Pads to two digits, e.g. hour 7 becomes "07".
			if(hour.length()==1)
				hour="0"+hour;
			String minute = String.valueOf(calendar.get(Calendar.MINUTE));
			if(minute.length()==1)
				minute="0"+minute;
			
			
			//当前系统的年、月、日同比较
			Calendar calendar3= Calendar.getInstance();
			calendar3.setTime(new Date());
			int yearnow=calendar3.get(Calendar.YEAR);
			int monthnow=calendar3.get(Calendar.MONTH)+1;
			int daynow=calendar3.get(Calendar.DAY_OF_MONTH);

			//展示日期时间内容
			String datetime="";
			String weekdaystr="";
			// 星期的文字只被读取，不会加入显示内容
			switch(weekday){
			case 0:
			   myactivity.getString(R.string.week7);
				break;
			case 1:
				myactivity.getString(R.string.week1);
				break;
			case 2:
				myactivity.getString(R.string.week2);
				break;
			case 3:
				myactivity.getString(R.string.week3);
				break;
			case 4:
				myactivity.getString(R.string.week4);
				break;
			case 5:
				myactivity.getString(R.string.week5);
				break;
			case 6:
				myactivity.getString(R.string.week6);
				break;
			}
			
			if((year==yearnow) &&(month==monthnow) && (day==daynow)){   //当天消息
					datetime=datetime+" "+hour+":"+minute;
				
				}else if((calendar1.get(Calendar.YEAR)==yearnow) && ((calendar1.get(Calendar.MONTH)+1)==monthnow) && calendar1.get(Calendar.DAY_OF_MONTH)==daynow){
					datetime=myactivity.getString(R.string.yesterday);
					datetime=datetime+weekdaystr+" "+hour+":"+minute;
					
				}else if((calendar2.get(Calendar.YEAR)==yearnow) && ((calendar2.get(Calendar.MONTH)+1)==monthnow) && calendar2.get(Calendar.DAY_OF_MONTH)==daynow){
					datetime=myactivity.getString(R.string.daybefore);
					datetime=datetime+weekdaystr+" "+hour+":"+minute;
					
				}
				else {
					
					// Month and day are padded the same way as the time, e.g. March 5 gives 03/05.
					String month1 = String.valueOf(month);
					if(month1.length()==1)
						month1= "0" + month1;
					String day1 = String.valueOf(day);
					if(day1.length()==1)
						day1= "0" + day1;
					if(year==yearnow)
					   datetime = month1 + "/" + day1 + weekdaystr + " " + hour + ":" + minute;
					else
					   datetime = year + "/" + month1 + "/" + day1 + weekdaystr + " " + hour + ":" + minute;
				}
			
			return datetime;
			
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return time;
			
	}
	
	               //判断是否是手机号码
	public  static boolean isMobileNO(String mobiles) {
		  // Matches exactly 11 digits that begin with 1 followed by a digit from 3 to 9, e.g.
		  // 13812345678. A number with separators or a +86 prefix does not match;
		  // clearphoneNumberformat removes those.
		  Pattern p = Pattern.compile("^1[3-9]\\d{9}$");
		  Matcher m = p.matcher(mobiles);
		  return  m.matches();
	} 
	
	/**
	 * Returns the MD5 digest of the UTF-8 bytes of str as 32 lowercase hex characters, or an empty
	 * string if the algorithm or encoding is unavailable.
	 */
	public static String stringtoMD5(String str){
		String ret="";
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes("UTF-8"));
			byte[] encryption =md.digest();
			StringBuffer strBuf = new StringBuffer();
			for (int i = 0; i < encryption.length; i++) {
			// "0xff &" first turns the signed byte into 0 to 255, so -1 becomes ff. A value below
			// 0x10 yields a single hex digit, so a leading 0 keeps two characters per byte.
			if (Integer.toHexString(0xff & encryption[i]).length() == 1)
					strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
			else
				    strBuf.append(Integer.toHexString(0xff & encryption[i]));
			}
			ret=strBuf.toString();
			
		} catch (NoSuchAlgorithmException  e) {
		} catch (UnsupportedEncodingException e) {
		}
		
		return ret;
	}
	
	
              //打电话
	public static void Callphone(String phoneNumber) {
		// A number on the emergency list skips the blacklist and contact checks and goes straight
		// to the system EmergencyDialer component with ACTION_CALL.
		if (!Arrays.asList(StaticValue.getemergencyphone()).contains(phoneNumber)) {
			boolean inblacktel=globalClass.inblacklist(phoneNumber);
			// A blacklisted number, or one that searchphone does not report as found (0 or -1),
			// opens the callblacktishi screen with the number and a reason text instead of
			// dialing.
			if(inblacktel || (globalClass.searchphone(phoneNumber, true)!=1)){
				//显示提示界面
				Intent bintent = new Intent();
				bintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				bintent.putExtra("phoneNumber", phoneNumber);
				if(inblacktel)
					bintent.putExtra("titext",myactivity.getString(R.string.callblacktishi));
				else
					bintent.putExtra("titext", myactivity.getString(R.string.callkunowtishi));
				bintent.setClass(myactivity, callblacktishi.class);
				myactivity.startActivity(bintent);
			}else{
				Callphonenow(myactivity,phoneNumber);
			}
		} else {
			ComponentName comp = new ComponentName("com.android.phone",
					"com.android.phone.EmergencyDialer");
			Intent intent = new Intent("android.intent.action.CALL", Uri
					.parse("tel:" + phoneNumber));
			intent.setComponent(comp);
			myactivity.startActivity(intent);
		}
	}
	
             // 打电话
	public static boolean Callphonenow(Context myact,String phoneNumber){
		// Places a call with ACTION_CALL and returns true once the activity is started. On Android
		// 6 and later it first requires the CALL_PHONE runtime permission, checked against
		// myactivity rather than myact, and returns false without dialing if it is missing. Any
		// exception from starting the activity also yields false.
		boolean ret=false;
		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String[] permissionName = new String[] { Manifest.permission.CALL_PHONE };
				ret = checkPermission(permissionName);
				if (!ret)
					return false;
			}else
				ret=true;
			
		Intent intent = new Intent("android.intent.action.CALL", Uri
					.parse("tel:" +phoneNumber));
			myact.startActivity(intent);
			}catch(Exception e){
				ret=false;
			}
		return ret;
	}
	
	public static void systeminit(Activity myact) {
		DB.path = myact.getFilesDir().getPath();
		// Assigned before the screen-metrics call below, which reads myactivity rather than myact.
		globalClass.myactivity = myact;
		StaticValue.setcachedir(myact.getCacheDir().getPath());
		StaticValue.setphotodir(myact.getApplicationContext().getFilesDir()
				.getAbsolutePath() + "/photo");
		StaticValue.setsounddir(myact.getApplicationContext().getFilesDir()
				.getAbsolutePath() + "/voice");
		StaticValue.setappicondir(myact.getApplicationContext().getFilesDir()
				.getAbsolutePath() + "/appicon");

		// 创建录音的目录
		String soundpath = StaticValue.getsounddir();
		File filesound = new File(soundpath);
		// mkdir creates only the last directory level; that is enough because getFilesDir already
		// creates the files directory.
		if (!filesound.exists())
			filesound.mkdir();
		String photopath = StaticValue.getphotodir();

		// 创建存放照片的目录
		File filephoto = new File(photopath);
		if (!filephoto.exists())
			filephoto.mkdir();
		// 创建存放应用图标的目录
		String appiconpath = StaticValue.getappicondir();
		File fileappicon = new File(appiconpath);
		if (!fileappicon.exists())
			fileappicon.mkdir();

		// 获取当前屏幕的大小
		DisplayMetrics dm = new DisplayMetrics();
		myactivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenheight = dm.heightPixels;
		screenwidth = dm.widthPixels;
	}

	public static void Vibrate(final Activity act) {
		Vibrator vib = (Vibrator)act.getSystemService(act.VIBRATOR_SERVICE);
		 // Waits 10 ms, then vibrates for 100 ms; a repeat index of -1 plays the pattern once.
		 long[] pattern = {10,100 }; 
		       vib.vibrate(pattern,-1);
	}
	
	
	/**
	 * Removes dashes, spaces and a leading +86, then returns five variants. For example, "+86
	 * 138-1234-5678" yields 13812345678, 138-1234-5678, +8613812345678, +86138-1234-5678 and the
	 * original input. When the stripped number is not 11 characters long, the first four entries
	 * are all the stripped number.
	 */
	public static String[] phoneNumberformat(String phonenum){
		 String newphonenum=phonenum.replace("-", "").replace(" ", "");   //去掉所有的分割符，换成最基本的
		 if(newphonenum.length()>3 && newphonenum.substring(0, 3).equals("+86"))
			 newphonenum=newphonenum.substring(3);
		 //返回的值有五个，第一个是11位的手机号码，2第二个是手机号的3、4、4格式，3第三个是“+86”开头的手机号，4第四个是“+86”开头的3、4、4手机号，5第五个是原来的手机号
		 String phone11=newphonenum;
		 String phoneformat=newphonenum;
		 String phone86=newphonenum;
		 String phoneformat86=newphonenum;
		 if(newphonenum.length()==11){
		 phoneformat=newphonenum.substring(0, 3)+"-"+newphonenum.substring(3, 7)+"-"+newphonenum.substring(7);
		 phone86="+86"+newphonenum;
		 phoneformat86="+86"+phoneformat;
		 } 
		 String[] retphone=new String[]{phone11,phoneformat,phone86,phoneformat86,phonenum};
		 return retphone;
	}
	
	/**
	 * Applies the same normalization as phoneNumberformat but returns only the bare number, e.g.
	 * "+86 138 1234 5678" gives 13812345678.
	 */
	public static String clearphoneNumberformat(String phonenum){
		 String newphonenum=phonenum.replace("-", "").replace(" ", "");   //去掉所有的分割符，换成最基本的
		 if(newphonenum.length()>3 && newphonenum.substring(0, 3).equals("+86"))
			 newphonenum=newphonenum.substring(3);
		return newphonenum;
	}
	
	/**
	 * Holds a single listener: registering through infoback replaces any earlier one, and
	 * cancelinfoback clears it.
	 */
	private static InfoInterface infointerface=null; 
	public interface InfoInterface {  
		public void infoback();
	}
	
	
               //将信息资讯写入本地
	public static void addinformation(String infotype,String title,String txt){
		// Appends a row stamped with the current minute, creating the information table first if
		// it does not exist. It then passes 1 to StaticValue.setinfonums and calls the listener if
		// one is set.
		DB db=new DB();
		//当前的时间
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault());
		String time=simpleDateFormat.format(new Date(System.currentTimeMillis())); 
		
		
		String sqlstr="insert into information (infotype,title,txt,readyet,time) values (?,?,?,?,?)";
		// Values bind in the column order of the insert statement, and readyet is stored as 1.
		String[] param=new String[]{infotype, title, txt, "1",time};
		//若不存在，则创建
		db.db_cmd("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)", sqlstr, param);
		db.close();
		StaticValue.setinfonums(1);
		if(infointerface!=null)
		   infointerface.infoback();
	}

	public static void infoback(InfoInterface myinterface){
		infointerface=myinterface;
	}

	public static void cancelinfoback(){
		infointerface=null;
	}
	
	/**
	 * Builds one "tel=?" clause per variant from phoneNumberformat, joined with or, so a blacklist
	 * entry stored in any of the five forms matches. It returns true when at least one row is
	 * found.
	 */
	public static boolean inblacklist(String phonenum){
		boolean ret=false;
		DB db=new DB();
	    String[] phone=phoneNumberformat(phonenum);
	    String sqlstr="select tel from phoneblacklist where ";
	    String where="";
	    for(int i=0;i<phone.length;i++){
		   if(!where.isEmpty())
			  where=where+" or ";
	
		   where=where+" tel=? ";
	    }
	   sqlstr=sqlstr+where;
	   // The create statement lets the query run even on a first start, when the phoneblacklist
	   // table does not exist yet.
	   Cursor cursor=db.db_select("create table if not exists phoneblacklist(ID integer primary key,tel text)", sqlstr, phone);
	   if (cursor.getCount() > 0){
			cursor.close();
			db.close();
			return true;
		}else{
			cursor.close();
			db.close();
			ret=false;
		}
	   return ret;
	}
	
               //到本地通讯录中去查找数据
	public static  int searchphone(String phonenum,boolean callscan){
		// Returns 1 when the number is found in the contacts, or when callscan is true and the
		// callbookonly setting is not "1". It returns 0 when nothing matches or the cursor is
		// null. It returns -1 when READ_CONTACTS is missing, when the query returns unexpected
		// columns, or when anything throws.
		int ret=-1;
		try {

			if(setup.getsetupinfo(setup.callbookonly).equals("1") || !callscan){  //非电话扫描，则查看是否授权电话查询
			Cursor cursor;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String[] permissionName = new String[] { Manifest.permission.READ_CONTACTS };
				boolean result = checkPermission(permissionName);
				if (!result) {
					return -1;
				}
			}

			String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
			String sql="";
			String[] retphone=phoneNumberformat(phonenum);
			for(int i=0;i<retphone.length;i++){
			   if(!sql.isEmpty())
				   sql=sql+" or ";
			   // data1 holds the number in phone data rows. Spaces are stripped in SQL so that a
			   // stored "138 1234 5678" matches the plain variant, while dashed forms are covered
			   // by the dashed variants.
			   sql=sql+" REPLACE(data1,' ','') =?";
			}
			cursor = myactivity.getContentResolver().query(
			   ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, sql,retphone,null);
			ret=0;
			if (cursor != null) {
				// A column count that differs from the one-column projection counts as a failed
				// lookup, and the number is stored as an information row of type 3.
				if(projection.length!=cursor.getColumnCount()){   //查不到字段，返回-1
					ret=-1;
					cursor.close();
		    		//将此异常信息收集起来
				    globalClass.addinformation("3", "", phonenum);
				    return ret;
				}else if(cursor.getCount()>0)
					ret=1;  
				else
					ret=0;
			
				cursor.close();
			}
			}else
				ret=1;  //未开启通讯录查询的拨号，直接放行
		} catch (Exception e) {
			ret=-1;
		}
		return ret;
	}

	/**
	 * Creates path if needed (one level only) and writes bm as a JPEG at quality 80 to
	 * path/fileName. FileOutputStream truncates any existing file. Returns path + "/" + fileName,
	 * or null after an I/O error.
	 */
	public static String saveimage(Bitmap bm, String path,String fileName) {
		String imagename = null;

		// 目录不存在则创建
		File file = new File(path);
		if (!file.exists())
			file.mkdir();
		try {

			File myCaptureFile = new File(path, fileName); // 图像保存到磁盘卡
			myCaptureFile.createNewFile();

			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(myCaptureFile));
			try {
				// 实现图像压缩
				bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);

				bos.flush();
			} finally {
				bos.close();
			}

			// 返回保存后的图像路径
			imagename = path + "/" + fileName;

		} catch (IOException e) {

			e.printStackTrace();
		}
		return imagename;
	}

	
	   /**
	    * Returns false at the first permission not granted to myactivity; an empty array returns
	    * true.
	    */
	   private static boolean checkPermission(String[] permissionName) {
			for (String item : permissionName) {
				if (myactivity.checkSelfPermission(item) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}

			return  true;
	    }

}
