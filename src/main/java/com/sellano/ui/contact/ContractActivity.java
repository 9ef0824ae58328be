/*
 * Shows all contacts from ContactManager in a searchable list with an alphabet index. Typing in
 * the search box feeds the adapter's filter. The QSTools index sends SHOW_VIEW_PY messages that
 * scroll to a letter's position, and tapping a row opens ContactDetail with that contact's id.
 */
package com.sellano.ui.contact;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sellano.ContactItemData;
import com.sellano.ContactManager;
import com.sellano.R;
import com.sellano.ui.QSTools;

import java.util.List;

public class ContractActivity extends ListActivity {

	public final static int SHOW_VIEW_PY = 100;
	private ListView listView;
	private EditText editText;
	private List<ContactItemData> datas;
	private ContactAdapter adapter;
	private Handler handler;
	private String[] py = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
			"X", "Y", "Z" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_contact);
		super.onCreate(savedInstanceState);

		listView = (ListView) findViewById(android.R.id.list);
		editText = (EditText) findViewById(R.id.qSearchName);

		CreateQSOnChangedHandler();

		// The handler must exist before it is given to QSTools below.
		CreateHandler();

		ReadContactData();
		
		adapter=new ContactAdapter(this,datas);
		
		QSTools qstools = (QSTools) findViewById(R.id.QSA);
		qstools.setHandler(handler);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void ReadContactData() {
		datas=ContactManager.getContacts();		
	}

	private void CreateQSOnChangedHandler() {
		editText.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						adapter.SetFilterStr(s.toString());
					}
				});
	}

	private void CreateHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHOW_VIEW_PY:
					// letterIndex picks an entry of py, where 0 is "#" and 1 to 26 are A to Z; for
					// example, 3 gives "C". Out-of-range values and a position of -1 leave the
					// list where it is.
					int letterIndex = msg.getData().getInt("letterIndex", -1);
					if (letterIndex >= 0 && letterIndex <= 26) {
						int pos = ContactManager.getPositionByAlpha(py[letterIndex]);
						if (pos != -1) {
							listView.setSelection(pos);
						}
					}
					break;
				default:
					super.handleMessage(msg);
				}
			}
		};
	}

	
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
	// The row is read through the adapter, so while a filter is active the position maps to the
	// filtered contact.
	ContactItemData item = (ContactItemData)adapter.getItem(position);

	if(item != null)
	{
		Intent intent=new Intent();
		// ContactDetail uses this id because no name extra is set.
		intent.putExtra("id",item.id);
		intent.setClass(this,ContactDetail.class);
		startActivity(intent);	  
	}
  }
	
}
