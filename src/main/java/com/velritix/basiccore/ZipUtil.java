/*
 * Streams zip entries between disk and an archive, with copyStream doing the byte copying for both
 * directions. unzip and addEntry both add one to the shared static progress counter for each entry
 * they handle, and reset sets it back to 0 between jobs.
 */
package com.velritix.basiccore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

// ----------------------------------------------------------------------------
// Zip and unzip files and folders. progress counts the entries of the current job.
// ----------------------------------------------------------------------------

public final class ZipUtil
{
	/**
	 * In a zip job, a folder "a" holding two files adds 3: one for the folder entry and one for
	 * each file.
	 */
	public static int progress = 0;

	public static void reset()
	{
		progress = 0;
	}

	// --------------------------------------------------
	// Extract every entry of a zip file below destDir.
	// --------------------------------------------------

	public static void unzip(String zipPath, String destDir) throws IOException
	{
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
		try
		{
			ZipEntry entry;
			// getNextEntry positions the stream at that entry's data, so copyStream reads only
			// this entry.
			while ((entry = in.getNextEntry()) != null)
			{
				// The entry name is resolved under destDir, so a name such as "a/b.txt" lands in
				// subfolder a.
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory())
					target.mkdirs();
				else
				{
					// Parent folders are created first, since a file entry may come without a
					// directory entry before it.
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					copyStream(in, out);
					out.close();
				}
				progress++;
			}
		}
		finally
		{
			// The archive is closed even when an entry fails; the exception still reaches the
			// caller.
			in.close();
		}
	}

	// --------------------------------------------------
	// Zip the named files and folders of baseDir, named relative to it.
	// --------------------------------------------------

	public static void zip(String zipPath, String baseDir, String[] entries) throws IOException
	{
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		try
		{
			for (String entry : entries)
				addEntry(out, baseDir, entry);
		}
		finally
		{
			out.close();
		}
	}

	private static void addEntry(ZipOutputStream out, String baseDir, String name) throws IOException
	{
		File f = new File(baseDir + "/" + name);
		if (f.isDirectory())
		{
			// A trailing slash marks a directory entry; its children are then added under the name
			// prefix.
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			for (String child : f.list())
				addEntry(out, baseDir, name + "/" + child);
		}
		else
		{
			// File entries are named relative to baseDir, for example "a/b.txt".
			out.putNextEntry(new ZipEntry(name));
			InputStream in = new FileInputStream(f);
			copyStream(in, out);
			in.close();
			out.closeEntry();
		}
		progress++;
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int count;
		// Copying stops once read returns 0 or -1, which for a ZipInputStream is the end of the
		// current entry.
		while ((count = in.read(buffer)) > 0)
			out.write(buffer, 0, count);
	}
}
