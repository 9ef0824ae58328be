/*
 * Robolectric tests that drive the sign-in screens: welcome, fast register, login, password reset
 * and password change. Each test opens an activity, types into its fields, clicks its buttons,
 * then checks which screen the activity started, the extras it passed and what Configure saved.
 * Server answers are scripted with web.answerNext before the click that sends the request, and
 * web.requests is checked afterwards. enterCode fills the code dialog, and
 * enterCodeOnceUnreachable swaps the default ProxySelector so that the first request to one page
 * fails.
 */
package com.sellano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;

import com.sellano.Host;
import com.sellano.R;
import com.sellano.configure.Configure;
import com.sellano.service.LXService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import standin.Server;
import standin.WebServer;

/** J2–J6: welcome, fast register, login, password reset and modify password, against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private Application app;
	private WebServer web;

	/**
	 * Runs before each test, so every test reads the current application and web server.
	 */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		web = Server.get().web;
	}

	/**
	 * setup() takes the activity through create, start and resume. This overload passes the
	 * intent's extras, such as username and password, to the screen.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/**
	 * The view under id must be an EditText, or the cast throws ClassCastException.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * performClick runs the click listener at once, on the test thread.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Only explicit intents carry a component, so an implicit intent would throw
	 * NullPointerException here.
	 */
	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** Types the code into the open code dialog and submits it. */
	private static void enterCode(String code) throws Exception {
		// The dialog can appear after the screen's own work, so this waits until the latest dialog
		// is showing and already has its input box before touching it.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.inputbox) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.inputbox)).setText(code);
		dialog.findViewById(R.id.btnsubmit).performClick();
	}

	/**
	 * There are three passes, each on a fresh welcome screen. The first taps login. The second
	 * taps fast register with no own number and falls back to the typed-number screen. The third
	 * registers by SMS.
	 */
	@Test
	public void welcomeLinksAndRegistrationByCodeSms() throws Exception {
		WelcomeActivity welcome = open(WelcomeActivity.class);
		click(welcome, R.id.btnlogin);
		assertEquals(LoginActivity.class.getName(), screen(Host.started(welcome)));

		welcome = open(WelcomeActivity.class);
		click(welcome, R.id.btn_fastregister);
		assertEquals("no own number", FastRegisterActivity.class.getName(), screen(Host.started(welcome)));

		welcome = open(WelcomeActivity.class);
		// The own number has a +86 prefix, but the username extra and lastUser are the bare
		// 13800138000.
		Host.setOwnNumber(welcome, "+8613800138000");
		click(welcome, R.id.btn_fastregister);
		Host.waitForToast("已发送注册短信");
		// The SMS names account 13800138000 and code 654321. Both end up in the extras and in the
		// saved user info.
		Host.receiveSms("1065800", "【注册】帐户13800138000的验证码是654321,请勿告诉他人");
		Intent modify = Host.started(welcome);
		assertEquals(ModifyPasswordActivity.class.getName(), screen(modify));
		assertEquals("13800138000", modify.getStringExtra("username"));
		assertEquals("654321", modify.getStringExtra("password"));
		assertEquals("13800138000", Configure.readBaseConf(app).lastUser);
		assertEquals("654321", Configure.readUserInfo(app, "13800138000").password);
	}

	@Test
	public void welcomePasswordCallAndAlreadyRegistered() throws Exception {
		// The first register request gets a failure with the already-registered text, which sends
		// the user to LoginActivity instead of waiting for a code.
		web.answerNext("AndroidFastRegister.jsp", false, "该帐号已注册");
		WelcomeActivity welcome = open(WelcomeActivity.class);
		Host.setOwnNumber(welcome, "13800138001");
		click(welcome, R.id.btn_fastregister);
		assertEquals(LoginActivity.class.getName(), screen(Host.started(welcome)));

		welcome = open(WelcomeActivity.class);
		Host.setOwnNumber(welcome, "13800138001");
		click(welcome, R.id.btn_fastregister);
		Host.waitForToast("已发送注册短信");
		// The incoming call is from 031140778899, and the password extra is its last six digits,
		// 778899.
		Host.ring(welcome, "031140778899");
		Intent modify = Host.started(welcome);
		assertEquals(ModifyPasswordActivity.class.getName(), screen(modify));
		assertEquals("778899", modify.getStringExtra("password"));
	}

	@Test
	public void fastRegisterChecksTheNumberThenTakesTheTypedCode() throws Exception {
		FastRegisterActivity register = open(FastRegisterActivity.class);
		// Ten digits are rejected before any dialog opens.
		type(register, R.id.mobile, "1380013800");
		click(register, R.id.btn_submit_mobile);
		Host.waitForToast("手机号码输入错误");

		// The dashes are dropped, which gives the username 13800138002.
		type(register, R.id.mobile, "138-0013-8002");
		click(register, R.id.btn_submit_mobile);
		enterCode("112233");
		Intent modify = Host.started(register);
		assertEquals(ModifyPasswordActivity.class.getName(), screen(modify));
		assertEquals("13800138002", modify.getStringExtra("username"));
		assertEquals("112233", modify.getStringExtra("password"));
		assertTrue(web.requests.stream().anyMatch(r -> r.startsWith("/member/AndroidCreateAccount.jsp?Params=")));
	}

	@Test
	public void loginChecksInputShowsServerTextAndOpensMain() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		View usernameError = login.findViewById(R.id.username_err_show);
		View passwordError = login.findViewById(R.id.password_err_show);
		type(login, R.id.username, "12345");
		// Calling the focus listener with hasFocus false stands in for leaving the field. 12345
		// shows the error, and an eleven-digit number hides it again.
		login.findViewById(R.id.username).getOnFocusChangeListener().onFocusChange(login.findViewById(R.id.username), false);
		assertEquals(View.VISIBLE, usernameError.getVisibility());
		type(login, R.id.username, "13800138003");
		login.findViewById(R.id.username).getOnFocusChangeListener().onFocusChange(login.findViewById(R.id.username), false);
		assertEquals(View.GONE, usernameError.getVisibility());
		// A password with a space and "!" is rejected on the screen itself and shows
		// passwordError.
		type(login, R.id.password, "bad pass!");
		click(login, R.id.btnlogin);
		assertEquals(View.VISIBLE, passwordError.getVisibility());

		// Only the next verify request is scripted to fail, so the same inputs succeed on the
		// second click.
		web.answerNext("AndroidVerifyPasswordXML.jsp", false, "密码错误");
		type(login, R.id.password, "abc123");
		click(login, R.id.btnlogin);
		Host.waitForToast("密码错误");

		click(login, R.id.btnlogin);
		Intent main = Host.started(login);
		assertEquals(MotherActivity.class.getName(), screen(main));
		assertEquals("abc123", main.getStringExtra("password"));
		assertEquals("13800138003", Configure.readBaseConf(app).lastUser);
		assertEquals("abc123", Configure.readUserInfo(app, "13800138003").password);

		// Each link gets its own fresh login screen, so each check sees only the one start that
		// its click caused.
		login = open(LoginActivity.class);
		click(login, R.id.forget_password_btn);
		assertEquals(PasswordRestActivity.class.getName(), screen(Host.started(login)));
		login = open(LoginActivity.class);
		click(login, R.id.btnregister);
		assertEquals(FastRegisterActivity.class.getName(), screen(Host.started(login)));
	}

	@Test
	public void passwordResetByCodeSms() throws Exception {
		PasswordRestActivity reset = open(PasswordRestActivity.class);
		type(reset, R.id.username, "13800138004");
		click(reset, R.id.btn_submit_mobile);
		Host.waitForToast("已发送短信,或者发送语音密码,请接听电话");
		Host.receiveSms("1065800", "帐户13800138004的验证码是445566");
		Intent modify = Host.started(reset);
		assertEquals(ModifyPasswordActivity.class.getName(), screen(modify));
		assertEquals("445566", modify.getStringExtra("password"));
		assertTrue(web.requests.stream().anyMatch(r -> r.startsWith("/member/AndroidPasswordResetVerify.jsp?Params=")));
	}

	@Test
	public void modifyPasswordAfterSignUp() throws Exception {
		// These extras are what a sign-up hands over: the number and the code acting as the
		// password.
		Intent signedUp = new Intent(app, ModifyPasswordActivity.class)
				.putExtra("username", "13800138005").putExtra("password", "445566");
		ModifyPasswordActivity modify = open(ModifyPasswordActivity.class, signedUp);
		// The checks run in order: "abc" is too short, abc1234 differs from abc1235, the server
		// then fails once, and the last submit succeeds and passes the new password on.
		type(modify, R.id.newpassword, "abc");
		click(modify, R.id.btnsubmit);
		Host.waitForToast("密码只能为大于6位的字母和数字");
		type(modify, R.id.newpassword, "abc1234");
		type(modify, R.id.confirmpassword, "abc1235");
		click(modify, R.id.btnsubmit);
		Host.waitForToast("两次密码输入不一致");
		web.answerNext("AndroidModifyPasswordXML.jsp", false, "修改失败");
		type(modify, R.id.confirmpassword, "abc1234");
		click(modify, R.id.btnsubmit);
		Host.waitForToast("修改失败");
		click(modify, R.id.btnsubmit);
		Intent main = Host.started(modify);
		assertEquals(MotherActivity.class.getName(), screen(main));
		assertEquals("abc1234", main.getStringExtra("password"));

		modify = open(ModifyPasswordActivity.class, signedUp);
		// Skip keeps the code 445566 as the password.
		click(modify, R.id.btnskip);
		main = Host.started(modify);
		assertEquals(MotherActivity.class.getName(), screen(main));
		assertEquals("445566", main.getStringExtra("password"));
	}

	@Test
	public void modifyPasswordFromTheAccountScreen() throws Exception {
		// With no password extra the skip button is hidden. The registered old password old12 has
		// only five characters, so the change is refused with the old-password toast.
		LXService service = Host.service();
		service.register("13800138006", "old12");
		ModifyPasswordActivity modify = open(ModifyPasswordActivity.class,
				new Intent(app, ModifyPasswordActivity.class).putExtra("username", "13800138006"));
		assertEquals(View.GONE, modify.findViewById(R.id.btnskip).getVisibility());
		type(modify, R.id.newpassword, "new1234");
		type(modify, R.id.confirmpassword, "new1234");
		click(modify, R.id.btnsubmit);
		Host.waitForToast("老的密码输入错误,只能大于6位的字母和数字");

		service = Host.service();
		service.register("13800138006", "old1234");
		modify = open(ModifyPasswordActivity.class,
				new Intent(app, ModifyPasswordActivity.class).putExtra("username", "13800138006"));
		type(modify, R.id.newpassword, "new1234");
		type(modify, R.id.confirmpassword, "new1234");
		click(modify, R.id.btnsubmit);
		Host.waitForToast("修改已完成");
		// On success the screen finishes itself and saves new1234 for that user.
		assertTrue(modify.isFinishing());
		assertEquals("new1234", Configure.readUserInfo(app, "13800138006").password);
	}

	/**
	 * Types the code while that page can't be reached (its connection is refused), waits until the
	 * screen has taken the failure, then gives the network back and lets a second pass.
	 */
	private static void enterCodeOnceUnreachable(String page, String code) throws Exception {
		// The previous selector is kept so the finally block can put it back even if enterCode
		// throws.
		ProxySelector network = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(uri.getPath().endsWith(page)
						? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			enterCode(code);
			// The network must stay broken until the dialog closes, the sign that the screen has
			// handled the failure. Restoring it earlier could let the first attempt succeed.
			Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			ProxySelector.setDefault(network);
		}
		// Advancing the main looper by one second runs the retry the screen schedules after the
		// failure.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void welcomeTakesThePasswordCallOnlyWhileItWaitsAndStopsWaitingWhenDestroyed() throws Exception {
		// The controller is kept so the test can later pause, stop and destroy the same activity.
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		WelcomeActivity welcome = controller.get();
		// A password call before any register request must not start a screen.
		Host.ring(welcome, "031140778899");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("a call before any request", shadowOf(welcome).getNextStartedActivity());

		Host.setOwnNumber(welcome, "13800138007");
		click(welcome, R.id.btn_fastregister);
		Host.waitForToast("已发送注册短信");
		controller.pause().stop().destroy();
		// After destroy, even 31 idle seconds start nothing, and no receiver for incoming SMS is
		// left registered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertNull("no countdown after destroy", shadowOf(welcome).getNextStartedActivity());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)));
	}

	@Test
	public void fastRegisterRetriesAFailedCreationASecondLater() throws Exception {
		FastRegisterActivity register = open(FastRegisterActivity.class);
		type(register, R.id.mobile, "13800138008");
		click(register, R.id.btn_submit_mobile);
		enterCodeOnceUnreachable("AndroidCreateAccount.jsp", "112233");
		assertEquals(ModifyPasswordActivity.class.getName(), screen(Host.started(register)));
	}

	@Test
	public void passwordResetDropsItsWaitOnABadNumberAndRetriesAFailedCheck() throws Exception {
		PasswordRestActivity reset = open(PasswordRestActivity.class);
		type(reset, R.id.username, "1380013800");
		click(reset, R.id.btn_submit_mobile);
		Host.waitForToast("手机号码输入错误");
		// Besides the toast, the bad number must also close the wait dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		type(reset, R.id.username, "13800138009");
		click(reset, R.id.btn_submit_mobile);
		// A failed reset check is retried, and the retry leads on to the password change screen.
		enterCodeOnceUnreachable("AndroidPasswordResetVerify.jsp", "445566");
		assertEquals(ModifyPasswordActivity.class.getName(), screen(Host.started(reset)));
	}
}
