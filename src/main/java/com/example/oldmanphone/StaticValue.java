/*
 * A process-wide static store of directory paths, update details, counters and flags that other
 * classes set and read through plain getter and setter pairs. Two helpers derive values from
 * stored settings: getwindowscolor maps the window colour setting to a background drawable, and
 * getfontsize scales a base text size by the font-size setting.
 */
package com.example.oldmanphone;

public class StaticValue {
	/**
	 * The directory paths have no initial value and stay null until their setters are called,
	 * unlike the update strings, which start empty.
	 */
	private static String cachedir;
	//声音
	private static String sounddir;
    //照片
    private static String photodir;
    //程序
    private static String appicondir;
	//更新
	private static String updatetxt = "";
	//更新文件目录
	private static String updatefilepath = "";
	//新版本
	private static String newappversion = "";
	//版本号
	private static String appversion = "";
	//未接电话数量
	private static int weijiephone = 0;
	//系统忙
	private static boolean systembusy = false;
	//窗口类型变换
    private static int windowstypechange = 1;
  //信息数量
    private static int infonums = 0;
  //短信数量
    private static int smsnums = 0;
    //更新中
    private static boolean updating = false;
    //暗屏中
    private static boolean screenoff = false;
    //程序
    private static boolean changeprogramlist = false;
    
    public static void setcachedir(String val)
    {
    	cachedir = val;
    }
    
    public static String getcachedir()
    {
    	return cachedir;
    }
    
    //照片
    public static void setphotodir(String val)
    {
    	photodir = val;
    }
    
    public static String getphotodir()
    {
    	return photodir;
    }
    
    public static void setsounddir(String val)
    {
    	sounddir = val;
    }
    
    public static String getsounddir()
    {
    	return sounddir;
    }
    
    public static void setappicondir(String val)
    {
    	appicondir = val;
    }
    
    public static String getappicondir()
    {
    	return appicondir;
    }
    
    //新版本
    public static void setnewversion(String val)
    {
    	newappversion = val;
    }
    
    public static String getnewversion()
    {
    	return newappversion;
    }
    
    public static void setupdatefilepath(String val)
    {
    	updatefilepath = val;
    }
    
    public static String getupdatefilepath()
    {
    	return updatefilepath;
    }
    
    public static void setupdatetxt(String val)
    {
    	updatetxt = val;
    }
    
    public static String getupdatetxt()
    {
    	return updatetxt;
    }
    
    //版本号
    public static void setupversion(String val)
    {
    	appversion = val;
    }
    
    public static String getversion()
    {
    	return appversion;
    }
    
    //紧急电话
    public static String[] getemergencyphone(){
    	// A new array is built on each call, so a caller that changes it does not affect other
    	// callers.
    	String[] phone=new String[]{"110","119","120","122","12395"};
		return phone;    	
    }
    
    public static void setuweijiephone(int val)
    {
    	weijiephone = val;
    }
    
    public static int getweijiephone()
    {
    	return weijiephone;
    }
    
    public static void setsystembusy(boolean val)
    {
    	systembusy = val;
    }
    
    public static boolean getsystembusy()
    {
    	return systembusy;
    }
    
    public static void setwindowstypechange(int val)
    {
    	windowstypechange = val;
    }
    
    public static int getwindowstypechange()
    {
    	return windowstypechange;
    }
    
  //设定项设定值
  	public static int getwindowscolor(int type)
  	{
  		// type 0 selects its own background only for settings "4", "5" and "6"; other types get
  		// the second choice in those cases.
  		int color = R.drawable.back4;
  		String value = setup.getsetupinfo(setup.windowstype_color);
  		if(value.equals("2"))
  		{
  			color = R.drawable.back4;
  		}
  		else if(value.equals("3"))
  		{
  			color = R.drawable.back6;
  		}
  		else if(value.equals("4"))
  		{
  			//数字键盘的背景有单独设定值
  			if(type==0)
  				color = R.drawable.back3;
  			else
  				color = R.drawable.back4;				
  		}
  		else if(value.equals("5"))
  		{
  			if(type==0)
  				color = R.drawable.back4;
  			else
  				color = R.drawable.back5;
  		}
  		else if(value.equals("6"))
  		{
  			//数字键盘的背景有单独设定值
  			if(type==0)
  				color = R.drawable.back4;
  			else
  				color = R.drawable.back6;				
  		}
  		else
  		{
  			// Any value other than "2" to "6", including an empty one, falls back to back3.
  			color = R.drawable.back3;
  		}
  		return color;
  	}
  	
  	public static void setinfonums(int val)
    {
  		infonums = val;
    }
    
    public static int getinfonums()
    {
    	return infonums;
    }
    
    public static void setsmsnums(int val)
    {
    	smsnums = val;
    }
    
    public static int getsmsnums()
    {
    	return smsnums;
    }
    
  //更新中
    public static void setupdating(boolean val)
    {
    	updating = val;
    }
    public static boolean getupdating()
    {
    	return updating;
    }
  //画面OFF
    public static void setscreenoff(boolean val)
    {
    	screenoff = val;
    }
    public static boolean getscreenoff()
    {
    	return screenoff;
    }
	public static String getbaoshidefault() {
		// Builds a 24-character string of 0/1 flags: positions 0 to 5 and 23 are "0", and
		// positions 6 to 22 are "1".
		String[] str = {"0","0","0","0","0","0","1","1","1","1","1","1","1","1","1","1","1","1","1","1","1","1","1","0"};
		String strtext = "";
		for(int i=0;i<str.length;i++)
			strtext += str[i];
		return strtext;
	}	
	
  //程序列表改变
    public static void setchangeprogramlist(boolean val)
    {
    	changeprogramlist = val;
    }
    public static boolean getchangeprogramlist()
    {
    	return changeprogramlist;
    }
    
    
    public static int getfontsize(int scanvalue)
    {
    	float scannum = 0;
    	//基础文本大小
    	float fontsizedefault = 28;
    	try{
    		// Example with setting "20" and offset -8: 20/100*2-0.2 = 0.2, then 28+28*0.2 = 33.6,
    		// then 33.6-8 = 25.6, cut to 25 and rounded down to the even 24. Setting "100" with
    		// offset -6 gives 78.4-6 = 72.4, which becomes 72.
    		String scan = setup.getsetupinfo(setup._fontsize);
    		// An unset setting is treated as "20".
    		if(scan.equals("")) scan="20";
    		//算出 0.2--1.8 的数值
    		scannum = (Float.parseFloat(scan)/100)*2-0.2f;
    		//基础大小*数值
    		scannum = fontsizedefault+fontsizedefault*scannum;
    		
    		//取偶数
    		scan = String.valueOf((int)(scannum+scanvalue)/2*2);
    		scannum = Float.parseFloat(scan);
    		//最小、最大数值
    		if(scannum<18)scannum=18;
    		// The result is clamped to 18 to 96 after rounding.
    		if(scannum>96)scannum=96;
    		return (int)scannum;
    	}
    	catch(Exception ex){
    		// A setting that cannot be parsed gives the base size of 28.
    		return (int)fontsizedefault;
    	}
    }
}
