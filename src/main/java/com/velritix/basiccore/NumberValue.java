/*
 * Wraps one double of a BASIC number. copy returns a new non-constant NumberValue, so a copied
 * table constant can be stored in a variable.
 */
package com.velritix.basiccore;

// ----------------------------------------------------------------------------
// A number value.
// ----------------------------------------------------------------------------

public final class NumberValue extends Value
{
	final double value;

	NumberValue(boolean isConstant, double value)
	{
		super(1003, isConstant);
		this.value = value;
	}

	@Override
	public final Value copy()
	{
		return new NumberValue(false, value);
	}
}
