/*
 * Checks that the Settings preference screen and its static getters share the same stored values.
 * The activity is built under Robolectric, each preference widget is changed through its key, and
 * each getter must then return the new value.
 */
package com.velritix.basiccore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@SuppressWarnings("deprecation")
	@Test
	public void choicesMadeOnTheScreenAreReadBackByTheGetters() {
		// setup() runs create, start and resume, so the preference screen is inflated before
		// findPreference looks up widgets by key.
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals("default", Settings.getEditor(settings));
		((ListPreference) settings.findPreference("editor")).setValue("text warrior");
		((CheckBoxPreference) settings.findPreference("vibrate")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("wordwrap")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("monospace")).setChecked(false);
		((ListPreference) settings.findPreference("fontsize")).setValue("20");
		assertEquals("text warrior", Settings.getEditor(settings));
		assertFalse(Settings.isVibrateEnabled(settings));
		assertTrue(Settings.isWordWrap(settings));
		assertFalse(Settings.isMonospace(settings));
		// The list preference stores the size as the string "20", and the getter returns it as a
		// float, compared here with zero tolerance.
		assertEquals(20f, Settings.getFontSize(settings), 0f);
	}
}
