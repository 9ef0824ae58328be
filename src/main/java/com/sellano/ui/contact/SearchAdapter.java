/*
 * Filters a contact list by phone-number substring and shows each matching number as its own row,
 * with the matched digits drawn in red. SetFilterStr rebuilds mFilterData from mContacts and
 * notifies the list. getCount, getItem and getItemId read only that filtered list, so nothing is
 * shown until a non-empty filter is set. Each row keeps two click listeners in a ContactItemView
 * tag: one hands the number to the application's mother activity, the other opens ContactDetail.
 * Recycled rows keep their listeners and only swap the Phone they point at.
 */
package com.sellano.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellano.ContactItemData;
import com.sellano.LXApplication;
import com.sellano.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter {

	/**
	 * True only while a non-empty filter is active; when false the adapter reports zero rows.
	 */
	boolean mFilter = false;
	List<ContactItemData> mContacts;
	List<Phone> mFilterData = new ArrayList<Phone>();
	Context mContext;
	String mFilterStr;

	public SearchAdapter(Context mContext,
			List<ContactItemData> mContacts) {
		super();
		this.mContext = mContext;
		this.mContacts = mContacts;
	
	}

	@Override
	public int getCount() {
		return mFilter ? this.mFilterData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mFilter ? this.mFilterData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return mFilter ? this.mFilterData.get(position).id : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactItemView civ;
		Phone entityObj = (Phone) this.getItem(position);
		if (convertView == null) {
			civ = new ContactItemView();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.contact_search_item, null);
			civ.name = (TextView) convertView.findViewById(R.id.name);
			civ.mobile = (TextView) convertView.findViewById(R.id.mobile);

			LinearLayout moreListener = (LinearLayout) convertView
					.findViewById(R.id.btnmoreinfo);
			civ.moreListener = new TextOnClickListener(entityObj, true);
			moreListener.setOnClickListener(civ.moreListener);

			LinearLayout textListener = (LinearLayout) convertView
					.findViewById(R.id.btnframe);
			civ.textListener = new TextOnClickListener(entityObj, false);
			textListener.setOnClickListener(civ.textListener);

			convertView.setTag(civ);
		} else {
			// A reused row keeps its listener objects, so they are pointed at the new Phone;
			// otherwise a click would act on the entry the row showed before.
			civ = (ContactItemView) convertView.getTag();
			civ.textListener.setData(entityObj);
			civ.moreListener.setData(entityObj);
		}

		civ.name.setText(entityObj.name);

		if (this.mFilterStr != null) { // highlight the matched part of the phone number
			// A non-null mFilterStr means mFilter is set and every row was chosen because its
			// number contains it, so index is not -1 here. Example: number 5551234 with filter 12
			// gives index 3 and the markup 555<font color='red'>12</font>34.
			int index = entityObj.phone.indexOf(this.mFilterStr);
			StringBuffer buffer = new StringBuffer();
			buffer.append(entityObj.phone.substring(0, index));
			buffer.append("<font color='red'>");
			buffer.append(entityObj.phone.subSequence(index,
					this.mFilterStr.length() + index));
			buffer.append("</font>");
			buffer.append(entityObj.phone.substring(this.mFilterStr.length()
					+ index));
			civ.mobile.setText(Html.fromHtml(buffer.toString()));
		} else {
			civ.mobile.setText(entityObj.phone);
		}

		return convertView;
	}

	public void SetFilterStr(String filterStr) {
		this.mFilterStr = filterStr;

		mFilterData.clear();

		// filterStr must not be null, since equals is called on it; an empty string clears the
		// filter and empties the list.
		if (filterStr.equals("")) {
			this.mFilterStr = null;
			this.mFilter = false;
		} else {
			this.mFilter = true;
			for (ContactItemData item : this.mContacts) {

				// Each matching number becomes its own row, so a contact with two matching numbers
				// appears twice, and both rows report the same id from getItemId.
				for (String phone : item.phones) {
					if (phone.indexOf(filterStr) != -1) {
						mFilterData.add(new Phone(item.id, item.name, phone));
					}
				}

			}
		}
		this.notifyDataSetChanged();
	}

	private class Phone {
		public long id;
		public String name;
		public String phone;

		public Phone(long id, String name, String phone) {
			this.id = id;
			this.name = name;
			this.phone = phone;
		}
	}

	private class TextOnClickListener implements View.OnClickListener {
		private Phone mdata;
		private boolean mMore;

		public void setData(Phone data) {
			mdata = data;
		}

		public TextOnClickListener(Phone data, boolean moreInfo) {
			this.mdata = data;
			this.mMore = moreInfo;
		}

		@Override
		public void onClick(View v) {
			// mMore false is the row body, which passes the number to the mother activity; true is
			// the more-info button, which opens ContactDetail with the contact id in the extra id.
			if (mMore == false) { // text
				LXApplication application = (LXApplication) SearchAdapter.this.mContext
						.getApplicationContext();
				application.getMotherActivity().OnPhoneNumberClick(mdata.phone);

			} else { // more

				Intent intent = new Intent();
				intent.putExtra("id", mdata.id);
				intent.setClass(SearchAdapter.this.mContext,
						ContactDetail.class);
				SearchAdapter.this.mContext.startActivity(intent);
			}

		}
	}

	final class ContactItemView {

		public TextView name;
		public TextView mobile;
		public TextOnClickListener moreListener;
		public TextOnClickListener textListener;

	}

}
