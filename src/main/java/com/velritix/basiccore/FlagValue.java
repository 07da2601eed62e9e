package com.velritix.basiccore;

// ----------------------------------------------------------------------------
// Marks a name declared Global: its entry in the variable table gives it a slot
// shared by all scopes, and it reads as the name's default until assigned.
// ----------------------------------------------------------------------------

public final class FlagValue extends Value
{
	// always false: the table keeps no value for it
	final boolean value;

	FlagValue(boolean isConstant, boolean value)
	{
		super(1004, isConstant);
		this.value = value;
	}

	@Override
	public final Value copy()
	{
		return new FlagValue(false, value);
	}
}
