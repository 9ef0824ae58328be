// Host part: the phone's contacts as the app reads them (see TableProvider).
package standin;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/** The phone rows (contact_id, display_name, data1) of the contacts provider. */
public class ContactsProvider extends TableProvider {
	public ContactsProvider() {
		super("phones", Phone.CONTACT_ID + " integer," + Phone.DISPLAY_NAME + " text," + Phone.NUMBER + " text");
	}

	public static void register() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	public static void add(Context context, long id, String name, String number) {
		ContentValues values = new ContentValues();
		values.put(Phone.CONTACT_ID, id);
		values.put(Phone.DISPLAY_NAME, name);
		values.put(Phone.NUMBER, number);
		context.getContentResolver().insert(Phone.CONTENT_URI, values);
	}
}
