/*
 * Cancels a folder paste by only dismissing the dialog, so the clipboard is left as it was.
 */
package com.velritix.basictrial;

final class FolderPasteCancelListener extends DeleteCancelListener {
	FolderPasteCancelListener(Console owner) {
		super(owner);
	}
}
