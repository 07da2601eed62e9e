package com.velritix.basiccore;

import android.app.Activity;

// Placeholder until the run branch lands.
public class Run extends Activity
{
	public static int batteryStatus, batteryLevel, batteryScale, batteryTemperature, batteryVoltage;

	public static void resetState() { GraphicsView.resetState(); }

	public static void reportError(int messageId) { }

	public static String getMessage(int messageId) { return ""; }

	public static String expandString(String text) { return text; }
}
