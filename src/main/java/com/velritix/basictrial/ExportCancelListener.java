/*
 * Only dismisses its dialog, by inheriting DeleteCancelListener's onClick unchanged.
 */
package com.velritix.basictrial;

final class ExportCancelListener extends DeleteCancelListener {
	ExportCancelListener(Console owner) {
		super(owner);
	}
}
