/*
 * Persists the app's settings in the local SQLite database and hands them out as plain holder
 * objects. Each read or write method builds its own DatabaseHelper, runs its queries and closes
 * cursor and database before returning, so no connection or state is shared between calls. Three
 * tables are used: currentuser for the active session, base for app-wide flags, and users for
 * per-account settings keyed by user. Writes first select from the target table and then choose
 * update or insert, so a row is created on first save and replaced afterwards.
 */
package com.sellano.configure;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellano.service.Endpoint;

//配置文件管理
public class Configure {
	//服务器地址: 系统属性 sellano.server
	private static final String SERVER = System.getProperty("sellano.server", "203.0.113.10");
	//交易服务器地址
	public static final String TransactionAddress = SERVER;
	//MMS服务器地址
	public static final String MMSADDRESS = SERVER;
	//发送注册短信的格式:                                                                             
	public static final String SMSFORMAT = "帐户%s的验证码是";                                           
	//RSA加密公钥
	public static final String RSAPUBKEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCOkcw4azlRuFYBCy9zjs6Rg8lgxI/v8gL5i0O6FI8YN96vqAFFSHmNw+edhFWeoMN8AZD54xhYwK27LP54xFEEe/tTzk9Uv1lHm7S7p/rjWqskp+zkCuU4EiwLKbf8uVTRsdnci0ZXQagzIC488TSANRLs62a7cMQ3CIf60tFotQIDAQAB";
	//web地址
	public static final String WEBURL = "http://" + SERVER + "/";
	
	//当前用户
	public static class CurrentUser {
		public String user;
		public String password;
		public String server;
		/**
		 * Unlike the other fields, sessionid is not passed through String.valueOf on write, so a
		 * null here is stored as SQL NULL rather than the text "null".
		 */
		public String sessionid;
		@Override
		public String toString() {
			return "CurrentUser [user=" + user + ", password=" + password
					+ ", server=" + server + ", sessionid=" + sessionid + "]";
		}
	}
		
	/**
	 * readBaseConf overwrites all five fields in both of its branches, so these initial values
	 * matter only for instances built elsewhere.
	 */
	public static class BaseInfo { // 基本信息
		public boolean bootStart = false; // boot自动启动
		public String lastUser; // 最后用户
		public String lastServer; // 最后服务器
		public String servers; // 服务器
		public boolean notification = false; // 通知
		@Override
		public String toString() {
			return "BaseInfo [bootStart=" + bootStart + ", lastUser="
					+ lastUser + ", lastServer=" + lastServer + ", servers="
					+ servers + ", notification=" + notification + "]";
		}
	}
	
	//用户设置
	public static class UserInfo {
		public String user = "";
		public String password = "";
		/**
		 * These defaults are what readUserInfo returns for a user with no stored row; they match
		 * the values update1 resets existing rows to (wifiDial 2, G3Dial 1, hbautoanswer 1).
		 */
		public int wifidial = 2;//默认为2
		public int G3Dial = 1;//默认为1
		public int hbAutoanswer = 1;//默认为1
		public int isShowNum = 1;//是否显示号码，默认为1
		public int keyTone = 1;//键盘声音，默认为1
		public String area = ""; // 归属地
		@Override
		public String toString() {
			return "UserInfo [user=" + user + ", password=" + password
					+ ", area=" + area 
					+ ", wifidial=" + wifidial
					+ ", G3Dial=" + G3Dial 
					+ ", hbAutoanswer=" + hbAutoanswer 
					+ ", isShowNum=" + isShowNum 
					+ ", keyTone=" + keyTone + "]";
		}
	}
	
	/**
	 * Returns null when currentuser is empty; otherwise only the first row is read, which is the
	 * only row writeCurrentUser keeps.
	 */
	public static CurrentUser readCurrentUser(Context context) {
		CurrentUser currentUser = null;
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.query("currentuser",
				null, null, null, null, null, null);
		if (cursor.moveToNext()) { // 存在当前用户
			currentUser = new CurrentUser();
			currentUser.user = cursor.getString(cursor.getColumnIndex("user"));
			currentUser.password = cursor.getString(cursor.getColumnIndex("password")); 
			currentUser.server = cursor.getString(cursor.getColumnIndex("server"));
			currentUser.sessionid = cursor.getString(cursor.getColumnIndex("sessionid"));
		} 
		cursor.close();
		db.close();
		return currentUser;
	}
	
	public static void writeCurrentUser(Context context, CurrentUser curretUser) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from currentuser", null);
		if (cursor.moveToNext()) { // 存在当前用户
			// The update has no where clause, so it overwrites every row; because the insert
			// branch runs only on an empty table, these methods keep at most one row.
			// String.valueOf turns a null user, password or server into the text "null".
			db.execSQL("update currentuser set user=?,password=?,server=?,sessionid=?",
					new Object[] {
							String.valueOf(curretUser.user),
							String.valueOf(curretUser.password),
							String.valueOf(curretUser.server),
							curretUser.sessionid });
		} else {
			db.execSQL("insert into currentuser(user,password,server,sessionid) values (?,?,?,?)",
					new Object[] {
							String.valueOf(curretUser.user),
							String.valueOf(curretUser.password),
							String.valueOf(curretUser.server),
							curretUser.sessionid });
		}
		cursor.close();
		db.close();
	}
	
	/**
	 * After this, readCurrentUser returns null until writeCurrentUser inserts a row again.
	 */
	public static void deleteCurrentUser(Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("delete from currentuser");
		db.close();
	}
	
	public static BaseInfo readBaseConf(Context context) {
		BaseInfo baseInfo = new BaseInfo();
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		Cursor cursor = db.query("base", null, null, null, null, null, null);
		if (cursor.moveToNext()) { // 存在基本信息
			// Flags are stored as ints; any nonzero value reads as true.
			baseInfo.bootStart = cursor.getInt(cursor.getColumnIndex("bootstart")) != 0;
			baseInfo.lastUser = cursor.getString(cursor.getColumnIndex("lastuser"));
			baseInfo.lastServer = cursor.getString(cursor.getColumnIndex("lastserver"));
			baseInfo.servers = cursor.getString(cursor.getColumnIndex("servers"));
			baseInfo.notification = cursor.getInt(cursor.getColumnIndex("notification")) != 0;
		} else {
			// Fallback for a missing base row, matching the row onCreate seeds: bootstart 1, empty
			// strings, notification 0.
			baseInfo.bootStart = true;
			baseInfo.lastUser = "";
			baseInfo.lastServer = "";
			baseInfo.servers = "";
			baseInfo.notification = false;
		}
		cursor.close();
		db.close();
		
		return baseInfo;
	}
	
	/**
	 * Opens a readable connection since it only queries. When no row matches, the result keeps
	 * UserInfo's defaults with only user set to the argument.
	 */
	public static UserInfo readUserInfo(Context context, String user) {
		UserInfo userInfo = new UserInfo();
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db
				.rawQuery("select * from users where user=?", new String[] { String.valueOf(user) });
		if (cursor.moveToNext()) {
			userInfo.user = cursor.getString(cursor.getColumnIndex("user"));
			userInfo.password = cursor
					.getString(cursor.getColumnIndex("password"));
			userInfo.wifidial = cursor.getInt(cursor.getColumnIndex("wifiDial"));
			userInfo.G3Dial = cursor.getInt(cursor.getColumnIndex("G3Dial"));
			userInfo.hbAutoanswer = cursor.getInt(cursor.getColumnIndex("hbautoanswer"));
			userInfo.area = cursor.getString(cursor.getColumnIndex("area"));
			userInfo.isShowNum = cursor.getInt(cursor.getColumnIndex("isShowNum"));
			userInfo.keyTone = cursor.getInt(cursor.getColumnIndex("keyTone"));
			// Null columns become empty strings so that writeUserInfo can call length() on area
			// without a null check.
			if (userInfo.area == null)
				userInfo.area = "";
			if (userInfo.password == null)
				userInfo.password = "";
		} else {
			userInfo.user = user;
		}
		cursor.close();
		db.close();
		return userInfo;
	}
	
	public static void writeBaseConf(Context context, BaseInfo base) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from base", null);
		if (cursor.moveToNext()) { // 存在基本信息
			// Boolean flags are written into the SQL text as 1 or 0, while the three strings are
			// bound as parameters.
			db.execSQL("update base set bootstart="
					+ (base.bootStart ? "1" : "0") 
					+ ",lastuser=?,lastserver=?,servers=?,notification="
					+ (base.notification ? "1" : "0"),
					new Object[] {
							String.valueOf(base.lastUser),
							String.valueOf(base.lastServer),
							String.valueOf(base.servers) });
		} else {
			db.execSQL("insert into base(bootstart,lastuser,lastserver,servers,notification) values (?,?,?,?,0)",
					new Object[] {
							base.bootStart ? "1" : "0",
							String.valueOf(base.lastUser),
							String.valueOf(base.lastServer),
							String.valueOf(base.servers) });
		}
		cursor.close();
		db.close();
	}
	
	/**
	 * Precondition: area must not be null, and user must not be null when area is empty, because
	 * length() is called on them. An empty area is filled in on the caller's object itself before
	 * saving.
	 */
	public static void writeUserInfo(Context context, UserInfo userInfo) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"select * from users where user=?", new String[] { String.valueOf(userInfo.user) });
		
		//归属地
		if (userInfo.area.length() == 0) {
		    String dbFile = context.getFilesDir().getPath() + "/phone.db";
		    String nameFile = context.getFilesDir().getPath() + "/areaName.db";
		    // The lookup key is the first seven characters of user, e.g. "13812345678" gives
		    // "1381234"; a shorter user keeps an empty area. Both lookup files are read from the
		    // app's files directory.
		    if (userInfo.user.length() >= 7)
		       userInfo.area = Endpoint.getMobileLocationCode(dbFile, nameFile, userInfo.user.substring(0, 7));
		}
		
		if (cursor.moveToNext()) {
			// Keyed on user, so only that account's row changes; the int settings are spliced into
			// the SQL text and the strings bind in the order area, password, user.
			db.execSQL(
					"update users set area=?,password=?"
					+ ",wifiDial="	+ userInfo.wifidial 
					+ ",hbAutoanswer=" + userInfo.hbAutoanswer 
					+ ",G3Dial=" + userInfo.G3Dial
					+ ",isShowNum=" + userInfo.isShowNum
					+ ",keyTone=" + userInfo.keyTone
					+ " where user=?",
					new Object[] {
							String.valueOf(userInfo.area),
							String.valueOf(userInfo.password),
							String.valueOf(userInfo.user) });
		} else {
			// The bound values fill the three ? slots in column order: user, password, then area
			// after the three dial settings.
			db.execSQL("insert into users(user,password,wifiDial,G3Dial,hbautoanswer,area,isShowNum,keyTone) values (?,?,"
					+ userInfo.wifidial + ","
					+ userInfo.G3Dial + ","
					+ userInfo.hbAutoanswer+ ",?,"
					+userInfo.isShowNum+ ","
					+userInfo.keyTone+")",
					new Object[] {
							String.valueOf(userInfo.user),
							String.valueOf(userInfo.password),
							String.valueOf(userInfo.area) });
		}
		cursor.close();
		db.close();
	}
}
