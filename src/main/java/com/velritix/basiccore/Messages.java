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
	}
}
