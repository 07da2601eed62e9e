/*
 * Checks the trimmed name typed in the properties dialog, tries TextFile.rename within the same
 * folder, reports each refusal or failure with a long toast and refreshes the list.
 */
package com.velritix.basictrial;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.velritix.basiccore.TextFile;

import java.io.File;

// Renames the selected entry when the properties dialog closes with a new name.
final class PropertiesOkListener implements DialogInterface.OnClickListener {
	final Console owner;
	final EditText nameEdit;

	PropertiesOkListener(Console owner, EditText nameEdit) {
		this.owner = owner;
		this.nameEdit = nameEdit;
	}

	public final void onClick(DialogInterface dialog, int which) {
		String name = nameEdit.getText().toString().trim();
		String target = TextFile.getDirectory(Console.selectedPath) + "/" + name;
		// An unchanged name returns at once, the only path that skips the refresh.
		if (name.equals(TextFile.getFileName(Console.selectedPath))) {
			return;
		}
		// An empty name, such as one of only spaces after trimming, and any name containing / are
		// refused.
		if (name.length() == 0 || name.contains("/")) {
			Toast.makeText(owner, owner.getString(R.string.invalid_file_name), Toast.LENGTH_LONG).show();
		} else if (new File(target).exists()) {
			Toast.makeText(owner, owner.getString(R.string.error_file_exists), Toast.LENGTH_LONG).show();
		} else if (TextFile.rename(Console.selectedPath, target) != 0) {
			Toast.makeText(owner, owner.getString(R.string.invalid_file_name), Toast.LENGTH_LONG).show();
		}
		// Runs after a successful rename and after every refused or failed one alike.
		owner.refreshList();
	}
}
