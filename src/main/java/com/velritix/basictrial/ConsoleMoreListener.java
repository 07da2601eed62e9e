/*
 * Opens the console menu through Console.showConsoleMenu whenever the view it is attached to is
 * clicked.
 */
package com.velritix.basictrial;

import android.view.View;

final class ConsoleMoreListener implements View.OnClickListener {
	final Console owner;

	ConsoleMoreListener(Console owner) {
		this.owner = owner;
	}

	public final void onClick(View v) {
		owner.showConsoleMenu();
	}
}
