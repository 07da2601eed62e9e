package com.velritix.basictrial;

import android.content.DialogInterface;

// Without storage the console can do nothing, so it closes.
final class SdCardErrorOkListener implements DialogInterface.OnClickListener {
	final Console owner;

	SdCardErrorOkListener(Console owner) {
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		owner.finish();
	}
}
