/*
 * Screen for topping up an account with an 18-digit card. The two number fields are prefilled with
 * LXService's username, and a radio group picks one of two card kinds. On submit the input is
 * checked, the card is split into a 9-digit id and a 9-digit code, and a URL is passed to XMLHttp.
 * Only the id travels in the URL; the code goes into an MD5 digest together with the number. The
 * callback dismisses the progress dialog, then shows either a success dialog or the server's
 * message.
 */
package com.sellano.ui.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sellano.R;
import com.sellano.http.TaskCallback;
import com.sellano.http.XMLHttp;
import com.sellano.security.MD5;
import com.sellano.service.LXService;
import com.sellano.util.Validate;
import com.sellano.configure.Configure;

/**
 * 充值卡充值
 * 
 */
public class CardFormActivity extends Activity {
	private EditText mMobile, mConfirmMobile,mRechargeCard;
	private Button msubmit;
	private ProgressDialog mProgressDialog;
	/**
	 * Picks the vipcard endpoint in submitRecharge when true and the rechargecard one when false;
	 * only the radio group listener changes it.
	 */
	private boolean mVipCard = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rcgcard_form);
		mMobile = (EditText) findViewById(R.id.mobile);	
		mConfirmMobile = (EditText) findViewById(R.id.confirmmobile);	
		mRechargeCard=(EditText) findViewById(R.id.RechargeCardNumber);	
		msubmit = (Button) findViewById(R.id.newpassword);
		msubmit.setOnClickListener(btnOnClick);
		
		//lx mobile 
		LXService server = LXService.getService();
		// Both number fields start with the service's username, so topping up that account only
		// needs the card to be entered.
		String user = server.getUsername();
		mMobile.setText(user);
		mConfirmMobile.setText(user);
		RadioGroup rg = (RadioGroup) findViewById(R.id.cardtype);
		rg.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other checked id leaves mVipCard as it was.
				switch (checkedId) {
				case R.id.fee:
					Toast.makeText(CardFormActivity.this, "切到话费卡充值", Toast.LENGTH_SHORT).show();
					mVipCard = false;
					break;
				case R.id.vipcard:
					Toast.makeText(CardFormActivity.this, "切到VIP卡充值", Toast.LENGTH_SHORT).show();
					mVipCard = true;
					break;
				}

			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	private OnClickListener btnOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == msubmit)
				submitRecharge();
		}
	};

	/**
	 * 提交充值
	 */
	private void submitRecharge() {
		String rc = mRechargeCard.getText().toString();
		String name = mMobile.getText().toString();
		String confirm = mConfirmMobile.getText().toString();
		System.out.println(name);
		if (!Validate.isMobileNum(name)){
			Toast.makeText(this, "亲,充值账户为手机号码~.~", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!name.equals(confirm)) {
			Toast.makeText(this, "亲,两次帐号输入不一致~.~", Toast.LENGTH_LONG).show();
			return;
		}

		// Rejects input that is not exactly 18 characters or that Validate.isPostiveInteger
		// rejects; the fixed substring split below relies on this length.
		if (rc.length() != 18
				|| !Validate.isPostiveInteger(rc)) {
			Toast.makeText(this, "亲,充值卡为18位数字~.~!", Toast.LENGTH_LONG).show();
			return;
		}
		// The indeterminate dialog is dismissed only in the callback, so it stays up until a reply
		// or a failure arrives.
		mProgressDialog = ProgressDialog.show(this, null, "操作中,请稍候...", true);
		MD5 md5 = new MD5();
		// For example, card 123456789987654321 gives rcid 123456789 and rccode 987654321; the
		// digest input is code, then number, then id, and the digest is sent in lower case.
		String rcid = rc.substring(0, 9);
		String rccode = rc.substring(9);
		
		String digestMessage = md5.getMD5ofStr(rccode + name + rcid);
		String urlstr = "";
		if (mVipCard){
			urlstr = Configure.WEBURL + "paycenter/vipcard/DoXMLV2.jsp?platform=0&username=" + name+ "&RCID=" + rcid+ "&digestMessage=" + digestMessage.toLowerCase();
		}
		else{
			urlstr = Configure.WEBURL + "paycenter/rechargecard/DoXMLV2.jsp?platform=0&username=" + name+ "&RCID=" + rcid+ "&digestMessage=" + digestMessage.toLowerCase();
		}
		System.out.println(urlstr);

		XMLHttp xmlhttp = new XMLHttp(new TaskCallback() {
			@Override
			public void OnCallback(boolean successed, Object response) {
				// Returning here keeps the callback from dismissing the dialog or showing toasts
				// once the activity is destroyed.
				if (isDestroyed())
					return;
				mProgressDialog.dismiss();
				if (successed) {
					String[][] result = (String[][]) response;
					// The first row decides the outcome: a first cell of "true" means success,
					// otherwise its second cell is shown; an empty result shows nothing.
					if (result.length>0){
						if (result[0][0].equals("true")){
							MessageBox("充值提示", "充值已成功");
						}else{
							Toast.makeText(CardFormActivity.this, result[0][1], Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(CardFormActivity.this, "连接服务器失败", Toast.LENGTH_LONG).show();
				}
			}
		});
		xmlhttp.execute(urlstr);
	}

	/**
	 * Kept in a field so the OK button's listener can dismiss this same dialog.
	 */
	private Dialog messageDialog;
	/**
	 * 提示操作状态
	 */
	private void MessageBox(String title,String msg) {
		// One-button dialog whose width is set to 90% of the display width after show(), e.g. 648
		// px on a 720 px wide screen.
		View layout = getLayoutInflater().inflate(R.layout.dialog_alert, null);
		messageDialog = new Dialog(this, R.style.TransparentDialog);
		messageDialog.setContentView(layout);
		messageDialog.show();
		// 获取当前Activity所在的窗体
		WindowManager windowManager = getWindowManager();
		// 获取屏幕宽度
		Display display = windowManager.getDefaultDisplay();
		// 获取对话框当前的参数值
		android.view.WindowManager.LayoutParams lp = messageDialog.getWindow()
				.getAttributes();
		lp.width = (int) (display.getWidth() * 0.9); // 宽度为屏幕宽度的90%
		messageDialog.getWindow().setAttributes(lp);

		// 标题与内容
		((TextView) layout.findViewById(R.id.title)).setText(title);
		((TextView) layout.findViewById(R.id.messagetxt)).setText(msg);

		Button okButton = (Button) layout.findViewById(R.id.btnsubmit);
		okButton.setText(" 确定 ");
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				messageDialog.dismiss();
			}
		});

		Button cancelButton = (Button) layout.findViewById(R.id.cancel);
		// Hidden so the dialog offers only the OK action.
		cancelButton.setVisibility(View.GONE);
		

	}
}
