package com.velritix.basictrial;

import android.content.DialogInterface;

import com.velritix.basiccore.TextFile;

// Paste over an existing file.
final class FileReplaceListener implements DialogInterface.OnClickListener {
	final Console owner;

	FileReplaceListener(Console owner) {
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialog, int which) {
		paste(owner, Console.currentDir + "/" + TextFile.getFileName(owner.clipboardPath));
	}

	// Copies the clipboard item to target, then ends the paste as Console.pasteClipboard does.
	static void paste(Console owner, String target) {
		TextFile.copy(owner.clipboardPath, target);
		owner.clearClipboard();
		owner.refreshList();
	}
}
