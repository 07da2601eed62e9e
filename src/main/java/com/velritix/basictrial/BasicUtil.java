/*
 * Holds ASCII-only character tests for letters, digits and underscore, and a helper that copies an
 * Android raw resource to a file path.
 */
package com.velritix.basictrial;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BasicUtil {

	public static boolean isLetter(char c) {
		boolean yes;

		// The ranges are ASCII 'a'-'z' and 'A'-'Z', so accented or other non-ASCII letters return
		// false.
		yes = 0x61 <= c && c <= 0x7A;
		yes = yes || 0x41 <= c && c <= 0x5A;
		return yes;
	}

	public static boolean isDigit(char c) {
		return 0x30 <= c && c <= 0x39;
	}

	public static boolean isWordChar(char c) {
		boolean yes;
		yes = isDigit(c) || isLetter(c);
		yes = yes || (c == '_');
		return yes;
	}

	public static boolean copyRawResource(Context context, int resid,
			String filename, boolean force) {
		boolean result = false;
		File f = new File(filename);
		// When the file exists and force is false nothing is copied and false is returned.
		if (force || !f.exists()) {
			try {
				InputStream is = context.getResources().openRawResource(resid);
				FileOutputStream fos = new FileOutputStream(f);
				byte[] buf = new byte[is.available()];
				int actual = is.read(buf);
				while (actual > 0) {
					fos.write(buf, 0, actual);
					actual = is.read(buf);
				}
				fos.flush();
				// Syncing pushes the data to storage before true is returned; any IOException is
				// logged and gives false.
				fos.getFD().sync();
				fos.close();
				is.close();
				result = true;
			} catch (IOException e) {
				Log.e("Basic.Util", e.toString());
			}
		}
		return result;
	}
}
