/*
 * Keeps named editor colours both in an ordered list and in a name-to-colour map, and stores them
 * as name=#RRGGBB lines in ColorSettings.cfg under the app's files directory. The constructor
 * fills in defaults through init, then overlays the saved file through load, or writes the
 * defaults out when no file exists. setColor and load both store through putEntry, so list and map
 * change together. save writes from the list, and getColor reads from the map.
 */
package com.velritix.basictrial;

import android.content.Context;
import android.graphics.Color;

import com.velritix.basiccore.StringUtils;
import com.velritix.basiccore.TextFile;

import java.util.ArrayList;
import java.util.HashMap;

public final class ColorSettings {
	private Context context;
	private String path;

	private final class ColorEntry {
		String name;
		int color;
	}

	/**
	 * entries sets the order for getNames, getLocalizedNames and save, while colors serves
	 * getColor.
	 */
	private ArrayList<ColorEntry> entries;
	private HashMap<String, Integer> colors;

	private void putEntry(ColorEntry entry) {
		// 記録の登録
		int i;
		colors.put(entry.name, entry.color);
		// The list match ignores case and keeps the old slot, so the default order survives a
		// load; the map key is case-sensitive, so a name differing only in case adds a second map
		// key.
		for (i = 0; i < entries.size(); i++) {
			if (entries.get(i).name.equalsIgnoreCase(entry.name)) {
				entries.set(i, entry);
				return;
			}
		}
		entries.add(entry);
	}

	private void init() {
		// 記録を一旦クリア
		entries = new ArrayList<ColorEntry>();
		colors = new HashMap<String, Integer>();
		// Defaults go in first, so each default name keeps a value even when the file omits it.
		loadDefaults();
	}

	private boolean load() {
		boolean result = false;

		init();
		TextFile f = new TextFile();
		// Only when open returns 0 is the file read; otherwise load returns false and the defaults
		// remain.
		if (f.open(path, "r") == 0) {
			while (!f.eof()) {
				String s = f.readLine();
				ColorEntry entry = new ColorEntry();
				// The text before '=' becomes the name; a name not among the defaults is appended
				// at the end of the list.
				entry.name = StringUtils.getField(s, 0, '=');
				// A blank line or a colour that Color.parseColor cannot read is skipped, so its
				// name keeps the default colour.
				try {
					entry.color = Color.parseColor(StringUtils.getField(s, 1, '='));
				} catch (RuntimeException e) {
					continue;
				}
				putEntry(entry);
			}
			f.close();
			result = true;
		}
		return result;
	}

	public final int getColor(String name) {
		// The lookup uses the exact case that was stored in the map.
		return colors.get(name);
	}

	public final void setColor(String name, int color) {
		ColorEntry entry = new ColorEntry();
		entry.name = name;
		entry.color = color;
		putEntry(entry);
	}

	public final boolean save() {
		// 記録の保存
		boolean result = false;

		TextFile f = new TextFile();
		if (f.open(path, "w") == 0) {
			int i;
			for (i = 0; i < entries.size(); i++) {
				ColorEntry entry = entries.get(i);
				// Masking with 0xFFFFFF drops alpha, so Color.rgb(0x30, 0x30, 0x30) is written as
				// "#303030" and Color.parseColor reads it back as opaque.
				f.writeLine(entry.name + "="
						+ String.format("#%06X", 0xFFFFFF & entry.color));
			}
			f.close();
			result = true;
		}
		return result;
	}

	/**
	 * Sets eleven names; called on filled settings it overwrites those eleven and leaves any other
	 * names in place.
	 */
	public final void loadDefaults() {
		setColor("Background", Color.BLACK);
		setColor("Normal Text", Color.WHITE);
		setColor("Line Number", Color.GREEN);
		setColor("Line Highlight", Color.rgb(0x30, 0x30, 0x30));
		setColor("Selected Text", Color.rgb(0x80, 0x80, 0x00));
		setColor("Comment Color", Color.rgb(0x00, 0xb6, 0x91));
		setColor("Quoted String", Color.rgb(0xea, 0xff, 0x55));
		setColor("Core Command", Color.rgb(0x00, 0xea, 0x28));
		setColor("Primary Command", Color.rgb(0x00, 0x80, 0x40));
		setColor("Secondary Command", Color.rgb(0x00, 0xa0, 0xa0));
		setColor("User Defined", Color.rgb(0xa3, 0xcb, 0x00));
	}

	public final String[] getNames() {
		String[] list = new String[entries.size()];
		int i;
		for (i = 0; i < entries.size(); i++)
			list[i] = entries.get(i).name;
		return list;
	}

	public final String[] getLocalizedNames() {
		String[] list = new String[entries.size()];
		String name;
		int i;
		for (i = 0; i < entries.size(); i++) {
			// A name with no match, or a null context, gives an empty string, so the array still
			// lines up index by index with getNames.
			name = "";
			String caption = entries.get(i).name;

			if (context != null) {
				if (caption.equalsIgnoreCase("Background")) {
					name = context.getResources().getString(
							R.string.color_setting_background);
				} else if (caption.equalsIgnoreCase("Normal Text")) {
					name = context.getResources().getString(
							R.string.color_setting_normal_text);
				} else if (caption.equalsIgnoreCase("Line Number")) {
					name = context.getResources().getString(
							R.string.color_setting_line_number);
				} else if (caption.equalsIgnoreCase("Line Highlight")) {
					name = context.getResources().getString(
							R.string.color_setting_line_highlight);
				} else if (caption.equalsIgnoreCase("Selected Text")) {
					name = context.getResources().getString(
							R.string.color_setting_selected_text);
				} else if (caption.equalsIgnoreCase("Comment Color")) {
					name = context.getResources().getString(
							R.string.color_setting_comment);
				} else if (caption.equalsIgnoreCase("Quoted String")) {
					name = context.getResources().getString(
							R.string.color_setting_quoted_string);
				} else if (caption.equalsIgnoreCase("Core Command")) {
					name = context.getResources().getString(
							R.string.color_setting_core_command);
				} else if (caption.equalsIgnoreCase("Primary Command")) {
					name = context.getResources().getString(
							R.string.color_setting_primary_command);
				} else if (caption.equalsIgnoreCase("Secondary Command")) {
					name = context.getResources().getString(
							R.string.color_setting_secondary_command);
				} else if (caption.equalsIgnoreCase("User Defined")) {
					name = context.getResources().getString(
							R.string.color_setting_user_defined);
				}
			}

			list[i] = name;
		}
		return list;
	}

	ColorSettings(Context c) {
		context = c;
		// 記録の初期化
		init();
		// context is used here, so the constructor needs a non-null Context.
		path = context.getFilesDir() + "/ColorSettings.cfg";
		// 保存の読み込み
		if (TextFile.fileExists(path))
			load();
		else
			save();
	}
}
