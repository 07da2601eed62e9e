/*
 * Builds each menu row from the shared menulistrow layout, setting text, size, centring and colour
 * on every call so a recycled row never keeps old text.
 */
package com.velritix.basictrial;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

// Rows of the console and file menus: centred green text.
final class MenuListAdapter extends ArrayAdapter<String> {
	final Console owner;

	MenuListAdapter(Console owner, Context context, String[] items) {
		super(context, R.layout.menulistrow, R.id.tvMenuRowText, items);
		this.owner = owner;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Only a null row is inflated, without attaching it to parent; a recycled one is reused.
		if (convertView == null) {
			convertView = LayoutInflater.from(owner).inflate(R.layout.menulistrow, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.tvMenuRowText);
		text.setText(getItem(position));
		text.setTextSize(20);
		text.setGravity(Gravity.CENTER);
		// Opaque green in ARGB form.
		text.setTextColor(0xff00ff00);
		return convertView;
	}
}
