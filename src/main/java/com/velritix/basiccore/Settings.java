/*
 * A preference screen built from the settings XML resource, together with static getters that each
 * read one key from the app's default shared preferences and fall back to a fixed default when the
 * key is unset. getStoragePath reads no preference and returns the absolute path of the external
 * storage root.
 */
package com.velritix.basiccore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.velritix.basictrial.R;

// ----------------------------------------------------------------------------
// The user's settings screen, and static getters for the values it keeps.
// ----------------------------------------------------------------------------

public class Settings extends PreferenceActivity
{
	/**
	 * addPreferencesFromResource on PreferenceActivity is deprecated, so the warning is silenced
	 * for this method.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The screen stores its values under keys that the getters below read by name.
		addPreferencesFromResource(R.xml.settings);
	}

	private static SharedPreferences preferences(Context context)
	{
		// Each getter fetches the preferences anew, so it sees changes made on the screen.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// "default", "jota", "jota+" or "text warrior"
	public static String getEditor(Context context)
	{
		return preferences(context).getString("editor", "default");
	}

	public static boolean isVibrateEnabled(Context context)
	{
		return preferences(context).getBoolean("vibrate", true);
	}

	public static boolean isWordWrap(Context context)
	{
		return preferences(context).getBoolean("wordwrap", false);
	}

	public static boolean isMonospace(Context context)
	{
		return preferences(context).getBoolean("monospace", true);
	}

	public static float getFontSize(Context context)
	{
		// The size is kept as text and parsed here; text that is not a number makes parseFloat
		// throw NumberFormatException.
		return Float.parseFloat(preferences(context).getString("fontsize", "16"));
	}

	// The external storage folder that holds Velritix.Basic.
	public static String getStoragePath(Context context)
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
