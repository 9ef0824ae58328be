/*
 * Runs a sticky foreground Android service that owns one Endpoint, keeps a registration status of
 * 0, 1 or 2, and reacts to the Endpoint's messages through mHandler. Registration requests from
 * the UI, start intents, network changes and the server-group lookup all end in _innerRegister or
 * a direct Endpoint.register call. The result comes back later as a what==1 message, which sets
 * mStatus, saves the user and starts or stops the alarms. Calls, DTMF and text go straight to the
 * Endpoint. The static mService is set in onCreate and cleared in onDestroy, so getService returns
 * null outside that window.
 */
package com.sellano.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.sellano.R;
import com.sellano.configure.Configure;
import com.sellano.http.GetServerGroup;
import com.sellano.http.TaskCallback;
import com.sellano.http.UpdateFriends;
import com.sellano.im.MMSManager;
import com.sellano.network.NetWorkUtil;
import com.sellano.network.Wifi;
import com.sellano.service.audio.RTPAudioProcess;
import com.sellano.service.audio.RingThread;
import com.sellano.ui.FlashActivity;
import com.sellano.ui.IncomingCallActivity;
import com.sellano.ui.message.MessageDatabase;
import com.sellano.util.AlarmUtil;
import com.sellano.util.CpuLock;
import com.sellano.util.Validate;

import java.util.List;

import org.json.JSONObject;

public class LXService extends Service {
	/**
	 * Broadcast actions sent from mHandler: FORCEOUT after a what==4 message, REGISTEROUT after
	 * what==3, and REG_401 when a registration result carries 401.
	 */
	public final static String ACTION_INTENT_FORCEOUT = "com.sellano.service.forceout";
	public final static String ACTION_INTENT_REGISTEROUT = "com.sellano.service.registerout";
	public final static String ACTION_INTENT_REG_401 = "com.sellano.service.reg401";
	private static final String NETWORKCHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	private final MyBinder mBinder = new MyBinder();
	/**
	 * Replaced by destroyEndpointAndCreateNew after a logout or a forced logout; each replacement
	 * re-attaches mHandler.
	 */
	private Endpoint mEndpoint;
	private RTPAudioProcess mRtpAudioProcess;
	private AlarmUtil mAutoRegister;
	private AlarmUtil mKeepAliveTimer;
	private AlarmUtil mKeepNetwork;
	private Wifi mWifiadmin;
	private CpuLock mCPULock;
	// 单例对象
	private static LXService mService;
	/**
	 * Set from the session id of a successful registration; updateNetworkTypeToEndpoint
	 * re-registers with it only when it is non-empty.
	 */
	private String mSid = "";// 网络切换时重新注册使用的会话id
	private GetServerGroup mGSG;
	private boolean mWaitGetServerGroup = false;
	/**
	 * Status 0 means unregistered, 1 is set on a 200 result, and 2 is set on a forced logout
	 * (what==4); sendMessage and callto branch on these values.
	 */
	private int mStatus = 0;
	/**
	 * Set by regOut, so that a call ending (what==9) triggers a logout.
	 */
	private boolean mExiting = false;
	/**
	 * Decides whether a logout or a failed registration stops the service instead of rebuilding
	 * the Endpoint.
	 */
	private boolean mRealExit = false;
	private boolean mCalling = false;
	private String mUsername;
	private String mPassword;
	private String mServerIp;
	private String mServerPort;
	private boolean mOpenNotification = false;
	/**
	 * Shared notification that showNotification updates in place and posts under id 0.
	 */
	private Notification notification = new Notification();
	private List<String> mServerGroup;

	public class MyBinder extends Binder {
		public LXService getService() {
			return LXService.this;
		}
	}

	public static LXService getService() {
		return mService;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public int getStatus() {
		return mStatus;
	}

	public boolean isCalling() {
		return mCalling;
	}

	public String getServerIP() {
		return mServerIp;
	}

	public String getServerPort() {
		return mServerPort;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public void addHandler(Handler handler) {
		mEndpoint.AddHandler(handler);
	}

	public void removeHandler(Handler handler) {
		mEndpoint.RemoveHandler(handler);
	}

	/**
	 * Registers against Configure.TransactionAddress only while unregistered; the outcome arrives
	 * later as a what==1 message in mHandler, not through the return value.
	 */
	public synchronized boolean register(String UserName, String Password) {
		if (mStatus == 0) // 没有注册
		{
			mExiting = false;
			_innerRegister(UserName, Password, Configure.TransactionAddress, 188, "");
		}
		return false;
	}

	public void keepNetwork() {
		mEndpoint.keepNetwork();
	}

	public void keepAliveTimer() {
		mEndpoint.keepAliveTimer();
	}

	/**
	 * Both alarms are created together in _startKeepAliveTimer, so mKeepNetwork is stopped only
	 * when mKeepAliveTimer exists.
	 */
	private void _freeKeepAliveTimer() {
		if (mKeepAliveTimer != null) {
			mKeepAliveTimer.stopAlarm();
			mKeepAliveTimer = null;
			mKeepNetwork.stopAlarm();
			mKeepNetwork = null;
		}
	}

	/**
	 * Started on a successful registration: keep-alive every 300000 ms (5 minutes) and network
	 * check every 20000 ms; the null check stops repeated starts from stacking alarms.
	 */
	private void _startKeepAliveTimer() {
		if (mKeepAliveTimer == null) {
			mKeepAliveTimer = new AlarmUtil(this);
			mKeepAliveTimer.startAlarm(AlarmUtil.KEEPALIVETIMER, 1000 * 60 * 5);
			mKeepNetwork = new AlarmUtil(this);
			mKeepNetwork.startAlarm(AlarmUtil.KEEPNETWORK, 1000 * 20);
		}
	}

	/**
	 * Resends registration with the stored credentials; the mServerPort null check skips this
	 * until _innerRegister has stored a port.
	 */
	public synchronized void autoRegister() {
		if (mStatus == 0 && mServerPort != null) {
			mCPULock.acquireWakeLock();
			mEndpoint.register(mUsername, mPassword, mServerIp,
					Integer.valueOf(mServerPort), "");
		}
	}

	public synchronized boolean register(String UserName, String Password,
			String sessionid) {
		if (mStatus == 0) // 没有注册
		{
			// Splits at the first '@': "u1@srv" gives user "u1" and server "srv". With no '@',
			// indexOf returns -1 and substring(0, -1) throws.
			int atpos = UserName.indexOf('@');
			_innerRegister(UserName.substring(0, atpos), Password,
					UserName.substring(atpos + 1), 188, sessionid);
		}
		return false;
	}

	public void keepAlive() {
		mEndpoint.keepAliveTimer();
	}

	public synchronized void answer() {
		mEndpoint.AcceptCall();
	}

	public synchronized void clear() {
		mEndpoint.clearCall();
	}

	public synchronized void sendDtmf(char dtmf) {
		mEndpoint.sendDTMF(dtmf);
	}

	public synchronized int sendMessage(String user, String text) {
		// Returns 1 after handing the text to the Endpoint only when status is 1; otherwise
		// returns 0.
		if (mStatus == 1) {
			mEndpoint.sendText(user, text);
		} else {
			System.out.println("当前状态未注册");
			return 0;
		}
		return 1;
	}

	/***
	 * 呼叫
	 * 
	 * @param user
	 * @return 返回 0 表示失败，1 成功 ，2表示未注册
	 */
	public synchronized int callto(String user, boolean from) {
		// Only status 1 places the call. Status 2 re-registers with the last credentials. Status 0
		// re-registers from the fields when they pass the mobile-number and alphanumeric checks,
		// or else from the saved user. Each re-register path returns 2 without calling, so the
		// caller must retry once registration succeeds.
		if (mStatus == 1) {
			mCalling = true;
			mEndpoint.callTo(user, from);
		} else if (mStatus == 2) // 断开联系
		{
			_innerRegister(mUsername, mPassword, mServerIp,
					Integer.valueOf(mServerPort), "");
			return 2;
		} else if (mStatus == 0) {
			if (Validate.isMobileNum(mUsername)
					&& Validate.isAlphaOrNum(mPassword)) {
				_innerRegister(mUsername, mPassword, mServerIp,
						Integer.valueOf(mServerPort), "");
				return 2;
			} else {
				// Falls back to the login that mHandler saved on the last success; it is null if
				// none was saved or a logout deleted it.
				Configure.CurrentUser savedUser = Configure.readCurrentUser(this);
				if (savedUser != null) {
					_innerRegister(savedUser.user, savedUser.password, savedUser.server,
							188, savedUser.sessionid);
					return 2;
				} else {
					return 0;
				}
			}
		} else {
			return 0;
		}
		return 1;
	}

	@Override
	public void onCreate() {
		// Order matters: mEndpoint must exist before initAudioProcess passes it to
		// RTPAudioProcess, and before updateNetworkTypeToEndpoint and the receiver call into it.
		// The server-group fetch runs asynchronously.
		UpdateFriends uf = new UpdateFriends();
		uf.execute(this);
		getServerGroups();
		mWifiadmin = new Wifi(this);
		mCPULock = new CpuLock(this);
		RTPAudioProcess.context = this;
		mService = this;
		mEndpoint = new Endpoint(this);
		mEndpoint.AddHandler(mHandler);
		initNotifycation();
		initAudioProcess();
		updateNetworkTypeToEndpoint();
		registerReceiver();
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Acts only while unregistered: an "Interrupted" extra restores the saved login, and a
		// "bootStart" extra registers with the "user" and "password" extras.
		super.onStart(intent, startId);

		// 如果当前未注册，就进行注册

		if (mStatus == 0 && intent != null) {
			if (intent.getBooleanExtra("Interrupted", false)) {
				Configure.CurrentUser savedUser = Configure.readCurrentUser(this);
				if (savedUser != null) {
					_innerRegister(savedUser.user, savedUser.password, savedUser.server,
							188, savedUser.sessionid);
				}
			} else if (intent.getBooleanExtra("bootStart", false)) {
				// 开机启动的时候，只需要主动注册
				register(intent.getStringExtra("user"),
						intent.getStringExtra("password"));
			}
		}
	}

	private void _innerRegister(String username, String password,
			String serverip, int serverport, String sessionid) {

		// Stores the credentials so that autoRegister, callto and mHandler can resend them. The
		// wake lock taken here is held until mHandler releases it on the what==1 result.
		if (mWifiadmin.isOpen()) {
			mWifiadmin.AcquireWifiLock();
		}
		mUsername = username;
		mServerIp = serverip;
		mServerPort = String.valueOf(serverport);
		mPassword = password;
		mCPULock.acquireWakeLock();
		mEndpoint.register(mUsername, mPassword, mServerIp, serverport,
				sessionid);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Delegates to the superclass, which passes the intent on to onStart.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		// Cleared first so getService returns null while teardown runs.
		mService = null;
		hideNofitication();
		_freeAutoRegister();
		mWifiadmin.ReleaseWifiLock();
		unRegisterReceiver();
		mEndpoint.destroyEndpoint();
		super.onDestroy();
	}

	public synchronized void regOut(boolean exitFlag) {
		// When registered, logout completes asynchronously through what==3. During a call, the
		// call is cleared and the what==9 handler logs out because mExiting is set. Otherwise the
		// service stops at once.
		mRealExit = exitFlag;
		mExiting = true;
		if (mStatus == 1) {
			mEndpoint.logOut();
		} else {
			if (mCalling) {
				mEndpoint.clearCall();
			} else {
				stopSelf();
			}
		}
	}

	private void _freeAutoRegister() {
		if (mAutoRegister != null) {
			mAutoRegister.stopAlarm();
			mAutoRegister = null;
		}
	}

	private void _startAutoRegister(long time) {
		// Does nothing while an alarm is pending, so a second failure keeps the first delay.
		if (mAutoRegister == null) {
			mAutoRegister = new AlarmUtil(this);
			mAutoRegister.startAlarm(AlarmUtil.AUTOREGISTERTIMER, time);
		}
	}

	private void destroyEndpointAndCreateNew() {
		mEndpoint.destroyEndpoint();
		mEndpoint = new Endpoint(this);
		mEndpoint.AddHandler(mHandler);
	}

	/**
	 * Marks a call in progress and opens the incoming-call screen; FLAG_ACTIVITY_NEW_TASK is
	 * required because a Service has no task of its own to start an activity in.
	 */
	private void onIncomingCall(String caller) {
		mCalling = true;
		Intent intent = new Intent(this, IncomingCallActivity.class);
		intent.putExtra("caller", caller);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void initAudioProcess() {
		// Chooses the RTPAudioProcess flags by brand and model: two listed models get false as the
		// third argument, and every other device gets true, true.
		String brand = android.os.Build.BRAND;
		String model = android.os.Build.MODEL;

		if (brand.equals("samsung") && model.equals("GT-I9018"))
		{

			mRtpAudioProcess = new RTPAudioProcess(mEndpoint, true, true);
		} else if (brand.equals("Coolpad") && model.equals("9100")) {

			mRtpAudioProcess = new RTPAudioProcess(mEndpoint, true, true);
		} else if (brand.equals("Huawei") && model.equals("C8650")) {

			mRtpAudioProcess = new RTPAudioProcess(mEndpoint, true, true);
		} else if (brand.equals("Coolpad") && model.equals("Coolpad 8056")) {
			mRtpAudioProcess = new RTPAudioProcess(mEndpoint, true, false);
		} else if (brand.equals("Coolpad") && model.equals("CoolPad8070")) {
			mRtpAudioProcess = new RTPAudioProcess(mEndpoint, true, false);
		} else {
			mRtpAudioProcess = new RTPAudioProcess(mEndpoint, true, true);
		}
	}

	// 更新endpoint中的网络状态
	private void updateNetworkTypeToEndpoint() {
		int netType = NetWorkUtil.getNetworkInfo(this);
		String localip = NetWorkUtil.getLocalIpAddress();
		mEndpoint.setNetType(netType, localip);
		if (netType == -1) // WIFI网络时持有WIFI锁，其他网络或无网络时释放
		{
			mWifiadmin.AcquireWifiLock();
		} else {
			mWifiadmin.ReleaseWifiLock();
		}
		if (netType != 0) // 网络切换时，需要刷新地址和端口
		{
			// When registered, a keep-alive refreshes the address; when not registered, it
			// re-registers only if an earlier success left a session id.
			if (mStatus == 1) {
				mEndpoint.keepAliveTimer();
			} else {
				if (mSid.length() > 0) {
					mEndpoint.register(mUsername, mPassword, mServerIp, 188,
							mSid);
				}
			}
		}
	}

	/**
	 * Listens only for connectivity changes; onDestroy unregisters the same receiver.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(NETWORKCHANGE);
		registerReceiver(mReceiver, filter);
	}

	private void unRegisterReceiver() {
		unregisterReceiver(mReceiver);
	}

	private void initNotifycation() {
		Configure.BaseInfo baseinfo = Configure.readBaseConf(this);
		// Read before showNotification, which does nothing while this flag is off. The blank
		// notification passed to startForeground uses id 1, apart from the id-0 status
		// notification.
		mOpenNotification = baseinfo.notification;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		Notification ntf = new Notification();
		startForeground(1, ntf);
		showNotification(0);
	}

	public void switchNotification(boolean on) {
		// Turning on sets the flag before showNotification, which checks it; turning off cancels
		// before clearing the flag, since hideNofitication checks it too. Status 2 shows the same
		// content as 0.
		if (mOpenNotification != on) {
			if (on) {
				mOpenNotification = on;
				switch (mStatus) {
				case 0:
					showNotification(0);
					break;
				case 1:
					showNotification(1);
					break;
				default:
					showNotification(0);
					break;
				}
			} else {
				hideNofitication();
				mOpenNotification = on;
			}
		}
	}

	private void showNotification(int what) {
		if (mOpenNotification) {
			NotificationManager ntfm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(this, FlashActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					intent, 0);

			// 0 is the not-logged-in icon, 1 the online one and 2 the in-call one; any other value
			// re-posts the previous content.
			switch (what) {
			case 0:
				notification.icon = R.drawable.graylogo;
				notification.setLatestEventInfo(this, "中信通", "未登录...",
						contentIntent);
				break;
			case 1:
				notification.icon = R.drawable.ic_launcher;
				notification.setLatestEventInfo(this, "中信通", "正在为您服务...",
						contentIntent);
				break;
			case 2:
				notification.icon = R.drawable.ic_launcher;
				notification.setLatestEventInfo(this, "中信通", "正在进行通话",
						contentIntent);
				break;
			}
			ntfm.notify(0, notification);
		}
	}

	private void showNoAnswerCall(String number) {
		// Posted under id 2 so it does not replace the status notification; tapping it opens the
		// call-log list.
		NotificationManager ntfm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_VIBRATE;
		notification.audioStreamType = -1;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("vnd.android.cursor.dir/calls");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		notification.icon = R.drawable.ic_launcher;
		notification.setLatestEventInfo(this, "中信通", "未接来电:"
				+ (number == null ? "未知" : number), contentIntent);
		ntfm.notify(2, notification);
	}

	private void hideNofitication() {
		if (mOpenNotification) {
			NotificationManager ntfm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			ntfm.cancel(0);
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(NETWORKCHANGE)) {
				updateNetworkTypeToEndpoint();
			}
		}
	};

	/**
	 * On failure, posts 1006 to mHandler after 5000 ms, and the handler calls this method again.
	 * On success, stores the list and, if a registration is waiting, registers against the first
	 * server.
	 */
	private void getServerGroups() {
		mGSG = new GetServerGroup(new TaskCallback() {
			@Override
			public void OnCallback(boolean t, Object r) {
				if (t) {
					mServerGroup = (List<String>) r;
					if (mWaitGetServerGroup) {
						if (mServerGroup != null && mServerGroup.size() > 0)
							_innerRegister(mUsername, mPassword,
									mServerGroup.get(0), 188, "");
					}

				} else {
					// 获取失败，5秒后重试
					mHandler.sendEmptyMessageDelayed(1006, 5000);
				}
			}
		});
		mGSG.execute();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 注册结果
			if (msg.what == 1) {
				if (msg.arg1 == 200) {
					// Acts only from status 0, so a duplicate 200 does not rewrite the saved user
					// or restart the alarms.
					if (mStatus == 0) {
						showNotification(1);
						_freeAutoRegister();
						_startKeepAliveTimer();
						mStatus = 1;
						Configure.CurrentUser user = new Configure.CurrentUser();
						user.user = mUsername;
						user.password = mPassword;
						user.server = mServerIp;
						user.sessionid = (String) msg.obj;
						mSid = user.sessionid;
						Configure.writeCurrentUser(LXService.this, user);
						// 保存当前登录用户名及服务器
						Configure.BaseInfo baseinfo = Configure.readBaseConf(LXService.this);
						baseinfo.lastUser = mUsername;
						baseinfo.lastServer = mServerIp;
						Configure.writeBaseConf(LXService.this, baseinfo);
					}
				} else if (msg.arg1 == 409) {
					// The order of checks matters: 409 retries after 5000 ms and 401 only
					// broadcasts, both ahead of the catch-all. So 403 falls through to the
					// 5-minute retry, and any code other than 200 up to 400 only releases the wake
					// lock.
					mStatus = 0;
					showNotification(0);
					_startAutoRegister(5000);
				} else if (msg.arg1 == 401) {
					mStatus = 0;
					showNotification(0);
					sendBroadcast(new Intent(ACTION_INTENT_REG_401));
				} else if (msg.arg1 > 400) {
					mStatus = 0;
					showNotification(0);
					_startAutoRegister(5 * 60 * 1000);
					if (mRealExit) {
						stopSelf();
					}
				}
				// Releases the lock taken before each registration attempt, whatever the result.
				mCPULock.releaseWakeLock();
			} else if (msg.what == 10) {
				RingThread.stopRingThread();
				// The ring stops before audio starts; arg1 goes to RTPAudioProcess.start
				// unchanged.
				mRtpAudioProcess.start(msg.arg1);
			}

			// 只停止RTP播放，由于有UnRegister消息，不需要mCalling = false;
			else if (msg.what == 11) {
				mRtpAudioProcess.stop();
			} else if (msg.what == 9) {
				// 主叫挂断时且不能接通时，需要重置标志位
				if (msg.arg1 == 401) {
					// A 401 with the call end re-registers at once with the stored credentials.
					mCPULock.acquireWakeLock();
					mEndpoint.register(mUsername, mPassword, mServerIp,
							Integer.valueOf(mServerPort), "");
					mStatus = 0;
					showNotification(0);
				}
				mCalling = false;
				// Completes a regOut that arrived during a call.
				if (mExiting) {
					mEndpoint.logOut();
				}
			} else if (msg.what == 3) {
				mStatus = 0;
				// Deleting the saved user leaves callto's fallback and onStart's "Interrupted"
				// path with nothing until the next success.
				Configure.deleteCurrentUser(LXService.this);
				_freeKeepAliveTimer();
				if (mRealExit)
					stopSelf();
				else
					destroyEndpointAndCreateNew();
				sendBroadcast(new Intent(ACTION_INTENT_REGISTEROUT));
			}
			// 被强制退出
			else if (msg.what == 4) {
				// Status 2 makes callto re-register from the stored fields.
				mStatus = 2;
				if (mCalling) {
					mRtpAudioProcess.stop();
					mCalling = false;
				}
				Configure.deleteCurrentUser(LXService.this);
				_freeKeepAliveTimer();
				sendBroadcast(new Intent(ACTION_INTENT_FORCEOUT));
				destroyEndpointAndCreateNew();
				// 来电
			} else if (msg.what == 5) {
				onIncomingCall((String) msg.obj);
			} else if (msg.what == 2) {
				mStatus = 0;
			} else if (msg.what == 1006) {
				getServerGroups();
			} else if (msg.what == 13) {
				MessageDatabase db = new MessageDatabase(LXService.this, mUsername);
				Endpoint.LXMessage lxmsg = (Endpoint.LXMessage) msg.obj;
				// The sender is split on a space: two parts fill both fields; otherwise only the
				// first part is saved, with an empty second field.
				String[] from = lxmsg.from.split(" ");
				boolean direct = true ;
				try {
					// A body of type "3" with a C.name field queues a fetch through MMSManager and
					// is saved with direct=false; a parse failure leaves direct true and saves the
					// raw body.
					JSONObject json = new JSONObject(lxmsg.body);
					String type = json.getString("T");
					if(type.equals("3"))//音视频
					{
						direct = false ;
						json = json.getJSONObject("C");
						String name = json.getString("name");
						MMSManager.getManager().addGetter(LXService.this, lxmsg.Tag, lxmsg.from,name,Configure.MMSADDRESS);
					}
				} catch (Exception e) {
				}
				if (from.length == 2)
					db.saveMessage(from[0], from[1], 0, 0, lxmsg.Tag,
							lxmsg.messageType, Long.parseLong(lxmsg.sendTime),
							lxmsg.body,direct);
				else
					db.saveMessage(from[0], "", 0, 0, lxmsg.Tag,
							lxmsg.messageType, Long.parseLong(lxmsg.sendTime),
							lxmsg.body,direct);
			}
		}
	};
}
