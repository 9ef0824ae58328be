/*
 * Backs the contact list, showing either all contacts or a subset chosen by SetFilterStr. The
 * mFilter flag picks which list getCount, getItem, getItemId and getView read, so positions refer
 * to whichever list is displayed. Rows reuse a ContactItemView holder kept in the view tag.
 */
package com.sellano.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellano.ContactItemData;
import com.sellano.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactAdapter extends BaseAdapter {

	List<ContactItemData> mContacts;
	Context mContext;
	boolean mFilter = false;
	List<ContactItemData> mFilterData = new ArrayList<ContactItemData>();
	
	public ContactAdapter(Context context,List<ContactItemData> datas)
	{
		mContext = context;
		mContacts = datas;
	}
	
	@Override
	public int getCount() {
		return mFilter?mFilterData.size():mContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return mFilter?mFilterData.get(position):mContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mFilter?mFilterData.get(position).id:mContacts.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactItemView civ = null;
		
		if(convertView == null)
		{
			civ = new ContactItemView();
			
			convertView = LayoutInflater.from(mContext).inflate(
							R.layout.contact_item, null);
			
			civ.zm = (TextView)convertView.findViewById(R.id.zm);
			civ.title = (TextView)convertView.findViewById(R.id.title);
	
			convertView.setTag(civ);
		}
		else
		{
			civ = (ContactItemView)convertView.getTag();
		}
		
		ContactItemData entityObj =(ContactItemData)getItem(position);
		
		// A non-null alpha gives the row an 18-pixel letter header. Otherwise the header is
		// collapsed and hidden, because a recycled row may still carry one.
		if(entityObj.alpha != null)
		{
			civ.zm.setHeight(18);
			civ.zm.setText(entityObj.alpha);
			civ.zm.setVisibility(View.VISIBLE);
			civ.zm.setClickable(true);
		}
		else
		{
			civ.zm.setHeight(0);
			civ.zm.setVisibility(View.GONE);				
		}
		
		civ.title.setText(entityObj.name);

		return convertView;
	}


	public void SetFilterStr(String filterStr)
	{		
		mFilterData.clear();
		
		// An empty string turns filtering off. Any other value rebuilds mFilterData by
		// case-sensitive substring match on the name; for example, "an" keeps "Zhang" but not
		// "ZHANG".
		if(filterStr.equals(""))
		{
			mFilter = false;
		}
		else
		{
			mFilter = true;
			Iterator iter = mContacts.iterator();
			while (iter.hasNext()) { 
				ContactItemData entry = (ContactItemData)iter.next(); 
				if(entry.name.indexOf(filterStr) != -1)
					mFilterData.add(entry);
			}
		}
		this.notifyDataSetChanged();
	}
}
