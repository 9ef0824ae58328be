/*
 * Builds the contact list in one pass and then serves lookups from it. startReadContacts reads one
 * row per phone number and groups the rows by contact id. It sorts the contacts by a pinyin key,
 * marks the first contact of each letter, and attaches signatures read from the friends table.
 * Only then does it swap the finished list into mContacts. Every lookup scans that shared list in
 * order, so it finds nothing before the first read and nothing after freeContacts.
 */
package com.sellano;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.sellano.configure.DatabaseHelper;
import com.sellano.util.Pinyin;
import com.sellano.util.Validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's contacts with their numbers, sorted by pinyin initial ("#" first for names that
 * start with no letter), with the friends' signatures.
 */
public class ContactManager {
	private static List<ContactItemData> mContacts = new ArrayList<ContactItemData>();

	public static void startReadContacts(Context context) {
		final Map<ContactItemData, String> keys = new HashMap<ContactItemData, String>();
		Map<Long, ContactItemData> byId = new HashMap<Long, ContactItemData>();
		List<ContactItemData> contacts = new ArrayList<ContactItemData>();
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// A contact with several numbers yields several rows; later rows reuse the first
				// item, so its name and key come from the first row seen.
				ContactItemData item = byId.get(cursor.getLong(0));
				if (item == null) {
					item = new ContactItemData();
					item.id = cursor.getLong(0);
					item.name = cursor.getString(1);
					String key = Pinyin.getPinYinHeadChar(item.name, context).toUpperCase();
					// A key that does not begin with A–Z gets a "#" prefix, as does an empty key:
					// "1ab" becomes "#1AB" while "ZS" stays. "#" sorts below 'A', so these
					// contacts come first.
					keys.put(item, (key.length() > 0 && key.charAt(0) >= 'A' && key.charAt(0) <= 'Z' ? "" : "#") + key);
					byId.put(item.id, item);
					contacts.add(item);
				}
				item.phones.add(Validate.formatNumber(cursor.getString(2)));
			}
			cursor.close();
		}

		Collections.sort(contacts, new Comparator<ContactItemData>() {
			@Override
			public int compare(ContactItemData a, ContactItemData b) {
				// Keys are already uppercased, so this case-sensitive compare gives letter order.
				return keys.get(a).compareTo(keys.get(b));
			}
		});

		Map<String, String> signatures = readSignatures(context);
		String last = null;
		for (ContactItemData item : contacts) {
			String letter = keys.get(item).substring(0, 1);
			// Because the list is sorted, only a letter change yields a header: keys "AB", "AC",
			// "B" give alpha "A", null, "B".
			item.alpha = letter.equals(last) ? null : letter;
			last = letter;
			for (String phone : item.phones) {
				// When several numbers have a signature, the last one in phones wins.
				if (signatures.containsKey(phone))
					item.shuoshuo = signatures.get(phone);
			}
		}
		// The new list replaces the old only once it is complete, so readers never see a
		// half-built list.
		mContacts = contacts;
	}

	private static Map<String, String> readSignatures(Context context) {
		Map<String, String> signatures = new HashMap<String, String>();
		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
		Cursor cursor = db.query("friends", new String[] { "user", "signature" }, null, null, null, null, null);
		while (cursor.moveToNext()) {
			signatures.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();
		db.close();
		return signatures;
	}

	public static void freeContacts() {
		mContacts = new ArrayList<ContactItemData>();
	}

	public static List<ContactItemData> getContacts() {
		return mContacts;
	}

	public static ContactItemData findItemByPhone(String phone) {
		for (ContactItemData item : mContacts) {
			// The match is exact against numbers already cleaned by formatNumber, so a raw "+86
			// 138..." finds nothing.
			if (item.phones.contains(phone))
				return item;
		}
		return null;
	}

	public static ContactItemData findItemById(long id) {
		for (ContactItemData item : mContacts) {
			if (item.id == id)
				return item;
		}
		return null;
	}

	public static ContactItemData findItemByName(String name) {
		for (ContactItemData item : mContacts) {
			if (item.name.equals(name))
				return item;
		}
		return null;
	}

	/**
	 * The index of the first contact under that letter, or -1 when none is.
	 */
	public static int getPositionByAlpha(String alpha) {
		for (int i = 0; i < mContacts.size(); i++) {
			if (alpha.equals(mContacts.get(i).alpha))
				return i;
		}
		return -1;
	}
}
