package com.velritix.basiccore;

// Placeholder until the run branch lands.
final class NumberValue extends Value
{
	double value;

	NumberValue(boolean isConstant, double value) { super(1003, isConstant); this.value = value; }

	@Override
	public final Value copy() { return new NumberValue(isConstant, value); }
}
