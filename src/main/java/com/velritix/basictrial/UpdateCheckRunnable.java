package com.velritix.basictrial;

import com.velritix.basiccore.Downloader;
import com.velritix.basiccore.TextFile;

// Runs off the UI thread: reads the latest version from the reference server into
// latestVersion, then brings Reference and Reference/graphics up to date.
final class UpdateCheckRunnable implements Runnable {
	final Console owner;

	UpdateCheckRunnable(Console owner) {
		this.owner = owner;
	}

	public final void run() {
		if (Console.updateRunning) {
			return;
		}
		Console.updateRunning = true;
		Console.progressValue = 0;
		String server = owner.getString(R.string.reference_server_url);
		String versionFile = Console.referenceDir + "/currentversion.php";
		if (Downloader.downloadFile(owner, server + "/currentversion.php", versionFile, true)) {
			TextFile f = new TextFile();
			f.open(versionFile, "r");
			Console.latestVersion = f.readLine().trim();
			f.close();
		}
		owner.updateReference(server + "/Reference", Console.referenceDir);
		owner.updateReference(server + "/Reference/graphics", Console.referenceGraphicsDir);
		Console.updateRunning = false;
	}
}
