package com.velritix.basictrial;

import android.content.DialogInterface;

// Closes the dialog and changes nothing. The other Cancel buttons of the console do the same.
class DeleteCancelListener implements DialogInterface.OnClickListener {
	DeleteCancelListener(Console owner) {
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
