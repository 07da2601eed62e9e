package com.velritix.basictrial;

import android.view.View;

// Shows or hides the folders and the working-folder bar.
final class DetailsButtonListener implements View.OnClickListener {
	final Console owner;

	DetailsButtonListener(Console owner) {
		this.owner = owner;
	}

	public final void onClick(View v) {
		owner.showWorkingDir = !owner.showWorkingDir;
		owner.refreshList();
	}
}
