package com.velritix.basiccore;

// ----------------------------------------------------------------------------
// The result of a comparison or of And, Or and Not: counts as 1 or 0 in arithmetic.
// ----------------------------------------------------------------------------

public final class BooleanValue extends Value
{
	static final BooleanValue TRUE = new BooleanValue(true, true);
	static final BooleanValue FALSE = new BooleanValue(true, false);

	final boolean value;

	BooleanValue(boolean isConstant, boolean value)
	{
		super(1005, isConstant);
		this.value = value;
	}

	static BooleanValue of(boolean value)
	{
		return value ? TRUE : FALSE;
	}

	@Override
	public final Value copy()
	{
		return this;
	}

	@Override
	public final String toString()
	{
		return value ? "True" : "False";
	}
}
