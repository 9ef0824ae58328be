// The media server stand-in (the product's media server is not available here), on TCP 65432,
// in the framing of the app's LXMessage: a method line, "key:value" lines, a blank line, then CL
// bytes of body.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An upload ("SMS": To, TS, MTG, File, CL and the bytes) is stored under the name the chat uses,
 * File followed by CL as ten digits, answered "Status 200", and the recipient is sent the picture
 * message through the IM part. A fetch ("GMMS": File) gets "Status 200" with the bytes, or
 * "Status 404" when there is no such file.
 */
public class MediaServer {
	public static final int PORT = 65432;
	/** The stored files by name, for the tests to read. */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final VoipServer mVoip;

	public MediaServer(String host, VoipServer voip) throws IOException {
		mVoip = voip;
		VoipServer.listen(host, PORT, this::serve);
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString("UTF-8").endsWith("\r\n\r\n"))
				head.write(in.readUnsignedByte());
			String[] lines = head.toString("UTF-8").trim().split("\r\n");
			Map<String, String> fields = new HashMap<String, String>();
			for (int i = 1; i < lines.length; i++)
				fields.put(lines[i].substring(0, lines[i].indexOf(':')).trim(), lines[i].substring(lines[i].indexOf(':') + 1).trim());
			OutputStream out = s.getOutputStream();
			if (lines[0].equals("SMS")) {
				byte[] body = new byte[Integer.parseInt(fields.get("CL"))];
				in.readFully(body);
				String name = String.format("%s%010d", fields.get("File"), body.length);
				files.put(name, body);
				out.write("Status 200\r\nCL:0\r\n\r\n".getBytes("UTF-8"));
				out.flush();
				mVoip.deliver(fields.get("To").split("@")[0], fields.get("TS").split("@")[0], fields.get("MTG"), "img",
						"{\"T\":3,\"C\":{\"FileType\":\"img\",\"name\":\"" + name + "\",\"len\":" + body.length + ",\"URI\":\"\"}}");
			} else {
				byte[] file = files.get(fields.get("File"));
				if (file == null) {
					out.write("Status 404\r\nCL:0\r\n\r\n".getBytes("UTF-8"));
				} else {
					out.write(("Status 200\r\nCL:" + file.length + "\r\n\r\n").getBytes("UTF-8"));
					out.write(file);
				}
				out.flush();
			}
		} catch (IOException e) {
		}
	}
}
