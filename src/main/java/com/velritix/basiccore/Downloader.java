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
	// Fetch url into destPath. Nothing is written unless the whole file arrives, so a failed
	// download leaves an existing file as it was. An existing file is kept unless overwrite is set.
	// --------------------------------------------------

	public static boolean downloadFile(Context context, String url, String destPath, boolean overwrite)
	{
		File dest = new File(destPath);
		if (dest.exists() && !overwrite)
			return false;
		File part = new File(destPath + ".part");
		progress = 0;
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				connection.disconnect();
				return false;
			}
			long length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			long total = 0;
			int count;
			while ((count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
				total += count;
				if (length > 0)
					progress = (int) (total * 100 / length);
			}
			out.close();
			in.close();
			connection.disconnect();
			dest.delete();
			return part.renameTo(dest);
		}
		catch (Exception ex)
		{
			part.delete();
			return false;
		}
	}
}
