/*
 * Sets the ad view it was built with to VISIBLE each time it runs.
 */
package com.velritix.basictrial;

import com.google.android.gms.ads.AdView;

import android.view.View;

final class ShowAdRunnable implements Runnable {
	final AdView adView;

	ShowAdRunnable(Console owner, AdView adView) {
		this.adView = adView;
	}

	public final void run() {
		adView.setVisibility(View.VISIBLE);
	}
}
