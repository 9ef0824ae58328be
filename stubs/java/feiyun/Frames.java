// Part of the stand-in for libFeiyun (see Library): the framing that the library and the server
// stand-in use on their TCP link.
package feiyun;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A frame is a count of fields followed by each field as modified UTF-8; the first field names
 * the frame (REG, CALL, MSG ...).
 */
public class Frames {
	public static void write(DataOutputStream out, String... fields) throws IOException {
		synchronized (out) {
			out.writeInt(fields.length);
			for (String field : fields)
				out.writeUTF(field == null ? "" : field);
			out.flush();
		}
	}

	public static String[] read(DataInputStream in) throws IOException {
		String[] fields = new String[in.readInt()];
		for (int i = 0; i < fields.length; i++)
			fields[i] = in.readUTF();
		return fields;
	}
}
