package com.velritix.basiccore;

// ----------------------------------------------------------------------------
// Base of every value that the variable store holds.
// ----------------------------------------------------------------------------

public abstract class Value
{
	// 1002 string, 1003 number, 1004 flag, 1005 boolean, 1008 object, 1009 collection
	final int typeCode;

	// true for constants interned at compile time
	boolean isConstant;

	// constructor
	Value(int typeCode, boolean isConstant)
	{
		this.typeCode = typeCode;
		this.isConstant = isConstant;
	}

	// --------------------------------------------------
	// Copy for storing in another variable or container.
	// --------------------------------------------------

	public abstract Value copy();
}
