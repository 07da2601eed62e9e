/*
 * Copies the status, level, scale, temperature and voltage extras of each received battery
 * broadcast into static fields on Run, which keep the latest reading until the next broadcast.
 */
package com.velritix.basiccore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

// ----------------------------------------------------------------------------
// Broadcast receiver for battery information.
// ----------------------------------------------------------------------------

final class BatteryReceiver extends BroadcastReceiver
{
    @SuppressWarnings("unused")
	final Run owner;

    BatteryReceiver(Run owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // An extra missing from the intent leaves -1 in its field. Level counts up to scale, so
        // level 45 with scale 100 means 45 percent.
        Run.batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        Run.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        Run.batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        Run.batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        Run.batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
    }
};
