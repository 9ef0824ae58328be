// The web server stand-in (the product's web server is not available here), on port 80: the
// sign-in pages, the call-back call server, billing, account and help pages, server groups, the
// friends list and the update descriptor, answering in XML rows
// (<r><row><c>true</c><c>text</c></row></r>).
package standin;

import feiyun.Library;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sign-in: the app's Params are RSA-encrypted to a key whose private half is not here, so a
 * request with Params is accepted and one without is refused, unless a test set the next answer
 * of that page. Billing refuses unless a test set it to accept. Server groups must be signed with
 * the missing private key, so the list is empty.
 */
public class WebServer {
	public static final int PORT = 80;
	/** Every request as path?query (or path?body for a POST), for the tests to read. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	public volatile boolean billingAccepts = false;
	public volatile String packageVersion = "1.0";
	public volatile byte[] packageFile = "sellano package stand-in".getBytes();
	private final Map<String, String[]> mNextAnswers = new ConcurrentHashMap<String, String[]>();
	private final Map<String, String> mSignatures = new ConcurrentHashMap<String, String>();
	private final VoipServer mVoip;

	public WebServer(String host, VoipServer voip) throws IOException {
		mVoip = voip;
		VoipServer.listen(host, PORT, this::serve);
	}

	/** The next request of that page (e.g. "AndroidFastRegister.jsp") gets ok/text instead. */
	public void answerNext(String page, boolean ok, String text) {
		mNextAnswers.put(page, new String[] { String.valueOf(ok), text });
	}

	public void setSignature(String user, String signature) {
		mSignatures.put(user, signature);
	}

	/** One request a connection: the request line, the headers, a POST's body of Content-Length. */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			String[] request = in.readLine().split(" ");
			int length = 0;
			for (String header; (header = in.readLine()) != null && header.length() > 0;) {
				if (header.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(header.substring(15).trim());
			}
			byte[] body = new byte[length];
			in.readFully(body);
			int q = request[1].indexOf('?');
			String path = (q < 0 ? request[1] : request[1].substring(0, q)).replaceAll("/+", "/");
			String query = request[0].equals("POST") ? new String(body, "UTF-8") : q < 0 ? null : request[1].substring(q + 1);
			answer(s.getOutputStream(), path, query, s.getLocalAddress().getHostAddress());
		} catch (IOException e) {
		}
	}

	private void answer(OutputStream out, String path, String query, String host) throws IOException {
		Map<String, String> params = parse(query);
		requests.add(path + "?" + (query == null ? "" : query));
		String page = path.substring(path.lastIndexOf('/') + 1);

		if (path.startsWith("/member/AndroidFriendsXML.jsp")) {
			StringBuilder rows = new StringBuilder();
			for (String user : mVoip.registeredUsers())
				rows.append(row(user, "", signature(user)));
			xml(out, rows.toString());
		} else if (path.startsWith("/member/")) {
			String[] next = mNextAnswers.remove(page);
			if (next != null)
				xml(out, row(next));
			else if (params.containsKey("Params") && params.get("Params").length() > 0)
				xml(out, row("true", "成功"));
			else
				xml(out, row("false", "参数错误"));
		} else if (path.equals("/call/CallXMLV2.jsp")) {
			String sign = Library.getEncryptString(params.get("mobile") + params.get("password") + params.get("callee"));
			if (sign.equals(params.get("sign")))
				xml(out, row("true", "请接听电话"));
			else
				xml(out, row("false", "签名错误"));
		} else if (path.startsWith("/paycenter/")) {
			xml(out, billingAccepts ? row("true", "充值已成功") : row("false", "充值卡无效或已使用"));
		} else if (path.equals("/AndroidServerGroup.jsp")) {
			send(out, 200, "text/xml", "<groups></groups>".getBytes("UTF-8"));
		} else if (path.equals("/software/sellanoUpdate.xml")) {
			String url = "http://" + host + "/software/sellano.apk";
			String descriptor = "<update><version>" + packageVersion + "</version><filesize>" + packageFile.length
					+ "</filesize><md5>" + md5(packageFile) + "</md5><resume>新版本 " + packageVersion
					+ "</resume><url>" + url + "</url></update>";
			send(out, 200, "text/xml", descriptor.getBytes("UTF-8"));
		} else if (path.equals("/software/sellano.apk")) {
			send(out, 200, "application/vnd.android.package-archive", packageFile);
		} else if (path.equals("/account/Jump.jsp") || path.equals("/help.jsp")) {
			String html = "<html><body><h1>" + path.substring(1) + "</h1><p>" + (query == null ? "" : query)
					+ "</p></body></html>";
			send(out, 200, "text/html; charset=UTF-8", html.getBytes("UTF-8"));
		} else {
			send(out, 404, "text/plain", "no such page".getBytes());
		}
	}

	private String signature(String user) {
		String signature = mSignatures.get(user);
		return signature == null ? "你好，我是" + user : signature;
	}

	private static String row(String... cells) {
		StringBuilder row = new StringBuilder("<row>");
		for (String cell : cells)
			row.append("<c>").append(cell.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</c>");
		return row.append("</row>").toString();
	}

	private static void xml(OutputStream out, String rows) throws IOException {
		send(out, 200, "text/xml; charset=UTF-8", ("<r>" + rows + "</r>").getBytes("UTF-8"));
	}

	private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		out.write(body);
		out.flush();
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new ConcurrentHashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
