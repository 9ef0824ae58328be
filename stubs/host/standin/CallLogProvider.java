// Host part: the phone's call log as the app reads and writes it (see TableProvider).
package standin;

import android.provider.CallLog;
import android.provider.CallLog.Calls;

import org.robolectric.Robolectric;

/** The CallLog.Calls columns that the app reads and writes. */
public class CallLogProvider extends TableProvider {
	public CallLogProvider() {
		super("calls", Calls.NUMBER + " text," + Calls.CACHED_NAME + " text," + Calls.DATE + " integer,"
				+ Calls.DURATION + " integer," + Calls.TYPE + " integer," + Calls.NEW + " integer");
	}

	public static void register() {
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
	}
}
