/*
 * Moves the file browser to the parent folder through Console.goUp on each click.
 */
package com.velritix.basictrial;

import android.view.View;

final class DirUpListener implements View.OnClickListener {
	final Console owner;

	DirUpListener(Console owner) {
		this.owner = owner;
	}

	public final void onClick(View v) {
		owner.goUp();
	}
}
