package com.velritix.basictrial;

import android.content.DialogInterface;

import com.velritix.basiccore.TextFile;

// Paste over an existing folder: the old folder goes, the clipboard folder takes its place.
final class FolderReplaceListener implements DialogInterface.OnClickListener {
	final Console owner;

	FolderReplaceListener(Console owner) {
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialog, int which) {
		String target = Console.currentDir + "/" + TextFile.getFileName(owner.clipboardPath);
		TextFile.deleteFile(target);
		FileReplaceListener.paste(owner, target);
	}
}
