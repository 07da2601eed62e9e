/*
 * Cancels a file paste by only dismissing the dialog, so the clipboard is left as it was.
 */
package com.velritix.basictrial;

final class FilePasteCancelListener extends DeleteCancelListener {
	FilePasteCancelListener(Console owner) {
		super(owner);
	}
}
