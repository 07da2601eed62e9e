package com.velritix.basictrial;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;

// Rows of the file browser: the icon and name of each entry of the current folder. A tap on a
// row opens the file menu of that entry. Copied entries show green and cut ones yellow.
final class FileListAdapter extends ArrayAdapter<String> {
	final Console owner;
	private final HashMap<String, Integer> itemColors = new HashMap<String, Integer>();

	FileListAdapter(Console owner, Context context, String[] names) {
		super(context, R.layout.menulistrow, R.id.tvMenuRowText, names);
		this.owner = owner;
	}

	// White gives the entry its plain colour again.
	final void setItemColor(String path, int color) {
		itemColors.put(path.toLowerCase(), color);
		notifyDataSetChanged();
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(owner).inflate(R.layout.menulistrow, parent, false);
		}
		final String path = Console.currentDir + "/" + getItem(position);
		TextView row = (TextView) convertView.findViewById(R.id.tvMenuRowText);
		row.setText(getItem(position));
		row.setTextSize(20);
		row.setCompoundDrawablePadding(12);
		row.setCompoundDrawablesWithIntrinsicBounds(owner.getFileIcon(path, true), null, null, null);
		Integer color = itemColors.get(path.toLowerCase());
		if (color == null) {
			color = owner.isCopied(path) ? Color.GREEN : owner.isCut(path) ? Color.YELLOW : Color.WHITE;
		}
		row.setTextColor(color);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				owner.scrollPosition = position;
				owner.showFileMenu(path);
			}
		});
		return convertView;
	}
}
