package com.velritix.basiccore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

// ----------------------------------------------------------------------------
// Line-based text file access, and static helpers for paths, files and folders.
// Static results of type int are 0 on success and -1 on failure.
// ----------------------------------------------------------------------------

public final class TextFile
{
	private BufferedReader reader = null;
	private PrintWriter writer = null;
	// the line that the next readLine returns; null at end of file
	private String nextLine = null;

	// --------------------------------------------------
	// Open a file: "r" reads, "w" writes anew.
	// --------------------------------------------------

	public final int open(String path, String mode)
	{
		close();
		try
		{
			if (mode.equalsIgnoreCase("r"))
			{
				reader = new BufferedReader(new FileReader(path));
				nextLine = reader.readLine();
			}
			else
				writer = new PrintWriter(new FileWriter(path));
			return 0;
		}
		catch (IOException ex)
		{
			return -1;
		}
	}

	// --------------------------------------------------
	// Read the next line; "" once the end is reached.
	// --------------------------------------------------

	public final String readLine()
	{
		String line = nextLine;
		nextLine = null;
		if (reader != null && line != null)
		{
			try { nextLine = reader.readLine(); }
			catch (IOException ex) { nextLine = null; }
		}
		return line == null ? "" : line;
	}

	public final boolean eof()
	{
		return nextLine == null;
	}

	public final void writeLine(String line)
	{
		if (writer != null)
			writer.print(line + "\n");
	}

	public final void close()
	{
		try
		{
			if (reader != null)
				reader.close();
		}
		catch (IOException ex) { /* ignore */ }
		if (writer != null)
			writer.close();
		reader = null;
		writer = null;
		nextLine = null;
	}

	// --------------------------------------------------
	// True for an existing file; false for a folder.
	// --------------------------------------------------

	public static boolean fileExists(String path)
	{
		return path != null && new File(path).isFile();
	}

	public static boolean dirExists(String path)
	{
		return path != null && new File(path).isDirectory();
	}

	// --------------------------------------------------
	// Delete a file, or a folder with everything in it.
	// --------------------------------------------------

	public static int deleteFile(String path)
	{
		File f = new File(path);
		boolean ok = f.isDirectory() ? deleteDir(path) : f.delete();
		return ok ? 0 : -1;
	}

	public static boolean deleteDir(String path)
	{
		File dir = new File(path);
		File[] children = dir.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory())
					deleteDir(child.getPath());
				else
					child.delete();
			}
		}
		return dir.delete();
	}

	public static int rename(String from, String to)
	{
		return new File(from).renameTo(new File(to)) ? 0 : -1;
	}

	// --------------------------------------------------
	// Copy a file, or a folder with everything in it. Files that are already in the target
	// folder are overwritten, others there are kept.
	// --------------------------------------------------

	public static int copy(String from, String to)
	{
		File src = new File(from);
		try
		{
			if (src.isDirectory())
			{
				File dst = new File(to);
				if (!dst.isDirectory() && !dst.mkdirs())
					return -1;
				String[] names = src.list();
				for (String name : names)
				{
					if (copy(from + "/" + name, to + "/" + name) != 0)
						return -1;
				}
				return 0;
			}
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			out.close();
			in.close();
			return 0;
		}
		catch (IOException ex)
		{
			return -1;
		}
	}

	public static int createFile(String path)
	{
		try
		{
			new FileOutputStream(path).close();
			return 0;
		}
		catch (IOException ex)
		{
			return -1;
		}
	}

	// --------------------------------------------------
	// Bare names of the files and folders in a folder.
	// --------------------------------------------------

	public static String[] listFiles(String dir)
	{
		String[] names = new File(dir).list();
		return names == null ? new String[0] : names;
	}

	// --------------------------------------------------
	// Name after the last slash; "" for no path (Edit styles itself before it has one).
	// --------------------------------------------------

	public static String getFileName(String path)
	{
		if (path == null)
			return "";
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getDirectory(String path)
	{
		int slash = path.lastIndexOf('/');
		return slash < 0 ? "" : path.substring(0, slash);
	}

	// --------------------------------------------------
	// Text after the last dot of the file name; "" without one.
	// --------------------------------------------------

	public static String getExtension(String path)
	{
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static String getBaseName(String path)
	{
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	public static long lastModified(String path)
	{
		return new File(path).lastModified();
	}

	public static long getFileSize(String path)
	{
		return new File(path).length();
	}

	public static String getSizeText(String path)
	{
		long size = getFileSize(path);
		if (size < 1024)
			return size + " bytes";
		if (size < 1024 * 1024)
			return String.format("%.1f KB", size / 1024.0);
		return String.format("%.1f MB", size / (1024.0 * 1024.0));
	}

	// --------------------------------------------------
	// A file is text when its first 1024 bytes hold no NUL byte.
	// --------------------------------------------------

	public static boolean isTextFile(String path)
	{
		if (!fileExists(path))
			return false;
		byte[] buffer = new byte[1024];
		try
		{
			InputStream in = new FileInputStream(path);
			int count = in.read(buffer);
			in.close();
			for (int i = 0; i < count; i++)
			{
				if (buffer[i] == 0)
					return false;
			}
			return true;
		}
		catch (IOException ex)
		{
			return false;
		}
	}
}
