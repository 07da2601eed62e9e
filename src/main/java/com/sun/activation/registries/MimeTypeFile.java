/*
 * Reads MIME type listings and fills type_hash with one entry per file extension, each pairing the
 * extension with its MIME type. Both stream and path constructors hand a BufferedReader to parse,
 * which rejoins lines ending in a backslash and passes each whole line to parseEntry. parseEntry
 * uses the keyword=value form when an '=' appears after the first character, and otherwise the
 * whitespace form of a type followed by its extensions. An extension met again later replaces its
 * earlier entry.
 */
package com.sun.activation.registries;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Parses UNIX and Netscape style ".mime.types" files into a table keyed by
 * file extension.
 */
public final class MimeTypeFile {
	private String fname = null;
	/**
	 * Maps each extension string to its MimeTypeEntry; a repeated extension keeps only the last
	 * put.
	 */
	public Hashtable type_hash = new Hashtable();

	public MimeTypeFile() {
	}

	/**
	 * The stream is read as ISO-8859-1 and is not closed here, so the caller must close it.
	 */
	public MimeTypeFile(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is,
				"iso-8859-1"));
		parse(br);
	}

	public MimeTypeFile(String path) throws IOException {

		BufferedReader br;
		FileReader fr;

		this.fname = path;
		File f = new File(path);
		// The reader is opened before the try, so a missing file throws before anything needs
		// closing; an error from close is ignored.
		fr = new FileReader(f);
		try {
			br = new BufferedReader(fr);
			parse(br);
		} finally {
			try {
				fr.close();
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Parses one line of a .mime.types file
	 */
	private void parseEntry(String tmps) {

		String keyword, value, mimeType = null, extension;

		// Trimming first lets an indented '#' still mark a comment line.
		tmps = tmps.trim();

		if (tmps.length() == 0 || tmps.charAt(0) == '#') {
			return;
		}

		// An '=' at index 0 gives indexOf 0, so such a line takes the old style branch.
		if (tmps.indexOf('=') > 0) { // New netscape .mime.types
										// in the form keyword=value
			LineTokenizer st = new LineTokenizer(tmps);
			while (st.hasMoreTokens()) {
				keyword = st.nextToken();
				// Each keyword must be followed by "=" and a value, or the rest of the line is
				// dropped; pairs already read on that line stay applied.
				if (st.hasMoreTokens() && st.nextToken().equals("=") && st.hasMoreTokens()) {
					value = st.nextToken();
				} else {
					value = null;
				}
				if (value != null) {
					// mimeType starts null, so type must come before exts on the line for its
					// entries to carry a type, e.g. "type=text/plain exts=txt,text" adds txt and
					// text.
					if (keyword.equals("type")) {
						mimeType = value;
					} else if (keyword.equals("exts")) {
						StringTokenizer tokens = new StringTokenizer(value,
								",");
						while (tokens.hasMoreTokens()) {
							extension = tokens.nextToken();
							MimeTypeEntry mte = new MimeTypeEntry(mimeType, extension);
							type_hash.put(extension, mte);
							if (LogSupport.isLoggable()) {
								LogSupport.log("Added: " + mte.toString());
							}
						}
					}
				} else {
					// Parse Error
					if (LogSupport.isLoggable()) {
						LogSupport.log("Bad .mime.types entry: " + tmps);
					}
					return;
				}
			}
		} else { // Old style unix .mime.types
			StringTokenizer st = new StringTokenizer(tmps);
			if (st.countTokens() == 0) {
				return;
			}
			// For "text/html html htm" the first token is the type and html and htm each map to
			// it; a line with only a type adds nothing.
			mimeType = st.nextToken();
			while (st.hasMoreTokens()) {
				extension = st.nextToken();
				MimeTypeEntry mte = new MimeTypeEntry(mimeType, extension);
				type_hash.put(extension, mte);
				if (LogSupport.isLoggable()) {
					LogSupport.log("Added: " + mte.toString());
				}
			}
		}
	}

	/**
	 * Reads all lines, joining a line that ends with a backslash to the next
	 * one.
	 */
	public final void parse(BufferedReader br) throws IOException {
	    String line = null;

		String backLog = null;
		do {
			line = br.readLine();
			if (line != null)  {
			    if (backLog != null) {
			    	line = backLog + line;
			    }

			    int lastChar = line.length();
			    // The length check avoids charAt(-1) on an empty line; the backslash is dropped
			    // with no space added, so "type=a \" followed by "exts=b" becomes "type=a exts=b".
			    if (line.length() > 0 && line.charAt(lastChar - 1) == '\\') {
			    	backLog = line.substring(0, lastChar - 1);
			    } else {
			    	parseEntry(line);
					backLog = null;
			    }
			}
		} while (line != null);
		// A continuation still pending at end of input is parsed rather than lost.
		if (backLog != null) {
		    parseEntry(backLog);
		}
	}

}
