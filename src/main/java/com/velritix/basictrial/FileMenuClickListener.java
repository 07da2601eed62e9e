/*
 * Maps the picked menu row back to its action by comparing the row's text with localised menu
 * strings, then calls the matching Console method on Console.selectedPath.
 */
package com.velritix.basictrial;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.velritix.basiccore.TextFile;
import com.velritix.basiccore.ZipUtil;

// Carries out the item picked in the menu of the selected file or folder.
final class FileMenuClickListener implements AdapterView.OnItemClickListener {
	final Console owner;

	FileMenuClickListener(Console owner) {
		this.owner = owner;
	}

	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The menu closes before the action runs, so even a failing action leaves it closed.
		Console.currentDialog.dismiss();
		// Items are told apart by text, not position, so each entry of fileMenuItems must equal
		// one of these strings exactly; text matching none does nothing.
		String item = Console.fileMenuItems[position];
		String path = Console.selectedPath;
		String folder = TextFile.getDirectory(path);
		try {
			if (item.equals(owner.getString(R.string.open))) {
				owner.navigateTo(path);
			} else if (item.equals(owner.getString(R.string.menu_zip))) {
				// Writes the archive beside the entry: for /sd/demo it creates /sd/demo.zip,
				// passing the parent folder and the single name demo.
				ZipUtil.zip(path + ".zip", folder, new String[] {TextFile.getFileName(path)});
				owner.refreshList();
			} else if (item.equals(owner.getString(R.string.menu_unzip))) {
				// Extracts into the folder that holds the archive.
				ZipUtil.unzip(path, folder);
				owner.refreshList();
			} else if (item.equals(owner.getString(R.string.view))) {
				owner.openReference(path);
			} else if (item.equals(owner.getString(R.string.run))) {
				owner.checkDemoAccess(path);
			} else if (item.equals(owner.getString(R.string.edit))) {
				owner.editFile(path);
			} else if (item.equals(owner.getString(R.string.compile))) {
				owner.compileFile(path);
			} else if (item.equals(owner.getString(R.string.menu_export))) {
				owner.showExportNotAvailable();
			} else if (item.equals(owner.getString(R.string.menu_create_shortcut))) {
				owner.showShortcutsNotAvailable();
			} else if (item.equals(owner.getString(R.string.menu_install_apk))) {
				owner.installApk(path);
			} else if (item.equals(owner.getString(R.string.email))) {
				owner.emailFile(path);
			} else if (item.equals(owner.getString(R.string.menu_copy))) {
				owner.copyToClipboard(path);
			} else if (item.equals(owner.getString(R.string.menu_cut))) {
				owner.cutToClipboard(path);
			} else if (item.equals(owner.getString(R.string.delete))) {
				owner.confirmDelete();
			} else if (item.equals(owner.getString(R.string.menu_rename))
					|| item.equals(owner.getString(R.string.menu_properties))) {
				owner.showProperties();
			}
		} catch (Exception e) {
			// Any exception from an action, such as a failed zip, ends here and shows its text in
			// a long toast.
			Toast.makeText(owner, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
}
