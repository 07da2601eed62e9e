/*
 * Only dismisses its dialog, by inheriting DeleteCancelListener's onClick unchanged.
 */
package com.velritix.basictrial;

final class ShortcutCancelListener extends DeleteCancelListener {
	ShortcutCancelListener(Console owner) {
		super(owner);
	}
}
