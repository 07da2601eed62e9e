/*
 * OK on the storage error only dismisses the dialog, unlike SdCardErrorOkListener, which also
 * finishes the console.
 */
package com.velritix.basictrial;

final class StorageErrorOkListener extends DeleteCancelListener {
	StorageErrorOkListener(Console owner) {
		super(owner);
	}
}
