/*
 * Copies the body of an HTTP URL into a local file in one blocking call. While it runs it keeps
 * the share of bytes received so far in the static progress field, which any thread can read, and
 * reset clears that field between downloads.
 */
package com.velritix.basiccore;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// ----------------------------------------------------------------------------
// Downloads a file over HTTP. progress is the percentage of the current download.
// ----------------------------------------------------------------------------

public final class Downloader
{
	public static int progress = 0;

	public static void reset()
	{
		progress = 0;
	}

	// --------------------------------------------------
	// Fetch url into destPath. An existing file is kept unless overwrite is set.
	// --------------------------------------------------

	public static boolean downloadFile(Context context, String url, String destPath, boolean overwrite)
	{
		File dest = new File(destPath);
		if (dest.exists() && !overwrite)
			return false;
		progress = 0;
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				connection.disconnect();
				return false;
			}
			long length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			long total = 0;
			int count;
			while ((count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
				total += count;
				// getContentLength gives -1 when the size is unknown, and progress then stays 0.
				// With a known size, 4096 of 16384 bytes gives 4096 * 100 / 16384 = 25.
				if (length > 0)
					progress = (int) (total * 100 / length);
			}
			out.close();
			in.close();
			connection.disconnect();
			return true;
		}
		catch (Exception ex)
		{
			// Every exception, from a malformed URL to a failed read, ends the call with false.
			return false;
		}
	}
}
