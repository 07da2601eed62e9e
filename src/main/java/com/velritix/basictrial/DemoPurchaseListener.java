/*
 * Dismisses the dialog first, then starts a view intent on a market link; subclasses such as
 * DelayPurchaseListener run their own step before calling this one.
 */
package com.velritix.basictrial;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

// Opens the full version's page in the app store.
class DemoPurchaseListener implements DialogInterface.OnClickListener {
	final Console owner;

	DemoPurchaseListener(Console owner) {
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velritix.basic")));
		} catch (Exception e) {
			Toast.makeText(owner, owner.getString(R.string.play_not_found), Toast.LENGTH_LONG).show();
		}
	}
}
