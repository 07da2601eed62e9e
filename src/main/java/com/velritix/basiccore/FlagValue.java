package com.velritix.basiccore;

// Placeholder until the run branch lands.
final class FlagValue extends Value
{
	boolean value;

	FlagValue(boolean isConstant, boolean value) { super(1004, isConstant); this.value = value; }

	@Override
	public final Value copy() { return new FlagValue(isConstant, value); }
}
