/*
 * Deletes the entry at Console.selectedPath, read when the button is pressed, then refreshes the
 * list so the entry no longer shows.
 */
package com.velritix.basictrial;

import android.content.DialogInterface;

import com.velritix.basiccore.TextFile;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final Console owner;

	DeleteConfirmListener(Console owner) {
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialog, int which) {
		TextFile.deleteFile(Console.selectedPath);
		owner.refreshList();
	}
}
