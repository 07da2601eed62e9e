package com.velritix.basiccore;

// ----------------------------------------------------------------------------
// Helpers for delimited fields and for lines of a text.
// ----------------------------------------------------------------------------

public final class StringUtils
{
	// --------------------------------------------------
	// Field n (0-based) of text split at delim; "" past the last field.
	// --------------------------------------------------

	public static String getField(String text, int n, char delim)
	{
		int start = 0;
		for (int i = 0; i < n; i++)
		{
			start = text.indexOf(delim, start);
			if (start < 0)
				return "";
			start++;
		}
		int end = text.indexOf(delim, start);
		return end < 0 ? text.substring(start) : text.substring(start, end);
	}

	public static int countFields(String text, char delim)
	{
		int count = 1;
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == delim)
				count++;
		}
		return count;
	}

	// --------------------------------------------------
	// The first n fields, still joined by delim.
	// --------------------------------------------------

	public static String getLeadingFields(String text, int n, char delim)
	{
		int end = -1;
		for (int i = 0; i < n; i++)
		{
			end = text.indexOf(delim, end + 1);
			if (end < 0)
				return text;
		}
		return n <= 0 ? "" : text.substring(0, end);
	}

	public static String addItem(String list, String item, char delim)
	{
		return list.length() == 0 ? item : list + delim + item;
	}

	// --------------------------------------------------
	// Offset where line n (0-based) starts; the text length past the last line.
	// --------------------------------------------------

	public static int lineOffset(String text, int n)
	{
		int offset = 0;
		for (int i = 0; i < n; i++)
		{
			offset = text.indexOf('\n', offset);
			if (offset < 0)
				return text.length();
			offset++;
		}
		return offset;
	}

	// --------------------------------------------------
	// 0-based line that holds the offset.
	// --------------------------------------------------

	public static int getLineIndex(String text, int offset)
	{
		int line = 0;
		int end = Math.min(offset, text.length());
		for (int i = 0; i < end; i++)
		{
			if (text.charAt(i) == '\n')
				line++;
		}
		return line;
	}
}
