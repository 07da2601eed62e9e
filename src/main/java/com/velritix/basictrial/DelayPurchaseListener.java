package com.velritix.basictrial;

import android.content.DialogInterface;

// Purchase during the demo countdown: the countdown stops and the program is not run.
final class DelayPurchaseListener extends DemoPurchaseListener {
	DelayPurchaseListener(Console owner) {
		super(owner);
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.countdownFinished = true;
		super.onClick(dialog, which);
	}
}
