/*
 * Holds the Android string resource ids of the runtime's error texts in one nested class. Callers
 * pass an id such as Messages.Errors.ERR_SYNTAX to Run.getMessage or Run.reportError, which
 * resolve it into text through the application context.
 */
package com.velritix.basiccore;

import com.velritix.basictrial.R;

// ----------------------------------------------------------------------------
// String resource ids of the messages that the runtime reports.
// ----------------------------------------------------------------------------

public final class Messages
{
	public static final class Errors
	{
		public static final int ERR_OUTOFMEMORY = R.string.err_outofmemory;
		public static final int ERR_VARIABLEATLINE = R.string.err_variableatline;
		public static final int ERR_ERROR = R.string.err_error;
		public static final int ERR_SYNTAX = R.string.err_syntax;
		public static final int ERR_UNSUPPORTED = R.string.err_unsupported;
		public static final int ERR_WITHOUT = R.string.err_without;
		public static final int ERR_NOLABEL = R.string.err_nolabel;
		public static final int ERR_DUPLICATE = R.string.err_duplicate;
		public static final int ERR_ARGCOUNT = R.string.err_argcount;
		public static final int ERR_TYPEMISMATCH = R.string.err_typemismatch;
		public static final int ERR_NOTDIMENSIONED = R.string.err_notdimensioned;
		public static final int ERR_INDEX = R.string.err_index;
		public static final int ERR_DIVZERO = R.string.err_divzero;
		public static final int ERR_BADNUMBER = R.string.err_badnumber;
		public static final int ERR_GRAPHICSOFF = R.string.err_graphicsoff;
		public static final int ERR_NOTCOLLECTION = R.string.err_notcollection;
		public static final int ERR_NOTBITMAP = R.string.err_notbitmap;
		/**
		 * Read and write failures of the source or iCode file are raised as located errors, so Run
		 * appends no program line to these two messages.
		 */
		public static final int ERR_READPROGRAM = R.string.error_reading_program;
		public static final int ERR_WRITEPROGRAM = R.string.error_writing_program;
	}
}
