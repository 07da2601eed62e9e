package com.velritix.basictrial;

import android.os.Handler;

// Counts the demo delay down once a second, then runs the pending file, unless Purchase was
// pressed meanwhile.
final class CountdownRunnable implements Runnable {
	final Console owner;
	final Handler handler;

	CountdownRunnable(Console owner, Handler handler) {
		this.owner = owner;
		this.handler = handler;
	}

	public final void run() {
		if (owner.countdownFinished) {
			return;
		}
		owner.countdownSeconds--;
		if (owner.countdownSeconds > 0) {
			owner.countdownText.setText("" + owner.countdownSeconds);
			handler.postDelayed(this, 1000);
		} else {
			owner.countdownFinished = true;
			owner.countdownDialog.dismiss();
			Console.demoStarted = true;
			owner.runFile(owner.pendingFile);
		}
	}
}
