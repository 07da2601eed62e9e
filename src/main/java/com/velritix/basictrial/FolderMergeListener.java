package com.velritix.basictrial;

import android.content.DialogInterface;

import com.velritix.basiccore.TextFile;

// Paste into an existing folder: its files stay, those of the clipboard folder are added or
// overwrite their namesakes.
final class FolderMergeListener implements DialogInterface.OnClickListener {
	final Console owner;

	FolderMergeListener(Console owner) {
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialog, int which) {
		FileReplaceListener.paste(owner, Console.currentDir + "/" + TextFile.getFileName(owner.clipboardPath));
	}
}
