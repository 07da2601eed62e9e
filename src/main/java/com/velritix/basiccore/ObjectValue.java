package com.velritix.basiccore;

// Placeholder until the run branch lands.
final class ObjectValue extends Value
{
	ObjectValue() { super(1008, false); }

	final boolean load(String text) { return true; }

	@Override
	public final Value copy() { return new ObjectValue(); }
}
