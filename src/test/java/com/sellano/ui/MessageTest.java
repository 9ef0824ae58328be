/*
 * Runs two users against the Server object. A is the app, signed in through Host.openMain, and B
 * is a separate Endpoint whose handler collects every message of kind 13 into toB. Tests push
 * messages to A through the server's VoIP side or from B, then check the conversation list, the
 * chat bubbles and what B received. A message body is JSON: T gives its kind, and C holds either
 * the text or, for files, a description with FileType, name, len and URI. Picture bytes pass
 * through the server's media store.
 */
package com.sellano.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellano.Host;
import com.sellano.R;
import com.sellano.configure.FileHelper;
import com.sellano.service.Endpoint;
import com.sellano.ui.message.MessageMainActivity;
import com.sellano.ui.message.PRIMessageShowActivity;
import com.sellano.util.ByteUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CallLogProvider;
import standin.ContactsProvider;
import standin.Server;

/** J14–J16: conversations, text with emoticons, and pictures between user A (the app) and B. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	private static final String A = "13700000005", B = "13700000006";
	private Application app;
	private MotherActivity main;
	/** What B, registered with the stand-in through the library, receives. */
	private final List<Endpoint.LXMessage> toB = new CopyOnWriteArrayList<Endpoint.LXMessage>();
	private Endpoint b;

	@Before
	public void setUp() throws Exception {
		Server.get();
		app = RuntimeEnvironment.getApplication();
		CallLogProvider.register();
		ContactsProvider.register();
		b = new Endpoint(app);
		// This handler runs on the main looper, which the Robolectric test drives. It adds to toB
		// only messages whose what is 13 and ignores every other kind.
		b.AddHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == 13)
					toB.add((Endpoint.LXMessage) msg.obj);
			}
		});
		// The wait holds until the server lists B as registered, before A's main screen is opened.
		b.register(B, "abc123", "127.0.0.1", 188, "");
		Host.waitFor(() -> Server.get().voip.isRegistered(B));
		main = Host.openMain(A, "abc123");
	}

	private static int rows(Activity screen) {
		return ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount();
	}

	/**
	 * Passes no recycled view, so each call inflates a separate row view.
	 */
	private static View row(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Each row's name and newest message, "name:title ". */
	private static String titles(Activity conversations) {
		String titles = "";
		for (int i = 0; i < rows(conversations); i++)
			titles += text(row(conversations, i), R.id.txname) + ":" + text(row(conversations, i), R.id.txnumber) + " ";
		return titles;
	}

	/**
	 * Opens a chat screen for one remote user, named by the remote extra.
	 */
	private PRIMessageShowActivity chatWith(String user) {
		return Robolectric.buildActivity(PRIMessageShowActivity.class,
				new Intent(app, PRIMessageShowActivity.class).putExtra("remote", user)).setup().get();
	}

	@Test
	public void conversationsListOneRowPerRemoteWithTheNewestMessage() throws Exception {
		// Three server-side messages come from two senders: two texts and one picture. The list
		// must show one row per sender with its newest text, and the picture row shows the
		// placeholder the assertion names.
		Server.get().voip.sendMessage(A, "13800000011", "txt", "{\"T\":2,\"C\":\"早上好\"}");
		Server.get().voip.sendMessage(A, "13800000011", "txt", "{\"T\":2,\"C\":\"在吗\"}");
		Server.get().voip.sendMessage(A, "13800000012", "img", "{\"T\":3,\"C\":{\"FileType\":\"img\",\"name\":\"none\",\"len\":1,\"URI\":\"\"}}");
		main.findViewById(R.id.tab_message_btn).performClick();
		MessageMainActivity conversations = (MessageMainActivity) main.getLocalActivityManager().getActivity("消息");
		Host.waitFor(() -> titles(conversations).contains("13800000011:在吗 ") && titles(conversations).contains("13800000012:[图片] "));
		assertTrue(text(row(conversations, 0), R.id.txdatetime).length() > 0);

		// A message from a third sender must appear while the tab stays open.
		Server.get().voip.sendMessage(A, "13800000013", "txt", "{\"T\":2,\"C\":\"新消息\"}");
		Host.waitFor(() -> titles(conversations).contains("13800000013:新消息 "));

		// Opening a row starts the chat with a remote id ending in @Pri, the same form B sees as
		// its sender.
		ListView list = (ListView) conversations.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(0);
		Intent chat = shadowOf(conversations).getNextStartedActivity();
		assertEquals(PRIMessageShowActivity.class.getName(), chat.getComponent().getClassName());
		assertTrue(chat.getStringExtra("remote").endsWith("@Pri"));
	}

	@Test
	public void textWithEmoticonReachesThePeerAndRepliesShow() throws Exception {
		PRIMessageShowActivity chat = chatWith(B);
		// Send is pressed with the box empty. The later check that B got exactly one message shows
		// that this press sent nothing.
		chat.findViewById(R.id.im_btn_send).performClick();
		EditText input = (EditText) chat.findViewById(R.id.EditTextContent);
		input.setText("你好");
		((GridView) chat.findViewById(R.id.im_function_layout)).performItemClick(null, 0, 0);
		// Function item 0 opens the emoticon panel.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.im_face_layout).getVisibility());
		// The looper is idled 100 ms before the first page of faces is taken from the pager.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		GridView faces = (GridView) ((android.support.v4.view.ViewPager) chat.findViewById(R.id.viewpager)).getChildAt(0);
		// The first face appends its code [f001] to the typed text, and sending empties the box.
		faces.performItemClick(null, 0, 0);
		assertEquals("你好[f001]", input.getText().toString());
		chat.findViewById(R.id.im_btn_send).performClick();
		assertEquals("", input.getText().toString());

		Host.waitFor(() -> toB.size() == 1);
		assertEquals("empty input sends nothing", 1, toB.size());
		assertEquals(A + "@Pri", toB.get(0).from);
		// The C field carries the raw text with its code, while the local bubble turns that code
		// into exactly one ImageSpan.
		assertEquals("你好[f001]", new JSONObject(toB.get(0).body).getString("C"));
		Host.waitFor(() -> rows(chat) == 1);
		CharSequence bubble = ((TextView) row(chat, 0).findViewById(R.id.tv_chatcontent)).getText();
		assertEquals("你好[f001]", bubble.toString());
		assertEquals(1, ((Spanned) bubble).getSpans(0, bubble.length(), ImageSpan.class).length);

		// B answers on A's @Pri id. The reply's position among the two rows is not fixed, so both
		// rows are searched.
		b.sendText(A + "@Pri", "{\"T\":2,\"C\":\"收到\"}");
		Host.waitFor(() -> rows(chat) == 2);
		String texts = text(row(chat, 0), R.id.tv_chatcontent) + "|" + text(row(chat, 1), R.id.tv_chatcontent);
		assertTrue(texts, texts.contains("收到"));
	}

	/**
	 * Encodes a 40 by 30 bitmap filled with one colour as PNG, so the two directions get different
	 * bytes.
	 */
	private static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void picturesAreUploadedAndFetched() throws Exception {
		PRIMessageShowActivity chat = chatWith(B);
		GridView functions = (GridView) chat.findViewById(R.id.im_function_layout);
		// Function item 1 starts a pick for a result. The test answers it with the file URI of a
		// PNG written to the cache dir.
		functions.performItemClick(null, 1, 1);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		byte[] picture = png(0xFF3366CC);
		File file = new File(app.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(picture);
		}
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The picture is uploaded under the name carried in the message, and A keeps a local copy
		// under that name. Both must match the picked bytes.
		Host.waitFor(() -> toB.size() == 1);
		JSONObject told = new JSONObject(toB.get(0).body).getJSONObject("C");
		String name = told.getString("name");
		assertEquals("img", told.getString("FileType"));
		assertArrayEquals(picture, Server.get().media.files.get(name));
		assertArrayEquals("cached", picture, Files.readAllBytes(new File(FileHelper.readImageFilePath(app, name)).toPath()));

		// B's picture for A: A's service is told, fetches it and the chat shows it
		byte[] reply = png(0xFFCC3333);
		// The reply's name is 32 fixed characters followed by the byte length zero-padded to ten
		// digits; a length of 123, for example, ends in 0000000123.
		String replyName = String.format("%s%010d", "b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0", reply.length);
		Server.get().media.files.put(replyName, reply);
		// The server announces the picture to A, which must fetch it from the media store, store
		// it under its name and add a second row.
		Server.get().voip.sendMessage(A, B, "img", "{\"T\":3,\"C\":{\"FileType\":\"img\",\"name\":\"" + replyName + "\",\"len\":"
				+ reply.length + ",\"URI\":\"\"}}");
		Host.waitFor(() -> FileHelper.readImageFilePath(app, replyName) != null && rows(chat) == 2);
		assertArrayEquals(reply, Files.readAllBytes(new File(FileHelper.readImageFilePath(app, replyName)).toPath()));
		// Both rows, sent and received, must show the picture as one ImageSpan.
		for (int i = 0; i < 2; i++) {
			CharSequence bubble = ((TextView) row(chat, i).findViewById(R.id.tv_chatcontent)).getText();
			assertEquals(1, ((Spanned) bubble).getSpans(0, bubble.length(), ImageSpan.class).length);
		}
	}

	@Test
	public void patternIsFoundAfterAPartialMatchOfItsPrefix() {
		// Searches aaab for aab over 4 bytes from offset 0. The try at index 0 matches aa and
		// fails on the third byte, and the search must still find the match at index 1.
		assertEquals(1, ByteUtil.byteIndexOf("aab".getBytes(), "aaab".getBytes(), 0, 4));
	}

	@Test
	public void aFileMessageOtherThanAPictureShowsNoTextInARecycledBubble() throws Exception {
		PRIMessageShowActivity chat = chatWith(B);
		b.sendText(A + "@Pri", "{\"T\":2,\"C\":\"收到\"}");
		Host.waitFor(() -> rows(chat) == 1);
		// A text row comes first, then a voice file, which is a file message that is not a
		// picture.
		b.sendText(A + "@Pri", "{\"T\":3,\"C\":{\"FileType\":\"voice\",\"name\":\"v\",\"len\":1,\"URI\":\"\"}}");
		Host.waitFor(() -> rows(chat) == 2);
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		View bubble = row(chat, 0);
		assertEquals("收到", text(bubble, R.id.tv_chatcontent));
		// The text row's view is passed back as the recycled view for the voice row, whose text
		// must read empty instead of the earlier text.
		assertEquals("", text(list.getAdapter().getView(1, bubble, list), R.id.tv_chatcontent));
	}
}
