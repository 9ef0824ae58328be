/*
 * Exercises the signed-in main screen and the screens it hosts: the dialpad with its list of
 * matching contacts, the call log, the contacts list sorted by pinyin, and a contact's detail
 * page. Each test seeds the contacts and call-log providers, opens the main screen through
 * Host.openMain and keeps the running LXService. Assertions read the views that the hosted
 * activities inflate, the intents they start, and what the Server object records, such as
 * registrations and signatures. Results that arrive from background work are awaited with
 * Host.waitFor.
 */
package com.sellano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellano.ContactItemData;
import com.sellano.ContactManager;
import com.sellano.Host;
import com.sellano.LXApplication;
import com.sellano.R;
import com.sellano.configure.Configure;
import com.sellano.service.Endpoint;
import com.sellano.service.LXService;
import com.sellano.ui.contact.ContactDetail;
import com.sellano.ui.contact.ContractActivity;
import com.sellano.ui.message.PRIMessageShowActivity;
import com.sellano.util.Pinyin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.CallLogProvider;
import standin.ContactsProvider;
import standin.Server;

/** J7–J10: the main screen with its dialpad, the call log, the contacts and a contact's detail. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Application app;
	/**
	 * Set by openMain; a test that never calls it leaves this null.
	 */
	private LXService service;

	/**
	 * Every test starts from the same data: the Server object is obtained, area data is copied for
	 * the area lookups, and both providers are registered before any row is added.
	 */
	@Before
	public void setUp() throws Exception {
		Server.get();
		app = RuntimeEnvironment.getApplication();
		Host.copyAreaData();
		ContactsProvider.register();
		CallLogProvider.register();
		// Contact 1 gets two numbers, a mobile and a landline with a dash, which the detail test
		// expects as two rows. Contacts 3 to 6 mix Latin, lowercase and Chinese names for the sort
		// test.
		ContactsProvider.add(app, 1, "张三", "13800138000");
		ContactsProvider.add(app, 1, "张三", "010-62345678");
		ContactsProvider.add(app, 2, "李四", "13912345678");
		ContactsProvider.add(app, 3, "Alice", "13800001111");
		ContactsProvider.add(app, 4, "bob", "+86 138 0013 9999");
		ContactsProvider.add(app, 5, "王五", "13511112222");
		ContactsProvider.add(app, 6, "艾米", "13611113333");
	}

	/**
	 * Opens the main screen for a fixed user, then keeps LXService.getService() so that tests can
	 * wait on its status.
	 */
	private MotherActivity openMain() throws Exception {
		MotherActivity main = Host.openMain("13700000001", "abc123");
		service = LXService.getService();
		return main;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Searches from the activity's decor view, the root of its whole window.
	 */
	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	@Test
	public void mainScreenDialsSwitchesTabsAndLogsOut() throws Exception {
		MotherActivity main = openMain();
		// Opening the main screen is enough to register the user with the VoIP side.
		assertTrue(Server.get().voip.isRegistered("13700000001"));
		DialpadActivity dialpad = ((LXApplication) app).getDialpadActivity();
		ListView matches = (ListView) dialpad.findViewById(R.id.contact_listview);

		// Typing 1, 3, 8 shows the digits, keeps the dialpad up and narrows the match list to
		// three numbers. The assertion message lists them, and bob's +86 138 0013 9999 counts as
		// 13800139999 once its country prefix and spaces are dropped.
		main.findViewById(R.id.DigitOneButton).performClick();
		main.findViewById(R.id.DigitThreeButton).performClick();
		main.findViewById(R.id.DigitEightButton).performClick();
		assertEquals("138", text(main, R.id.CalleeNumber));
		assertEquals(View.VISIBLE, main.findViewById(R.id.dialpad).getVisibility());
		assertEquals(View.VISIBLE, matches.getVisibility());
		assertEquals("13800138000, 13800001111 and 13800139999", 3, matches.getAdapter().getCount());

		// One delete removes the last digit. A long press clears the field, which then reads back
		// the fixed placeholder string rather than an empty one, and the dialpad and the match
		// list are hidden.
		main.findViewById(R.id.DeleteCharacterButton).performClick();
		assertEquals("13", text(main, R.id.CalleeNumber));
		main.findViewById(R.id.DeleteCharacterButton).performLongClick();
		assertEquals("固话前加拨区号", text(main, R.id.CalleeNumber));
		assertEquals(View.GONE, main.findViewById(R.id.dialpad).getVisibility());
		assertEquals(View.GONE, matches.getVisibility());

		// Dialling 010 starts CalloutActivity with the typed digits as the callee extra, and the
		// field returns to the placeholder.
		main.findViewById(R.id.DigitZeroButton).performClick();
		main.findViewById(R.id.DigitOneButton).performClick();
		main.findViewById(R.id.DigitZeroButton).performClick();
		main.findViewById(R.id.callbtn1).performClick();
		Intent call = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(CalloutActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("010", call.getStringExtra("callee"));
		assertEquals("固话前加拨区号", text(main, R.id.CalleeNumber));

		// The tab buttons switch tabs by tag. The add-contact button starts an ACTION_INSERT
		// intent instead of a screen of this app.
		main.findViewById(R.id.tab_contact_btn).performClick();
		assertEquals("联系人", main.tabHost.getCurrentTabTag());
		main.findViewById(R.id.tab_dial_btn).performClick();
		assertEquals("拨打", main.tabHost.getCurrentTabTag());
		main.findViewById(R.id.tab_contact_add_btn).performClick();
		assertEquals(Intent.ACTION_INSERT, shadowOf((Activity) main).getNextStartedActivity().getAction());

		// Exit from the options menu must bring the service status to 0, unregister the user,
		// erase the stored current user and finish the main screen. The wait polls until both the
		// status and the registration have changed.
		shadowOf((Activity) main).clickMenuItem(R.id.action_exit);
		Host.waitFor(() -> service.getStatus() == 0 && !Server.get().voip.isRegistered("13700000001"));
		assertNull(Configure.readCurrentUser(app));
		assertTrue(main.isFinishing());
	}

	@Test
	public void refusedRegistrationReturnsToLogin() throws Exception {
		MotherActivity main = openMain();
		// A 401 registration broadcast sends the user back to login, with the username passed as
		// an extra.
		app.sendBroadcast(new Intent(LXService.ACTION_INTENT_REG_401));
		Intent login = Host.started(main);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("13700000001", login.getStringExtra("username"));
	}

	/**
	 * Inserts one 30-second call row through the content resolver, the same provider the app's
	 * call log queries.
	 */
	private void addCall(String number, int type, long date) {
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, number);
		values.put(Calls.DATE, date);
		values.put(Calls.DURATION, 30);
		values.put(Calls.TYPE, type);
		app.getContentResolver().insert(Calls.CONTENT_URI, values);
	}

	@Test
	public void callLogMergesByNumberAndOpensTheNumberOrItsDetail() throws Exception {
		// Two calls share a number, and one row uses -1. Only 2 rows show, so the -1 row is left
		// out and the shared number is merged, with its count in parentheses. The newer outgoing
		// call (…200000) outranks the incoming one, which gives the imgcallout icon, and that row
		// comes first.
		addCall("13900002222", Calls.INCOMING_TYPE, 1000000000000L);
		addCall("13800001111", Calls.MISSED_TYPE, 1000000100000L);
		addCall("13900002222", Calls.OUTGOING_TYPE, 1000000200000L);
		addCall("-1", Calls.INCOMING_TYPE, 1000000300000L);
		MotherActivity main = openMain();
		ListView log = (ListView) ((LXApplication) app).getDialpadActivity().findViewById(android.R.id.list);
		assertEquals(2, log.getAdapter().getCount());
		View newest = log.getAdapter().getView(0, null, log);
		assertEquals("13900002222(2)", text(newest, R.id.txnumber));
		assertEquals(R.drawable.imgcallout, shadowOf(((ImageView) newest.findViewById(R.id.callFlag)).getDrawable()).getCreatedFromResId());
		assertTrue(text(newest, R.id.txdatetime).length() > 0);
		View missed = log.getAdapter().getView(1, null, log);
		assertEquals("13800001111(1)", text(missed, R.id.txnumber));
		assertEquals(R.drawable.imgcallmiss, shadowOf(((ImageView) missed.findViewById(R.id.callFlag)).getDrawable()).getCreatedFromResId());

		// Tapping the row frame copies its number into the dialpad field. The more-info button
		// opens ContactDetail by phone extra, because this number belongs to no seeded contact.
		newest.findViewById(R.id.btnframe).performClick();
		assertEquals("13900002222", text(main, R.id.CalleeNumber));
		newest.findViewById(R.id.btnmoreinfo).performClick();
		Intent detail = shadowOf(((LXApplication) app).getDialpadActivity()).getNextStartedActivity();
		assertEquals(ContactDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("13900002222", detail.getStringExtra("phone"));

		// a call the app writes reloads the list
		com.sellano.CallRecorderManager.addCallrecorder(app, "", "13511112222", "12", "2", "0");
		// 13511112222 is a number not yet in the log, so a reload raises the count from 2 to 3.
		Host.waitFor(() -> log.getAdapter().getCount() == 3);
	}

	@Test
	public void contactsSortByPinyinFilterJumpAndOpenDetail() throws Exception {
		openMain();
		ContractActivity contacts = (ContractActivity) ((MotherActivity) ((LXApplication) app).getMotherActivity())
				.getLocalActivityManager().getActivity("联系人");
		// The contacts tab may not exist until it is selected, so its button is clicked and the
		// lookup by tag is repeated.
		if (contacts == null) {
			((LXApplication) app).getMotherActivity().findViewById(R.id.tab_contact_btn).performClick();
			contacts = (ContractActivity) ((LXApplication) app).getMotherActivity().getLocalActivityManager().getActivity("联系人");
		}
		ListView list = contacts.getListView();
		String order = "";
		String headers = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ContactItemData item = (ContactItemData) list.getAdapter().getItem(i);
			order += item.name + " ";
			headers += item.alpha + " ";
		}
		// Alice and 艾米 share the A section, so case is ignored and Latin and pinyin initials sort
		// together. Only the first row of a section carries a letter. That gives null for the
		// second A row and a hidden letter view at position 1, while 李四 at position 3 shows L.
		assertEquals("Alice 艾米 bob 李四 王五 张三 ", order);
		assertEquals("A null B L W Z ", headers);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.zm).getVisibility());
		assertEquals("L", text(list.getAdapter().getView(3, null, list), R.id.zm));

		((EditText) contacts.findViewById(R.id.qSearchName)).setText("李");
		// Typing 李 in the search box leaves only that contact. The box is emptied again before the
		// jump-bar step.
		assertEquals(1, list.getAdapter().getCount());
		((EditText) contacts.findViewById(R.id.qSearchName)).setText("");

		// The quick-jump bar gets a 30 by 270 layout so that touch positions mean something. Split
		// into 27 slots, 270 gives 10 px each, and y = 10 × 23.5 = 235 lands mid-slot 23, which
		// the test expects to select the W section.
		View bar = contacts.findViewById(R.id.QSA);
		bar.layout(0, 0, 30, 270);
		float letterW = 270f / 27 * 23.5f;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, letterW, 0));
		Host.waitFor(() -> true);
		assertEquals(ContactManager.getPositionByAlpha("W"), list.getSelectedItemPosition());

		// Position 5 is 张三, whose detail opens by contact id 1.
		shadowOf(list).performItemClick(5);
		Intent detail = shadowOf(contacts).getNextStartedActivity();
		assertEquals(ContactDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(1L, detail.getLongExtra("id", -1));
	}

	@Test
	public void contactDetailShowsNumbersAreasAndSignature() throws Exception {
		// A second endpoint registers 13800138000, the mobile number of contact 1, and the web
		// server is given a signature for it that the contact must pick up.
		Endpoint friend = new Endpoint(app);
		friend.register("13800138000", "abc123", "127.0.0.1", 188, "");
		Host.waitFor(() -> Server.get().voip.isRegistered("13800138000"));
		Server.get().web.setSignature("13800138000", "今天天气不错");
		openMain();
		// Re-reads the contacts on every poll until contact 1 carries the signature.
		Host.waitFor(() -> {
			ContactManager.startReadContacts(app);
			return "今天天气不错".equals(ContactManager.findItemById(1).shuoshuo);
		});

		ContactDetail detail = Robolectric.buildActivity(ContactDetail.class,
				new Intent(app, ContactDetail.class).putExtra("id", 1L)).setup().get();
		assertEquals("张三", text(detail, R.id.name));
		assertEquals("今天天气不错", text(detail, R.id.shuoshuo));
		// Each of contact 1's two numbers gets a row. The mobile shows an area from the copied
		// area data, and the landline shows with its dash removed.
		ListView phones = (ListView) detail.findViewById(android.R.id.list);
		assertEquals(2, phones.getAdapter().getCount());
		View first = phones.getAdapter().getView(0, null, phones);
		assertEquals("13800138000", text(first, R.id.mobile));
		assertEquals("北京", text(first, R.id.area));
		assertEquals("01062345678", text(phones.getAdapter().getView(1, null, phones), R.id.mobile));

		// The row's call button, the free-message button and the invite button each start one
		// intent: a call, a private chat and an SMS invite, all for the first number.
		first.findViewById(R.id.callbtn1).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(CalloutActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("13800138000", call.getStringExtra("callee"));

		detail.findViewById(R.id.freemsgbtn).performClick();
		Intent chat = shadowOf(detail).getNextStartedActivity();
		assertEquals(PRIMessageShowActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13800138000", chat.getStringExtra("remote"));

		detail.findViewById(R.id.invitebtn).performClick();
		Intent invite = shadowOf(detail).getNextStartedActivity();
		assertEquals(Uri.parse("smsto:13800138000"), invite.getData());
		assertEquals(app.getString(R.string.invitejoin), invite.getStringExtra("sms_body"));
	}

	@Test
	public void firstAlphaOfAnEmptyNameIsEmpty() {
		assertEquals("", Pinyin.getFirstAlpha("", app));
	}

	/** The call log, counting the cursors it hands out. */
	public static class CountedCallLog extends CallLogProvider {
		/**
		 * Holds every cursor this provider returns, so that a test can count queries and later
		 * check that each cursor was closed.
		 */
		static final List<Cursor> cursors = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			Cursor cursor = super.query(uri, projection, selection, args, sortOrder);
			cursors.add(cursor);
			return cursor;
		}
	}

	@Test
	public void callLogReloadsCloseTheirCursorsAndShowAnEmptiedLog() throws Exception {
		// Puts the counting provider on the call-log authority before any row is written, so every
		// query the app makes is recorded.
		Robolectric.setupContentProvider(CountedCallLog.class, android.provider.CallLog.AUTHORITY);
		addCall("13900002222", Calls.INCOMING_TYPE, 1000000000000L);
		openMain();
		ListView log = (ListView) ((LXApplication) app).getDialpadActivity().findViewById(android.R.id.list);
		assertEquals(1, log.getCount());
		// The reads so far are the baseline. Deleting the only row must cause at least one more
		// query, after which the list is empty and every cursor handed out, old and new, is
		// closed.
		int reads = CountedCallLog.cursors.size();
		com.sellano.CallRecorderManager.deleteResendCallRecorder(app, "13900002222");
		Host.waitFor(() -> CountedCallLog.cursors.size() > reads);
		assertEquals(0, log.getCount());
		for (Cursor cursor : CountedCallLog.cursors)
			assertTrue(cursor.isClosed());
	}

	@Test
	public void detailOfAContactNoLongerThereStartsNothing() throws Exception {
		openMain();
		ContactDetail detail = Robolectric.buildActivity(ContactDetail.class,
				new Intent(app, ContactDetail.class).putExtra("id", 99L)).setup().get();
		// Contact 99 does not exist, so the name shows the fallback text, and neither button
		// starts an activity.
		assertEquals("未知", text(detail, R.id.name));
		detail.findViewById(R.id.freemsgbtn).performClick();
		detail.findViewById(R.id.invitebtn).performClick();
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void closingTheMainScreenTakesItsHandlerFromTheService() throws Exception {
		// Builds the main screen from an intent with credentials and waits for service status 1.
		// It then reads the endpoint's private handler list by reflection and checks that
		// destroying the screen removes exactly one handler.
		LXService s = Host.service();
		ActivityController<MotherActivity> main = Robolectric.buildActivity(MotherActivity.class, new Intent(app, MotherActivity.class)
				.putExtra("username", "13700000001").putExtra("password", "abc123")).setup();
		Host.waitFor(() -> s.getStatus() == 1);
		Field handlers = Endpoint.class.getDeclaredField("mHandlers");
		handlers.setAccessible(true);
		List<?> list = (List<?>) handlers.get(Endpoint.endpoint);
		int count = list.size();
		main.destroy();
		assertEquals(count - 1, list.size());
	}
}
