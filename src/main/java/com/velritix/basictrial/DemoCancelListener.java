/*
 * Inherits DeleteCancelListener's onClick unchanged, so it only dismisses the dialog.
 */
package com.velritix.basictrial;

final class DemoCancelListener extends DeleteCancelListener {
	DemoCancelListener(Console owner) {
		super(owner);
	}
}
