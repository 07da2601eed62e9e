/*
 * Behaves exactly as DemoPurchaseListener: dismisses the dialog, then opens the store page.
 */
package com.velritix.basictrial;

final class ExportPurchaseListener extends DemoPurchaseListener {
	ExportPurchaseListener(Console owner) {
		super(owner);
	}
}
