/*
 * Hosts a four-tab main screen (dial, contacts, messages, more) whose tab contents are separate
 * activities run inside the TabHost. A shared dialpad builds the callee number and passes it, as a
 * contact filter, to the dial tab's activity through the application object. onCreate registers
 * the broadcast receiver, starts and binds LXService, wires buttons and tabs, then starts a silent
 * update check. Once the service connects, the handler is registered and a login is attempted when
 * the service status is 0. Update broadcasts drive the update dialogs, and a 401 or force-out
 * broadcast closes every activity and reopens login.
 */
package com.sellano.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.sellano.ContactManager;
import com.sellano.LXApplication;
import com.sellano.R;
import com.sellano.configure.Configure;
import com.sellano.http.UpdateManager;
import com.sellano.service.LXService;
import com.sellano.service.Speed;
import com.sellano.ui.contact.ContractActivity;
import com.sellano.ui.message.MessageMainActivity;
import com.sellano.util.Density;

public  class MotherActivity extends TabActivity
{
	private Button mTab_dial_btn;
	private Button mTab_contact_btn;
	private Button mTab_message_btn;
	private Button mTab_more_btn;
	private Button mTab_contact_add_btn;
	private LinearLayout mTab_call_pad;
	
	/**
	 * Result of bindService. It gates unbindService in onDestroy and is cleared when the service
	 * disconnects.
	 */
	private boolean mBinded = false;
	/**
	 * Taken from LXService.getService() in onServiceConnected rather than from the binder. It is
	 * null before connection and after a disconnect, so callers test it first.
	 */
	private LXService mService = null;
	
	/** handler */
	private Handler mHandler;
	/**
	 * Set while an update check or download is in progress. checkUpdate starts a new check only
	 * when this is null, and the decline, same-version, failed-check and download-finished paths
	 * reset it to null.
	 */
	private UpdateManager mUpdateManager;
	private ProgressDialog mProgressDialog;
	/**
	 * When true, a check that finds the installed version shows a toast. The startup check passes
	 * false and stays silent.
	 */
	private boolean		mShowNotUpdate = false;

	private ImageButton mBtn0;
	private ImageButton mBtn1;
	private ImageButton mBtn2;
	private ImageButton mBtn3;
	private ImageButton mBtn4;
	private ImageButton mBtn5;
	private ImageButton mBtn6;
	private ImageButton mBtn7;
	private ImageButton mBtn8;
	private ImageButton mBtn9;
	private ImageButton mBtnStar;
	private ImageButton mBtnPound;
	private ImageButton mBtnDelete;
	private ImageButton mCallBtn1;
	private LinearLayout mdiallayout;
	private LinearLayout mPaddingLayout;
	private LinearLayout mKeypadFrame;
	private TextView mDialshow;
	
	/**
	 * The tab button that is currently highlighted. Clicking it again only toggles the call row on
	 * the dial tab, while clicking any other tab button swaps the icons.
	 */
	private View mTab_current_selected = null;
	/**
	 * Whether the call button row is shown. Re-clicking the dial tab flips it, and it picks which
	 * dial tab icon is drawn.
	 */
	private boolean mDialpadIsShow = true;
	/**
	 * Digits entered so far; the empty string means nothing has been entered. Each change is
	 * mirrored to mDialshow and to the dial tab's contact filter.
	 */
	private String mCalleeNum = "";
	private Speed mSpeedTestor = new Speed();
	private String mUsername;
	private String mPassword;
	
	public  TabHost tabHost;
	
	/** dialpad button click event
	 * */
	private View.OnClickListener btnonclick = new View.OnClickListener() 
	{
		// Buttons are matched by identity against fields assigned in initDialpadBtn, so this
		// listener only works for views attached there. Each digit, star or pound key appends one
		// character through onUserDial.
		public void onClick(View v) 
		{
            if(v==mBtn1)
			{
            	onUserDial("1");
			}
			else if(v==mBtn2)
			{
				onUserDial("2");
			}
			else if(v==mBtn3)
			{
				onUserDial("3");
			}
			else if(v==mBtn4)
			{
				onUserDial("4");
			}
			else if(v==mBtn5)
			{
				onUserDial("5");
			}
			else if(v==mBtn6)
			{
				onUserDial("6");
			}
			else if(v==mBtn7)
			{
				onUserDial("7");
			}
			else if(v==mBtn8)
			{
				onUserDial("8");
			}
			else if(v==mBtn9)
			{
				onUserDial("9");
			}
			else if(v==mBtn0)
			{
				onUserDial("0");
			}
			else if (v == mBtnStar) 
			{
				onUserDial("*");
			} 
			else if (v == mBtnPound) 
			{
				onUserDial("#");
			} 
            else if (v == mBtnDelete) 
            {
                // Delete does nothing on an empty number. For example, "123" becomes "12" and the
                // filter is updated, while "1" becomes "" and ClearCalleeNum restores the hint and
                // hides the call pad.
                if (mCalleeNum.length() > 0) 
            	{
                    mCalleeNum = mCalleeNum.substring(0, mCalleeNum.length() - 1);
                    mDialshow.setText(mCalleeNum);
                  	if (mCalleeNum.length() == 0) 
                  	{
                  		ClearCalleeNum();
                    } 
                  	else 
                  	{
                  		LXApplication app = (LXApplication)getApplication();
                  		app.getDialpadActivity().setContactsFilter(mCalleeNum);
                    }
                }
            }
            else if(v==mCallBtn1)
            {
            	// The callout screen receives the number as the "callee" extra. The number is
            	// cleared right after the start, so coming back shows the hint again.
            	Intent intent = new Intent();
				intent.putExtra("callee", mCalleeNum);
            	intent.setClass(MotherActivity.this, CalloutActivity.class);
            	MotherActivity.this.startActivity(intent);  
            	ClearCalleeNum();
            }
		}
	};

	/**
	 * Restores the empty state: it clears the number, shows the grey hint text at size 24, hides
	 * the call pad, and passes the empty string to the dial tab's filter. onUserDial applies the
	 * opposite styling.
	 */
	private void ClearCalleeNum() 
	{
		mCalleeNum = "";
		mDialshow.setText("固话前加拨区号");
    	mDialshow.setTextSize(24);
    	mDialshow.setTextColor(Color.rgb(132, 132, 132));
    	mTab_call_pad.setVisibility(View.GONE);
		LXApplication app = (LXApplication)getApplication();
		app.getDialpadActivity().setContactsFilter(mCalleeNum);
	}
    
    /** init dialpad  Buttons
	 * */
	private void initDialpadBtn()
	{
		mBtn1=(ImageButton)findViewById(R.id.DigitOneButton);		
		mBtn1.setOnClickListener(btnonclick);
		mBtn2=(ImageButton)findViewById(R.id.DigitTwoButton);		
		mBtn2.setOnClickListener(btnonclick);
		mBtn3=(ImageButton)findViewById(R.id.DigitThreeButton);		
		mBtn3.setOnClickListener(btnonclick);
		mBtn4=(ImageButton)findViewById(R.id.DigitFourButton);		
		mBtn4.setOnClickListener(btnonclick);
		mBtn5=(ImageButton)findViewById(R.id.DigitFiveButton);		
		mBtn5.setOnClickListener(btnonclick);
		mBtn6=(ImageButton)findViewById(R.id.DigitSixButton);		
		mBtn6.setOnClickListener(btnonclick);
		mBtn7=(ImageButton)findViewById(R.id.DigitSevenButton);		
		mBtn7.setOnClickListener(btnonclick);
		mBtn8=(ImageButton)findViewById(R.id.DigitEightButton);		
		mBtn8.setOnClickListener(btnonclick);
		mBtn9=(ImageButton)findViewById(R.id.DigitNineButton);		
		mBtn9.setOnClickListener(btnonclick);
		mBtn0=(ImageButton)findViewById(R.id.DigitZeroButton);		
		mBtn0.setOnClickListener(btnonclick);
		mBtnStar=(ImageButton)findViewById(R.id.DigitFlagButton);
		mBtnStar.setOnClickListener(btnonclick);
		mBtnPound=(ImageButton)findViewById(R.id.DigitJingButton);
		mBtnPound.setOnClickListener(btnonclick);
        mBtnDelete= (ImageButton)findViewById(R.id.DeleteCharacterButton);
        mBtnDelete.setOnClickListener(btnonclick);
        // A long press clears the whole number. Returning false leaves the long press unconsumed,
        // so the release can still deliver a click; by then the number is empty and the delete
        // branch does nothing.
        mBtnDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClearCalleeNum();
				return false;
            }

        });

		mDialshow = (TextView)findViewById(R.id.CalleeNumber);
		mTab_call_pad = (LinearLayout)findViewById(R.id.dialpad);
		mCallBtn1=(ImageButton)findViewById(R.id.callbtn1);
		mCallBtn1.setOnClickListener(btnonclick);
	}

	/**
	 * Appends one key, for example "12" plus "3" gives "123". It updates the filter, then shows
	 * the number white at size 26 and makes the call pad visible.
	 */
	private void onUserDial(String num)
	{
		mCalleeNum = mCalleeNum + num;
		LXApplication app = (LXApplication)getApplication();
		app.getDialpadActivity().setContactsFilter(mCalleeNum);
		mDialshow.setText(mCalleeNum);
		mDialshow.setTextSize(26);
		mDialshow.setTextColor(Color.WHITE);
		mTab_call_pad.setVisibility(View.VISIBLE);
	}

	/**
	 * Credentials from the launching intent take precedence. Otherwise a saved current user with a
	 * session id registers as user@server together with that session. Failing that, the last user
	 * in the base config is used, and if lastUser is empty no registration happens.
	 */
	private void checkUser()
	{
		if (mUsername == null) 
		{
			Configure.CurrentUser user = Configure.readCurrentUser(this);
			if (user != null && user.sessionid != null) 
			{
				mService.register(user.user + "@" + user.server, user.password, user.sessionid);
			} 
			else 
			{
				Configure.BaseInfo base = Configure.readBaseConf(this);
				if (base.lastUser.length() > 0) 
				{
					Configure.UserInfo userinfo = Configure.readUserInfo(this, base.lastUser);
					mService.register(userinfo.user, userinfo.password);
				}
			}
		} 
		else
		{
			mService.register(mUsername, mPassword);
		}
	}

	/** activity's handler
	 * */
	private void initaHandler()
	{
		// This handler is the token passed to the service's addHandler and removeHandler; its
		// handleMessage body is empty.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{		

			}
		};
	}
	
	/**
	 * Puts back the unselected icon, sized 20dp square, on the given tab button. A view that
	 * matches no tab button is ignored.
	 */
	private void switchTabImg(View v)
	{
		int width = Density.dip2px(MotherActivity.this, 20);
		if (v == mTab_dial_btn) 
		{
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.dialicon);
			BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bmp);
			bmpDraw.setBounds(0, 0, width, width);
			mTab_dial_btn.setCompoundDrawables(null, bmpDraw, null, null);
			
		} 
		else if (v == mTab_contact_btn) 
		{
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.contact_normal);
			BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bmp);
			bmpDraw.setBounds(0, 0, width, width);
			mTab_contact_btn.setCompoundDrawables(null, bmpDraw, null, null);
		}
		else if (v == mTab_message_btn) 
		{
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.message_nor);
			BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bmp);
			bmpDraw.setBounds(0, 0, width, width);
			mTab_message_btn.setCompoundDrawables(null, bmpDraw, null, null);
		} 
		else if (v == mTab_more_btn) 
		{
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.more_nor);
			BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bmp);
			bmpDraw.setBounds(0, 0, width, width);
			mTab_more_btn.setCompoundDrawables(null, bmpDraw, null, null);
		} 		
	}
	
	private View.OnClickListener tabBtnOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// For a different tab, the old tab's icon is reverted first, then the new one is
			// highlighted, the keypad frame is shown or hidden, and the tab is switched by a tag
			// that must match one added in onCreate.
			if (mTab_current_selected != v) 
			{
				// Resize图标
				int width = Density.dip2px(MotherActivity.this, 20);
				switchTabImg(mTab_current_selected);

				if (v == mTab_dial_btn) 
				{
					// The dial icon follows mDialpadIsShow: tab_dialpad_iv while the call row is
					// hidden, tab_dialpad_v while it is shown.
					if (!mDialpadIsShow)
					{
						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tab_dialpad_iv);
						BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bmp);
						bmpDraw.setBounds(0, 0, width, width);
						mTab_dial_btn.setCompoundDrawables(null, bmpDraw, null, null);
					}
					else
					{
						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tab_dialpad_v);
						BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bmp);
						bmpDraw.setBounds(0, 0, width, width);
						mTab_dial_btn.setCompoundDrawables(null, bmpDraw, null, null);
					}
					
					tabHost.setCurrentTabByTag("拨打");	
					showKeypadFrame(true);
				}
				else if (v == mTab_contact_btn) 
				{
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.contact_selected);
					BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bmp);
					bmpDraw.setBounds(0, 0, width, width);
					mTab_contact_btn.setCompoundDrawables(null, bmpDraw, null, null);	
					showKeypadFrame(false);
					tabHost.setCurrentTabByTag("联系人");
				}
				else if (v == mTab_message_btn) 
				{
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.message_sel);
					BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bmp);
					bmpDraw.setBounds(0, 0, width, width);
					mTab_message_btn.setCompoundDrawables(null, bmpDraw, null, null);	
					showKeypadFrame(false);
					tabHost.setCurrentTabByTag("消息");
				} 
				else if (v == mTab_more_btn) 
				{
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.more_sel);
					BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bmp);
					bmpDraw.setBounds(0, 0, width, width);
					mTab_more_btn.setCompoundDrawables(null, bmpDraw, null, null);	
					showKeypadFrame(false);
					tabHost.setCurrentTabByTag("更多");
				}

				mTab_current_selected = v;
			} 
			else 
			{
				// Re-clicking the already selected dial tab flips mDialpadIsShow, swaps its icon
				// and shows or hides the call row. Re-clicking any other selected tab has no
				// effect.
				if (v == mTab_dial_btn) 
				{
					int width = Density.dip2px(MotherActivity.this, 20);
					
					if(mDialpadIsShow)
					{
						mDialpadIsShow = false;
						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tab_dialpad_iv);
						BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bmp);
						bmpDraw.setBounds(0, 0, width, width);
						mTab_dial_btn.setCompoundDrawables(null, bmpDraw, null, null);
						showCallBtn(false);
						//隐藏callbtn1图标
					}
					else
					{
						mDialpadIsShow = true;
						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tab_dialpad_v);
						BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bmp);
						bmpDraw.setBounds(0, 0, width, width);
						mTab_dial_btn.setCompoundDrawables(null, bmpDraw, null, null);
						showCallBtn(true);
						//显示callbtn1图标
					}
				}
			}
		}
	};
	
	/** init all imagebuttons: dialpad, btn, contact, message, more, 
	 * */
	private void initImageButtons()
	{
		// Each tab button's top compound drawable (index 1) is resized to 20dp square and set
		// again, because setCompoundDrawables uses each drawable's own bounds. The layout must
		// give each of these buttons a top drawable, or draws[1] is null.
		int width = Density.dip2px(MotherActivity.this, 20);
		mTab_dial_btn = (Button)findViewById(R.id.tab_dial_btn);
		mTab_dial_btn.setOnClickListener(tabBtnOnClick);
        Drawable[] draws = mTab_dial_btn.getCompoundDrawables();
        draws[1].setBounds(0, 0, width, width);
        mTab_dial_btn.setCompoundDrawables(draws[0], draws[1], draws[2], draws[3]);
        
        mTab_contact_btn = (Button) findViewById(R.id.tab_contact_btn);
        mTab_contact_btn.setOnClickListener(tabBtnOnClick);
        draws = mTab_contact_btn.getCompoundDrawables();
        draws[1].setBounds(0, 0, width, width);
        mTab_contact_btn.setCompoundDrawables(draws[0], draws[1], draws[2], draws[3]);
        
        mTab_message_btn = (Button) findViewById(R.id.tab_message_btn);
        mTab_message_btn.setOnClickListener(tabBtnOnClick);
        draws = mTab_message_btn.getCompoundDrawables();
        draws[1].setBounds(0, 0, width, width);
        mTab_message_btn.setCompoundDrawables(draws[0], draws[1], draws[2], draws[3]);
        
        mTab_more_btn = (Button) findViewById(R.id.tab_more_btn);
        mTab_more_btn.setOnClickListener(tabBtnOnClick);
        draws = mTab_more_btn.getCompoundDrawables();
        draws[1].setBounds(0, 0, width, width);
        mTab_more_btn.setCompoundDrawables(draws[0], draws[1], draws[2], draws[3]);

        // The dial tab starts selected, matching the setCurrentTabByTag call at the end of
        // onCreate.
        mTab_current_selected = mTab_dial_btn;
        
        mTab_contact_add_btn = (Button)findViewById(R.id.tab_contact_add_btn);
        mTab_contact_add_btn.setOnClickListener(otherBtnOnClick);
        draws = mTab_contact_add_btn.getCompoundDrawables();
        draws[1].setBounds(0, 0, width, width);
        mTab_contact_add_btn.setCompoundDrawables(draws[0], draws[1], draws[2], draws[3]);
	}

	private View.OnClickListener otherBtnOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// 新建联系人
			startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
		}};

	/**
	 * startService keeps the service running apart from this binding, and BIND_AUTO_CREATE creates
	 * it if needed. mBinded records whether the bind call succeeded.
	 */
	private void checkService()
	{
		startService(new Intent(this, LXService.class));
		mBinded = bindService(new Intent(this, LXService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Registers this activity with the application so other screens can reach it, then starts
		// reading contacts.
		LXApplication app = (LXApplication)getApplication();
		app.setMotherActivity(this);
		ContactManager.startReadContacts(this);

		Intent intent = getIntent();
		// Both extras are null when absent, which makes checkUser fall back to the saved
		// configuration.
		mUsername = intent.getStringExtra("username");
		mPassword = intent.getStringExtra("password");

		// Binding begins before setContentView, but service connection callbacks run on the main
		// thread after onCreate returns, so the views exist by the time checkUser runs.
		registerReceiver();
		initaHandler();
		checkService();
		setContentView(R.layout.activity_mother_frame);		
		initImageButtons();
		initDialpadBtn();
		mdiallayout = (LinearLayout)findViewById(R.id.dialLayout);
		mPaddingLayout = (LinearLayout)findViewById(R.id.space_padding);
		mKeypadFrame = (LinearLayout)findViewById(R.id.keypad);
		// setup with the local activity manager is required before tabs whose content is an
		// activity intent can be added.
		tabHost = getTabHost();      // The activity TabHost
	    tabHost.setup(this.getLocalActivityManager());		    
	    
	    Intent intentDial = new Intent();
		intentDial.setClass(this, DialpadActivity.class);
		// Each tag string added here is the one tabBtnOnClick passes to setCurrentTabByTag.
		TabHost.TabSpec specDial = tabHost.newTabSpec("拨打");

	    Resources res = getResources(); // Resource object to get Drawables
	    specDial.setIndicator("拨打", res.getDrawable(android.R.drawable.stat_sys_upload));
	    specDial.setContent(intentDial); 
	    tabHost.addTab(specDial);

	    Intent intentContact = new Intent();
	    intentContact.setClass(this, ContractActivity.class);
	    TabHost.TabSpec specContact = tabHost.newTabSpec("联系人");
	    specContact.setIndicator("联系人", res.getDrawable(android.R.drawable.ic_dialog_dialer));
	    specContact.setContent(intentContact);
	    tabHost.addTab(specContact);
	    
	    Intent intentMessage = new Intent();
	    intentMessage.setClass(this, MessageMainActivity.class);
	    TabHost.TabSpec specMessage = tabHost.newTabSpec("消息");
	    specMessage.setIndicator("消息", res.getDrawable(android.R.drawable.ic_dialog_dialer));
	    specMessage.setContent(intentMessage);	 
	    tabHost.addTab(specMessage);
	    
	    Intent intentMore = new Intent();
	    intentMore.setClass(this, MoreActivity.class);
	    TabHost.TabSpec specMore = tabHost.newTabSpec("更多");
	    specMore.setIndicator("更多", res.getDrawable(android.R.drawable.ic_dialog_dialer));
	    specMore.setContent(intentMore);		    
	    tabHost.addTab(specMore);
	    
	    tabHost.setCurrentTabByTag("拨打");
	    
	    // Passing false keeps the startup check from toasting when no newer version is found.
	    checkUpdate(false);
	}
	
	@Override
	protected void onDestroy() 
	{
		LXApplication app = (LXApplication)getApplication();
		ContactManager.freeContacts();
		
		mSpeedTestor.stopTest();

		// The handler is removed from the service before unbinding. The receiver is unregistered
		// to pair with registerReceiver in onCreate.
		if (mService != null)
		{
			mService.removeHandler(mHandler);
		}
		if(mBinded)
		{
			unbindService(mConnection);
		}

		unregisterReceiver(receiver);

	    super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		if(item.getItemId() == R.id.action_exit)
			exitApp();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Removes the handler, calls regOut(true) on the service and finishes. Without a connected
	 * service it only finishes.
	 */
	public void exitApp()
	{
		if (mService != null) {
			mService.removeHandler(mHandler);
			mService.regOut(true);
		}
		finish();
	}
	
	/** service connection
	 * */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{

			// The service reference comes from a static getter rather than the IBinder argument. A
			// status of 0 triggers the login in checkUser.
			mService = LXService.getService();
			if (mService != null) {
				mService.addHandler(mHandler);
			}		
			if (mService.getStatus() == 0) 
			{
				checkUser();
			} 
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// After an unexpected disconnect, clearing mBinded makes onDestroy skip unbindService.
			mBinded = false;
			mService = null;
		}
	};
	
	/** 显示隐藏拨打按钮
	 * */
	public void showCallBtn(boolean show)
	{
		// The call row and the padding layout are shown one at a time, so the padding takes the
		// row's place when the row is hidden.
		if(!show)
		{
			mdiallayout.setVisibility(View.GONE);
			mPaddingLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			mdiallayout.setVisibility(View.VISIBLE);
			mPaddingLayout.setVisibility(View.GONE);
		}
	}
	
	private void showKeypadFrame(boolean show)
	{
		if(!show)
		{
			mKeypadFrame.setVisibility(View.GONE);
		}
		else
		{
			mKeypadFrame.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Replaces the number instead of appending to it, then applies the same filter, styling and
	 * call pad visibility as onUserDial.
	 */
	public void OnPhoneNumberClick(String str)
	{
		mCalleeNum = str;
		LXApplication app = (LXApplication)getApplication();
		app.getDialpadActivity().setContactsFilter(mCalleeNum);
		mDialshow.setText(mCalleeNum); 
		mDialshow.setTextSize(26);	
		mDialshow.setTextColor(Color.WHITE);
		mTab_call_pad.setVisibility(View.VISIBLE);		

			// Reads the current user's settings through LXService.getService(), so the service
			// must already be available here. Either value of isShowNum leaves the call button
			// showing phone2.
			Configure.UserInfo userinfo = Configure.readUserInfo(MotherActivity.this, LXService.getService().getUsername());
			if(userinfo.isShowNum == 1)
			{
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.phone2);
				mCallBtn1.setImageBitmap(bmp);
			}
			else
			{		
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.phone2);
				mCallBtn1.setImageBitmap(bmp);
			}
	}

	/**
	 * Compares the installed versionName with the version UpdateManager reports. Any difference,
	 * not only a newer version, offers the update. An exception here ends the method without a
	 * dialog or toast.
	 */
	private void showDownloadNotice()
	{
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo("com.sellano", 0);
			final String currentVersion = packageInfo.versionName;
			if (!currentVersion.equals(mUpdateManager.getNewVersion())) 
			{
				StringBuffer sb = new StringBuffer();
				sb.append("当前版本:");
				sb.append(currentVersion);
				sb.append(", 发现新版本:");
				sb.append(mUpdateManager.getNewVersion());
				sb.append(", 是否更新?");
				Dialog dialog = new AlertDialog.Builder(this).setTitle("软件更新")
						.setMessage(sb.toString())
						.setPositiveButton("更新", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								// The dialog's 0–100 range is fed by PROGRESS broadcasts. It is
								// not cancelable, so it stays until DOWNLOAD_OVER dismisses it.
								mProgressDialog = new ProgressDialog(MotherActivity.this);
								mProgressDialog.setTitle("正在下载");
								mProgressDialog.setMessage("请稍候...");
								mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								mProgressDialog.setMax(100);
								mProgressDialog.show();
								mProgressDialog.setCancelable(false);
								mUpdateManager.Download();
							}
						}).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() 
						{
								public void onClick(DialogInterface dialog, int whichButton) 
								{
									// Declining drops the manager so a later checkUpdate can start
									// a fresh check.
									mUpdateManager = null;
								}
						}).create();
				dialog.show();
			}
			else
			{
				// Same version: the toast appears only for checks started with show set to true.
				if (mShowNotUpdate) 
				{
					Toast.makeText(this, "已经是最新版本", Toast.LENGTH_LONG).show();
				}
				mUpdateManager = null;
			}
		} catch (Exception e) {
			
		}

	}

	/**
	 * If a check is already running, only the toast flag changes. For example, checkUpdate(true)
	 * while the startup check is pending makes that pending check toast when no update is found.
	 */
	public void checkUpdate(boolean show)
	{
		mShowNotUpdate = show;
		if (mUpdateManager == null) 
		{
			mUpdateManager = new UpdateManager(this);
			mUpdateManager.CheckUpdate();
		}
	}

	/** 注册接收广播.
	 * */
	private void registerReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(UpdateManager.ACTION_INTENT_UPDATEMANAGER_CHECKOVER);
		filter.addAction(UpdateManager.ACTION_INTENT_UPDATEMANAGER_PROGRESS);
		filter.addAction(UpdateManager.ACTION_INTENT_UPDATEMANAGER_DOWNLOAD_OVER);
		filter.addAction(LXService.ACTION_INTENT_REG_401);
		filter.addAction(LXService.ACTION_INTENT_FORCEOUT);
		// From API 33 a runtime receiver must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app and the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(UpdateManager.ACTION_INTENT_UPDATEMANAGER_CHECKOVER))
			{
				// A failed check toasts and clears the manager. A successful check is ignored if
				// the manager was already cleared.
				boolean result = intent.getBooleanExtra("result", false);
				if(result)
				{
					if (mUpdateManager != null)
					{
						showDownloadNotice();
					}
				}
				else
				{
					Toast.makeText(MotherActivity.this, "获取更新信息失败", Toast.LENGTH_LONG).show();
					mUpdateManager = null;
				}
			}

			else if (intent.getAction().equals(
					UpdateManager.ACTION_INTENT_UPDATEMANAGER_PROGRESS))
			{
				if (mProgressDialog != null) {
					// A missing progress extra reads as 0.
					int progress = intent.getIntExtra("progress", 0);
					mProgressDialog.setProgress(progress);
				}
			}

			else if (intent.getAction().equals(
					UpdateManager.ACTION_INTENT_UPDATEMANAGER_DOWNLOAD_OVER))
			{
				// exitApp logs out and calls finish, but finish takes effect later, so the dismiss
				// and the update call below still run in this callback.
				exitApp();
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				
				if (mUpdateManager != null)
				{
					mUpdateManager.update();
					mUpdateManager = null;
				}
			}
			else if(intent.getAction().equals(LXService.ACTION_INTENT_REG_401)
					|| intent.getAction().equals(LXService.ACTION_INTENT_FORCEOUT))
			{
				// On a 401 or forced logout, every activity is destroyed and login opens prefilled
				// with the service's stored credentials. Those credentials are read before exitApp
				// calls regOut.
				LXApplication app = (LXApplication)getApplication();
				app.destroyAllActivity();
				Intent i = new Intent();
				i.setClass(MotherActivity.this, LoginActivity.class);
				i.putExtra("username", LXService.getService().getUsername());
				i.putExtra("password", LXService.getService().getPassword());
				startActivity(i);
				exitApp();
			}
		}
	};

}
