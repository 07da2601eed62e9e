package com.velritix.basiccore;

// ----------------------------------------------------------------------------
// A string value.
// ----------------------------------------------------------------------------

public final class StringValue extends Value
{
	// resolveSlots expands the text of constants in place
	String value;

	StringValue(boolean isConstant, String value)
	{
		super(1002, isConstant);
		this.value = value;
	}

	@Override
	public final Value copy()
	{
		return new StringValue(false, value);
	}
}
