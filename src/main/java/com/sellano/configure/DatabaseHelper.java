/*
 * Creates and migrates the SQLite database that Configure reads and writes. onCreate builds the
 * base, users, currentuser and friends tables and seeds one base row, so a fresh install starts at
 * VERSION with no migration run. onUpgrade walks each version step from the old version to the new
 * one, dispatching on the step's starting version.
 */
package com.sellano.configure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// 数据库帮助
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; each new step
	 * needs its own case in update.
	 */
	private static final int VERSION = 2;
	private static final String DBNAME = "feiyun";
	private static final String BASETAB = "select * from base"; // 基本配置查询

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public DatabaseHelper(Context context, String name) {
		this(context, name, null, VERSION);
	}

	public DatabaseHelper(Context context) {
		this(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table base(bootstart int,lastuser text,lastserver text,servers text,notification int)");
		db.execSQL("insert into base(bootstart,lastuser,lastserver,servers,notification) values (1,'','','',0)");
		
		db.execSQL("create table users(user text primary key,password text,wifiDial integer,G3Dial integer,hbautoanswer int,area text,isShowNum integer,keyTone integer)");
		db.execSQL("create table currentuser(user text primary key,password text,server text,sessionid text)");
		db.execSQL("create table friends(user text primary key,picture text,signature text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		// Example: a database at version 1 opened with VERSION 2 runs update(db, 1) once; going
		// from 1 to 3 would run steps 1 and 2 in that order.
		for (int i = oldversion; i < newversion; ++i)
			update(db, i);
	}

	private void update(SQLiteDatabase db, int oldversion) {
		switch (oldversion) {
		case 1:
			update1(db);
			break;
		}
	}
	
	//从版本1升级：重置用户拨号设置为默认值
	private void update1(SQLiteDatabase db) {
		// No where clause, so every stored account is reset.
		db.execSQL("update users set wifiDial=2,G3Dial=1,hbautoanswer=1");
	}

}
