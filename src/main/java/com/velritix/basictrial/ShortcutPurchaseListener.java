/*
 * Behaves exactly as DemoPurchaseListener: dismisses the dialog, then opens the store page.
 */
package com.velritix.basictrial;

final class ShortcutPurchaseListener extends DemoPurchaseListener {
	ShortcutPurchaseListener(Console owner) {
		super(owner);
	}
}
