/*
 * Carries out a console menu choice by matching the tapped row's text against string resources and
 * calling the matching Console action. New-file and new-folder choices go through askName, which
 * shows a one-line input dialog. On OK it checks the name, creates the item in Console.currentDir,
 * and refreshes the list. A new file then opens in the editor.
 */
package com.velritix.basictrial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.velritix.basiccore.Settings;
import com.velritix.basiccore.TextFile;

import java.io.File;

// Carries out the item picked in the console menu.
final class ConsoleMenuClickListener implements AdapterView.OnItemClickListener {
	final Console owner;

	ConsoleMenuClickListener(Console owner) {
		this.owner = owner;
	}

	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The menu dialog is closed before the action runs.
		Console.currentDialog.dismiss();
		// position indexes Console.consoleMenuItems, and the branches compare its text rather than
		// the index.
		String item = Console.consoleMenuItems[position];
		// Because matching is by text, an item whose text fits no branch does nothing.
		if (item.equals(owner.getString(R.string.menu_new_file))) {
			askName(R.string.menu_new_file, R.string.new_file_name, false);
		} else if (item.equals(owner.getString(R.string.menu_new_folder))) {
			askName(R.string.menu_new_folder, R.string.new_folder_name, true);
		} else if (item.equals(owner.getString(R.string.menu_paste))) {
			owner.pasteClipboard();
		} else if (item.equals(owner.getString(R.string.menu_forum))) {
			owner.openReference("FORUM");
		} else if (item.equals(owner.getString(R.string.reference))) {
			owner.openReference(Console.referenceDir + "/basic.html");
		} else if (item.equals(owner.getString(R.string.settings))) {
			owner.startActivity(new Intent(owner, Settings.class));
		} else if (item.equals(owner.getString(R.string.menu_update_reference))) {
			Console.nextUpdateCheck = 0;
			owner.checkForUpdates();
		} else if (item.equals(owner.getString(R.string.exit))) {
			owner.finish();
		}
	}

	// Asks for the name of a new file or folder in the current folder. A new file opens in the
	// editor.
	private void askName(int title, int message, final boolean folder) {
		final EditText nameEdit = new EditText(owner);
		nameEdit.setSingleLine();
		AlertDialog.Builder builder = new AlertDialog.Builder(owner);
		builder.setTitle(owner.getString(title));
		builder.setMessage(owner.getString(message));
		builder.setView(nameEdit);
		builder.setPositiveButton(owner.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = nameEdit.getText().toString().trim();
				String path = Console.currentDir + "/" + name;
				// Names with a slash are refused, so "a/b" cannot create a nested item.
				if (name.length() == 0 || name.contains("/")) {
					Toast.makeText(owner, owner.getString(R.string.invalid_file_name), Toast.LENGTH_LONG).show();
				} else if (new File(path).exists()) {
					Toast.makeText(owner, owner.getString(folder ? R.string.error_dir_exists : R.string.error_file_exists),
							Toast.LENGTH_LONG).show();
				} else if (folder) {
					// mkdir makes a single folder level.
					if (!new File(path).mkdir()) {
						owner.showStorageError(R.string.error_create_directory);
					}
					// The list is refreshed whether or not mkdir succeeded.
					owner.refreshList();
				} else if (TextFile.createFile(path) == 0) {
					owner.refreshList();
					owner.editFile(path);
				} else {
					owner.showStorageError(R.string.error_writing_program);
				}
			}
		});
		// With no listener, Cancel only closes the dialog.
		builder.setNegativeButton(owner.getString(R.string.cancel), null);
		builder.show();
	}
}
