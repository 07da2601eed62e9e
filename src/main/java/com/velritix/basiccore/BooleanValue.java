package com.velritix.basiccore;

// Placeholder until the run branch lands.
final class BooleanValue extends Value
{
	boolean value;

	BooleanValue(boolean isConstant, boolean value) { super(1005, isConstant); this.value = value; }

	@Override
	public final Value copy() { return new BooleanValue(isConstant, value); }
}
