/*
 * Wraps one SQLite database file through a static connection shared by all instances. The
 * connection is opened lazily at path + "/oldmanphone.db" the first time any method needs it. Each
 * table field holds a CREATE TABLE IF NOT EXISTS statement rather than a table name. The command
 * and select methods run that statement first, so the table exists, and then run the caller's SQL.
 * Select results come back already on their first row when they have any rows. Other helpers test
 * whether a table or a column exists, and close leaves the shared connection open.
 */
package com.example.oldmanphone;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DB {

	/**
	 * Set by the first opendatabase call and reused afterwards by every DB object.
	 */
	private static SQLiteDatabase db = null;
	private static final String DATABASE_NAME = "/oldmanphone.db";// 数据库文件名
	/**
	 * Must be set before the first database access; if it is still null, string concatenation
	 * makes the file path "null/oldmanphone.db".
	 */
	public static String path = null;

	// 个人信息表
	public final String Table_mytel = "create table if not exists  mytel(ID integer primary key,name text,tel text,registercode text,myid text,lastedittime text,psd text)";

	// 通讯录表
	public final String Table_book = "create table if not exists  book(ID integer primary key,name text,tel text,photo text)";

	public final String Table_setup = "create table if not exists setup(ID integer primary key,name text,flag integer,value text)";

	public final String Table_programlist = "create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)";

	//电话黑名单表
	public final String Table_phoneblacklist = "create table if not exists phoneblacklist(ID integer primary key,tel text)";
	
	//定位成员
	public final String Table_locationmenber = "create table if not exists locationmenber(ID integer primary key,phoneNumber text)";
	
	//定位列表
	public final String Table_locationlist = "create table if not exists locationlist(ID integer primary key,phoneNumber text,nums integer,needlocation integer)";
	
	// 信息
	public final String Table_information = "create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)";


	// 放大相关的设置
	public final String Table_zoomsetup = "create table if not exists zoomsetup(ID integer primary key,value integer)";

	// 手机声音类型设置
	public final String Table_phonesound = "create table if not exists phonesound(ID integer primary key,selindex integer)";

	// 声音文件
	public final String Table_sound = "create table if not exists sound(ID integer primary key,filename text,playstarttime integer)";

	//位置信息
	public final String Table_location = "create table if not exists location(ID integer primary key,Latitude double,Longitude double,locationtime text,Accuracy float,locationname text,address text)";

    //紧急联系人
	public final String Table_sos = "create table if not exists sos(ID integer primary key,phoneNumber text)";
	
	protected boolean opendatabase() {
		// Only the first call opens the file; a later change to path has no effect once the
		// connection exists.
		if (db == null) {
			String pathtmp = path + DATABASE_NAME;
			db = SQLiteDatabase.openOrCreateDatabase(pathtmp,null);
		}
		return true;
	}

	protected boolean opentable(String table) {
		if (opendatabase()) {
			// The argument is a create-if-not-exists statement, so running it on every access is
			// harmless when the table already exists.
			db.execSQL(table);
		}
		return true;
	}

	public void DeleteTable(String table) {
		if ( opendatabase() && table != null) {
			try {
				// The table name is passed as a bound parameter and trimmed, so " book " still
				// matches book.
				String sql = "select count(*) as c from sqlite_master where type ='table' and name =?";
				Cursor cursor = db.rawQuery(sql, new String[] { table.trim() });
				if (cursor.moveToNext()) {
					int count = cursor.getInt(0);
					if (count > 0) {
						// The drop runs only when sqlite_master lists the table; any exception is
						// swallowed and the method just returns.
						sql = "DROP TABLE " + table;
						db.execSQL(sql);
					}
				}
				cursor.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * table is one of the create statements above, e.g. Table_sound, not a table name; it is run
	 * before sql.
	 */
	public boolean db_cmd(String table, String sql) {
		if (opentable(table)) {
			db.execSQL(sql);
		}
		return true;
	}

	public boolean db_cmd(String table, String sql, String[] bindArgs) {
		if (opentable(table)) {
			db.execSQL(sql, bindArgs);
		}
		return true;
	}

	public Cursor db_select(String table, String sql) {
		Cursor cur = null;
		if (opentable(table)) {
			cur = db.rawQuery(sql, null);
			// Moving to the first row only when rows exist lets callers read columns at once after
			// checking getCount.
			if (cur.getCount() > 0) {
				cur.moveToFirst();
			}
		}
		return cur;
	}

	public Cursor db_select(String table, String sql, String[] selectionArgs) {
		Cursor cur = null;
		if (opentable(table)) {
			cur = db.rawQuery(sql, selectionArgs);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
			}
		}
		return cur;
	}
	
	public boolean isexitstable(String table) {
		boolean bexist= false;
		
		if ( opendatabase() ) {
			try {
				// A null name jumps to the catch block, so the method returns false.
				if (table == null) {
					throw new Exception();
				}
				String sql = "select count(*) as c from sqlite_master where type ='table' and name =?";
				Cursor cursor = db.rawQuery(sql, new String[] { table.trim() });
				int count = 0;
				if (cursor.moveToNext()) {
					count = cursor.getInt(0);
				}
				cursor.close();
				if( count > 0)
					bexist = true;
			}
			catch (Exception e) {
			}
		}
		return bexist;
	}


	public boolean isexitsfield(String tablename,String fieldname) {
		boolean iok = false;
		
		if ( opendatabase() ) {
		
			try {
				if (tablename == null) {
					throw new Exception();
				}
				// One row at most is enough, because only the column names are needed; an empty
				// table still reports its columns.
				String sql = "select * from " + tablename + " limit 0,1";
				Cursor cursor = db.rawQuery(sql, null);
				int columnIndex = -1;
				if( cursor != null)
				{
					columnIndex = cursor.getColumnIndex(fieldname); 
				}
				cursor.close();
				// getColumnIndex returns -1 when the column is absent, so any other index means
				// the field exists.
				if (columnIndex != -1) {
					iok = true;
				}
			} catch (Exception e) {
			}
		}
		return iok;
	}

	/**
	 * Returns without acting whether the connection is open or not, so the shared connection stays
	 * usable by later DB objects.
	 */
	public void close() {
		//不要关闭数据库连接
		if( db != null) {
			if( !db.isOpen())
			{
				return;
			}
		}
	}
}
