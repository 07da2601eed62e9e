package com.velritix.basictrial;

import android.os.Handler;
import android.view.View;

import com.velritix.basiccore.Downloader;

// Runs once a second while the console lives: the progress bar while a reference update runs,
// the version label otherwise, and the hourly update check.
final class StatusUpdateRunnable implements Runnable {
	final Console owner;
	final Handler handler;

	StatusUpdateRunnable(Console owner, Handler handler) {
		this.owner = owner;
		this.handler = handler;
	}

	public final void run() {
		if (owner.isFinishing()) {
			return;
		}
		if (Console.updateRunning) {
			owner.versionText.setVisibility(View.GONE);
			owner.progressBar.setVisibility(View.VISIBLE);
			owner.progressBar.setProgress(Console.progressValue + Downloader.progress * 5);
		} else {
			owner.showVersionText();
			owner.checkForUpdates();
		}
		handler.postDelayed(this, 1000);
	}
}
