package com.velritix.basiccore;

// Placeholder until the run branch lands.
public abstract class Value
{
	final int typeCode;
	final boolean isConstant;

	Value(int typeCode, boolean isConstant) { this.typeCode = typeCode; this.isConstant = isConstant; }

	public abstract Value copy();
}
