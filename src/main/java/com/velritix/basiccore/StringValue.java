package com.velritix.basiccore;

// Placeholder until the run branch lands.
final class StringValue extends Value
{
	String value;

	StringValue(boolean isConstant, String value) { super(1002, isConstant); this.value = value; }

	@Override
	public final Value copy() { return new StringValue(isConstant, value); }
}
