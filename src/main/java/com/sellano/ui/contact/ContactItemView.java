/*
 * Holds a list row's text views so recycled rows skip findViewById.
 */
package com.sellano.ui.contact;

import android.widget.TextView;

final class ContactItemView {
	public TextView zm;
	public TextView title;
	public TextView info;
}
