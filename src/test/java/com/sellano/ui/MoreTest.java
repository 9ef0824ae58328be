/*
 * Opens the main screen as one user, switches to the more tab, and follows the screens it starts
 * by building each started activity with Robolectric. Settings are checked through the Configure
 * read methods, HTTP traffic through the WebServer taken from Server.get(), and logout or account
 * switching through the VoIP registrations and the service status. Tests that change the web
 * server's billingAccepts, packageVersion or packageFile put them back in finally blocks, whether
 * the test passes or fails.
 */
package com.sellano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sellano.Host;
import com.sellano.R;
import com.sellano.configure.Configure;
import com.sellano.http.TaskCallback;
import com.sellano.http.XMLHttp;
import com.sellano.service.LXService;
import com.sellano.ui.account.AccountDetail;
import com.sellano.ui.account.SwitchAccount;
import com.sellano.ui.recharge.CardFormActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.CallLogProvider;
import standin.ContactsProvider;
import standin.Server;
import standin.WebServer;

/** J17–J21 and J24: the more tab and the account, recharge, switch-account, dial-mode and update screens. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private static final String USER = "13700000007";
	private Application app;
	/**
	 * The web server's requests list and settings let a test inspect and steer what the app's HTTP
	 * calls get back.
	 */
	private WebServer web;
	private MotherActivity main;
	private LXService service;

	@Before
	public void setUp() throws Exception {
		web = Server.get().web;
		app = RuntimeEnvironment.getApplication();
		CallLogProvider.register();
		ContactsProvider.register();
		main = Host.openMain(USER, "abc123");
		service = LXService.getService();
	}

	/**
	 * The click makes the more tab current, and the hosted activity is then found by its tag.
	 */
	private MoreActivity more() {
		main.findViewById(R.id.tab_more_btn).performClick();
		return (MoreActivity) main.getLocalActivityManager().getActivity("更多");
	}

	/** Opens the screen that the activity started, as the system would. */
	private static Activity follow(Activity from) throws Exception {
		// Takes the next intent started from the screen and builds the class it names with that
		// same intent, so the new screen sees its extras.
		Intent next = Host.started(from);
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void moreShowsVersionSavesSettingsAndOpensPages() throws Exception {
		MoreActivity more = more();
		assertEquals("1.0", ((TextView) more.findViewById(R.id.txversion)).getText().toString());

		// The area setting opens a dialog; submitting 0311 saves it as this user's area.
		more.findViewById(R.id.layout_area_setting).performClick();
		Dialog area = ShadowDialog.getLatestDialog();
		((EditText) area.findViewById(R.id.inputbox)).setText("0311");
		area.findViewById(R.id.btnsubmit).performClick();
		assertEquals("0311", Configure.readUserInfo(app, USER).area);

		// Checking show-number stores 0 in isShowNum.
		more.findViewById(R.id.shownumbtn).performClick();
		assertTrue(((CheckBox) more.findViewById(R.id.shownumchecker)).isChecked());
		assertEquals(0, Configure.readUserInfo(app, USER).isShowNum);

		// Turning notifications on stores the flag and posts notification 0 with the service text.
		// Turning them off clears both.
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		more.findViewById(R.id.layout_notify_switch).performClick();
		assertTrue(Configure.readBaseConf(app).notification);
		Notification shown = shadowOf(notifications).getNotification(0);
		assertEquals("正在为您服务...", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		more.findViewById(R.id.layout_notify_switch).performClick();
		assertFalse(Configure.readBaseConf(app).notification);
		assertNull(shadowOf(notifications).getNotification(0));

		// Help opens the web page screen with a title extra, loading the help page under WEBURL.
		more.findViewById(R.id.layout_help).performClick();
		Activity help = follow(more);
		assertEquals("帮助中心", help.getIntent().getStringExtra("title"));
		assertEquals(Configure.WEBURL + "/help.jsp", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());

		more.findViewById(R.id.layout_aboutus).performClick();
		assertTrue(follow(more) instanceof AboutUsActivity);

		// The hotline starts a direct ACTION_CALL to its fixed number.
		more.findViewById(R.id.kefuhotline).performClick();
		Intent hotline = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, hotline.getAction());
		assertEquals(Uri.parse("tel:4000000000"), hotline.getData());

		// Exit stops the service, unregisters the user and finishes the main screen.
		more.findViewById(R.id.btnexit).performClick();
		Host.waitFor(() -> service.getStatus() == 0 && !Server.get().voip.isRegistered(USER));
		assertTrue(main.isFinishing());
	}

	@Test
	public void accountPagesGoThroughJumpWithParams() throws Exception {
		MoreActivity more = more();
		// The account screen's three web rows are checked through parallel arrays, one button and
		// one title at each index. Each row opens WebViewActivity on Jump.jsp with a Params query.
		more.findViewById(R.id.btnaccount).performClick();
		Activity account = follow(more);
		assertTrue(account instanceof AccountDetail);
		int[] rows = { R.id.btnbalance, R.id.btnrechargedetail, R.id.btncdrquery };
		String[] titles = { "账户余额", "充值记录", "话单查询" };
		for (int i = 0; i < rows.length; i++) {
			account.findViewById(rows[i]).performClick();
			Intent page = shadowOf(account).getNextStartedActivity();
			assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(titles[i], page.getStringExtra("title"));
			assertTrue(page.getStringExtra("url").startsWith(Configure.WEBURL + "/account/Jump.jsp?Params="));
		}
		// Changing the password starts its own screen with the username extra.
		account.findViewById(R.id.btnmodifypassword).performClick();
		Intent modify = shadowOf(account).getNextStartedActivity();
		assertEquals(ModifyPasswordActivity.class.getName(), modify.getComponent().getClassName());
		assertEquals(USER, modify.getStringExtra("username"));
	}

	@Test
	public void rechargeChecksTheFormAndTheBillingAnswer() throws Exception {
		MoreActivity more = more();
		more.findViewById(R.id.btnrecharge).performClick();
		Activity form = follow(more);
		assertTrue(form instanceof CardFormActivity);
		// The mobile field is prefilled with the signed-in user.
		assertEquals(USER, ((EditText) form.findViewById(R.id.mobile)).getText().toString());
		// The checks run in order, and each failure shows a toast. A 17-digit card fails the
		// 18-digit rule, then 2370000000 fails the mobile rule, then a valid but different number
		// fails to match the signed-in account.
		type(form, R.id.RechargeCardNumber, "12345678901234567");
		form.findViewById(R.id.newpassword).performClick();
		Host.waitForToast("亲,充值卡为18位数字~.~!");
		type(form, R.id.mobile, "2370000000");
		form.findViewById(R.id.newpassword).performClick();
		Host.waitForToast("亲,充值账户为手机号码~.~");
		type(form, R.id.mobile, "13700000009");
		form.findViewById(R.id.newpassword).performClick();
		Host.waitForToast("亲,两次帐号输入不一致~.~");

		// With a valid form the request goes out and the server refuses by default. The logged
		// request starts with the rechargecard path, the user and the card number's first nine
		// digits.
		type(form, R.id.mobile, USER);
		type(form, R.id.RechargeCardNumber, "123456789012345678");
		form.findViewById(R.id.newpassword).performClick();
		Host.waitForToast("充值卡无效或已使用");
		assertTrue(web.requests.stream().anyMatch(r -> r.startsWith("/paycenter/rechargecard/DoXMLV2.jsp?platform=0&username=" + USER + "&RCID=123456789")));

		// With billingAccepts set, the server accepts. The vipcard option moves the request to the
		// vipcard path, and success shows a dialog with the expected title and message.
		web.billingAccepts = true;
		try {
			form.findViewById(R.id.vipcard).performClick();
			form.findViewById(R.id.newpassword).performClick();
			// The wait needs a dialog that has the message view, so an earlier dialog without one
			// is not taken.
			Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.messagetxt) != null);
			Dialog done = ShadowDialog.getLatestDialog();
			assertEquals("充值提示", ((TextView) done.findViewById(R.id.title)).getText().toString());
			assertEquals("充值已成功", ((TextView) done.findViewById(R.id.messagetxt)).getText().toString());
			assertTrue(web.requests.stream().anyMatch(r -> r.startsWith("/paycenter/vipcard/DoXMLV2.jsp?")));
		} finally {
			web.billingAccepts = false;
		}
	}

	@Test
	public void switchAccountLogsOutAndRegistersTheNewOne() throws Exception {
		MoreActivity more = more();
		more.findViewById(R.id.btnswitchaccount).performClick();
		Activity switcher = follow(more);
		// Signing in as another user unregisters the old one and registers the new one, with
		// service status back at 1. The switch screen finishes, and the new user is stored as last
		// user with its password.
		type(switcher, R.id.mobile, "13700000010");
		type(switcher, R.id.password, "xyz789");
		switcher.findViewById(R.id.btnlogin).performClick();
		Host.waitFor(() -> Server.get().voip.isRegistered("13700000010") && service.getStatus() == 1);
		assertFalse(Server.get().voip.isRegistered(USER));
		assertTrue(switcher.isFinishing());
		assertEquals("13700000010", Configure.readBaseConf(app).lastUser);
		assertEquals("xyz789", Configure.readUserInfo(app, "13700000010").password);
	}

	@Test
	public void dialModeKeepsOneChoicePerGroupAndSavesIt() throws Exception {
		// The saved values are read back below for the signed-in user.
		ActivityController<DialModeActivity> controller = Robolectric.buildActivity(DialModeActivity.class).setup();
		DialModeActivity modes = controller.get();
		// Each group keeps one box checked. Clicking smart mode in the Wi-Fi group clears
		// call-back there, and the 3G direct-dial click clears 3G call-back. Auto-answer is
		// clicked off.
		assertTrue("call-back by default", ((CheckBox) modes.findViewById(R.id.huibomode)).isChecked());
		modes.findViewById(R.id.ll_Wifi_smartmode).performClick();
		modes.findViewById(R.id.ll_3g_zhibomode).performClick();
		modes.findViewById(R.id.ll_huibo_autoanswer).performClick();
		int[] wifi = { R.id.smartmode, R.id.zhibomode, R.id.huibomode };
		String checked = "";
		for (int id : wifi)
			checked += ((CheckBox) modes.findViewById(id)).isChecked() ? "1" : "0";
		assertEquals("100", checked);
		assertFalse(((CheckBox) modes.findViewById(R.id.G3huibomode)).isChecked());
		// The choices are saved as the screen goes through pause, stop and destroy. Smart mode, 3G
		// direct dial and auto-answer off each read back as 0.
		controller.pause().stop().destroy();
		Configure.UserInfo saved = Configure.readUserInfo(app, USER);
		assertEquals(0, saved.wifidial);
		assertEquals(0, saved.G3Dial);
		assertEquals(0, saved.hbAutoanswer);

		// A new screen must show the saved choices.
		modes = Robolectric.buildActivity(DialModeActivity.class).setup().get();
		assertTrue(((CheckBox) modes.findViewById(R.id.smartmode)).isChecked());
		assertTrue(((CheckBox) modes.findViewById(R.id.G3zhibomode)).isChecked());
		assertFalse(((CheckBox) modes.findViewById(R.id.AutoAnswer)).isChecked());
	}

	@Test
	public void updateDownloadsTheNewVersionAndOpensTheInstaller() throws Exception {
		// With the server at the app's own version, the check reports that no update exists.
		MoreActivity more = more();
		more.findViewById(R.id.layout_update).performClick();
		Host.waitForToast("已经是最新版本");

		// Raising the version makes the check offer an update. Accepting it downloads the package
		// and starts the package installer on the downloaded file, whose bytes must equal the
		// server's, and the main screen finishes.
		byte[] newPackage = "sellano 2.0 package".getBytes();
		web.packageVersion = "2.0";
		web.packageFile = newPackage;
		try {
			more.findViewById(R.id.layout_update).performClick();
			Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(notice).getMessage().toString().contains("发现新版本:2.0"));
			notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Intent installer = Host.started(main);
			assertEquals(Intent.ACTION_VIEW, installer.getAction());
			assertEquals("application/vnd.android.package-archive", installer.getType());
			assertEquals(new String(newPackage), new String(Files.readAllBytes(new File(installer.getData().getPath()).toPath())));
			assertTrue(main.isFinishing());
		} finally {
			// Restored so that later tests find the server at version 1.0 again.
			web.packageVersion = "1.0";
			web.packageFile = "sellano package stand-in".getBytes();
		}
	}

	@Test
	public void updateOpensNoInstallerForAPackageOtherThanTheDescribedOne() throws Exception {
		MoreActivity more = more();
		web.packageVersion = "2.0";
		web.packageFile = "sellano 2.0 package".getBytes();
		try {
			more.findViewById(R.id.layout_update).performClick();
			Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			// the server's package is replaced between the check and the download
			web.packageFile = "sellano 2.1 package".getBytes();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Waits for the download dialog to reach 100, then sleeps and gives Host.waitFor one
			// pass. After that, no activity may have been started and the main screen must still
			// be open.
			Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
					&& ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() == 100);
			Thread.sleep(500);
			Host.waitFor(() -> true);
			assertNull(shadowOf((Activity) main).getNextStartedActivity());
			assertFalse(main.isFinishing());
		} finally {
			web.packageVersion = "1.0";
			web.packageFile = "sellano package stand-in".getBytes();
		}
	}

	@Test
	public void aFailedUpdateCheckLetsTheUserCheckAgain() throws Exception {
		MoreActivity more = more();
		more.findViewById(R.id.layout_update).performClick();
		Host.waitForToast("已经是最新版本");
		// A version of 1.0< makes the check fail with a toast. After 1.0 is restored, a third
		// check succeeds, so one failure does not block later checks.
		web.packageVersion = "1.0<";
		try {
			more.findViewById(R.id.layout_update).performClick();
			Host.waitForToast("获取更新信息失败");
		} finally {
			web.packageVersion = "1.0";
		}
		more.findViewById(R.id.layout_update).performClick();
		Host.waitForToast("已经是最新版本");
	}

	@Test
	public void rechargeAnswerAfterTheFormIsGoneOpensNoDialog() throws Exception {
		// The form is built on its own and destroyed right after its recharge request is sent,
		// before the answer arrives.
		ActivityController<CardFormActivity> controller = Robolectric.buildActivity(CardFormActivity.class).setup();
		CardFormActivity form = controller.get();
		type(form, R.id.RechargeCardNumber, "123456789012345678");
		web.billingAccepts = true;
		try {
			form.findViewById(R.id.newpassword).performClick();
			controller.pause().stop().destroy();
			// requests answer in turn: once a later one has answered, the recharge has
			boolean[] answered = { false };
			// The flag sits in an array so that the anonymous callback can set it. The later
			// request goes to help.jsp.
			new XMLHttp(new TaskCallback() {
				@Override
				public void OnCallback(boolean successed, Object result) {
					answered[0] = true;
				}
			}).execute(Configure.WEBURL + "help.jsp");
			Host.waitFor(() -> answered[0]);
		} finally {
			web.billingAccepts = false;
		}
		// The latest dialog must not be the success dialog that has the message view.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.messagetxt));
	}
}
