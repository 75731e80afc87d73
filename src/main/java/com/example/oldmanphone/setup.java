/*
 * Stores app settings as string values in a setup table keyed by an integer flag, one of the
 * constants below. getsetupinfo reads a value back and returns an empty string when no row exists.
 * savesetupinfo inserts or updates the row for a flag. Both methods create the table on demand
 * through DB.
 */
package com.example.oldmanphone;

import android.database.Cursor;

/*
 *  存放各类设置值
 */


public class setup {
	
	public static final int callbookonly=1;  // 电话簿联系人开启
	public static final int enabledloction=2;  // 开启后，来电带出位置
	public static final int calldefaultform=3;  // 电话簿分2行，来电窗口的样式
	public static final int showmode=4;  // 全窗口变换显示模式   1-标准模式，2-全蓝底，3-呼吸,4-亮度渐变
	public static final int answerCall=5;  //摘机，0-提示语音和短信，1-只语音提示，2-邀请消息
	public static final int windowstype=6;  //来电窗口   0-默认，1-自动调出
	public static final int programebtn=7;  //授权按钮，0-没有，1-已授权
	public static final int sossmstxt=8;  //紧急联系人短信格式
	public static final int lockscreen=9;  //是否解开屏幕加锁控制
	public static final int huanglidate=10;  //黄历交互显示日期时间
	public static final int huanglivalue=11;  //黄历显示的内容
	public static final int baoshi=12;  //是否报时，1-按默认,其他不启用
	public static final int baoshihour=13;  //是否报时,时段设置，24个小时，默认全时段
	public static final int windowstype_color=14;  // 来电窗口样式   
	public static final int lastruntime=15;  //最后一次运行时间，用于判断是否更新系统状态
	public static final int jisuan=16;  //是否启动计算
	public static final int _launcher=17;  //桌面启动器
	public static final int system_launcher=18;  //系统默认桌面启动器
	public static final int telselect=19;  //是否显示号码选择框,0-显示，其他不显示
	public static final int bohaoform=20;     //拨号页面样式  0-按联系人样式 1-表盘样式,2-直接显示
	public static final int callrecordform=21; //自动语音识别,1-来电结束后，如果有短信，就进行读取短信及自动识别
	public static final int _day=22; 
	public static final int smsLastid=23;  //上次读取短信的最后id，如果id号变化，就需要读取短信；且短信是有添加序号的
	public static final int _fontsize=24;  //通用字号大小设置 0-小字体  1-中字体  2-大字体
	public static final int conatctshowtype=25;  //联系人列表排序模式，0-显示开头为上，1-显示开头为下，2-取消排序，3-按姓名，4-按拨出时间排序
	
	public static final int tishisetup=26; 
	public static final int adname=27;  
	public static final int appid=28;  
	public static final int postid=29;   //用于广告
	public static final int adinittime=30;   //广告启用时间，如30分钟内，不重复广告
	public static final int agree=31;   //是否同意隐私协议，未同意的，不启用功能
	
	/**
	 * Opens and closes its own DB connection on each call; a missing flag yields "", so callers
	 * cannot tell it apart from a stored empty value.
	 */
	public static String getsetupinfo(int flag)
	{     
		String value="";
		String sql="create table if not exists setup(ID integer primary key,name text,flag integer,value text)";
		DB database=new DB(); 
		// The flag is an int, so building the query by concatenation only ever inserts digits.
		Cursor c=database.db_select(sql,"select value from setup where flag="+flag);
		if (c.getCount()>0){
			value=c.getString(0);  		
		}	
		c.close();
		database.close();	
		return value;
	}
	
	public static boolean savesetupinfo(String value,int flag)
	{   
		String sql="create table if not exists setup(ID integer primary key,name text,flag integer,value text)";
		DB database=new DB(); 
		
		String sql2="";
		Cursor c=database.db_select(sql,"select value from setup where flag="+flag);
		// An unchanged value returns true without writing.
		if (c.getCount()>0){  
			String tmp=c.getString(0);  
			if (tmp.equals(value)) { //和之前相等，就无需重新赋值，只要返回真即可
				c.close();
				database.close();
				return true;
			}
			// An existing flag gets an update; a flag gets a row inserted only on its first save.
			sql2=" update setup set value=? where flag=?";
			
		}else{			
			sql2=" insert into  setup (value,flag) values (?,?)";
		}
		c.close();
		
		// Values are bound in the statement's order, value then flag, for both the update and the
		// insert.
		String[] insertvalues={value,String.valueOf(flag)};
		database.db_cmd(sql, sql2, insertvalues);
		
		database.close();	
		// The result is true on every path.
		return true;
	}

}
