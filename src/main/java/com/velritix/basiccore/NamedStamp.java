package com.velritix.basiccore;

// ----------------------------------------------------------------------------
// Holds a named timestamp.
// ----------------------------------------------------------------------------

public final class NamedStamp
{
	// Timestamp name
	String name;

	// Timestamp value
	long timestamp;
}
