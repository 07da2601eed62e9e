package com.velritix.basiccore;

// ----------------------------------------------------------------------------
// Stores a single call frame on the program call stack.
// ----------------------------------------------------------------------------

final class CallFrame
{
	// owner variable store
	final VariableStore owner;

	// instruction to go back to when the frame is popped
	int returnAddress = -4;

	// stack depth for this frame
	int stackDepth = 0;

	// true if the frame's scope is released when popped
	boolean ownsScope = false;

	// constructor
	CallFrame(VariableStore owner)
	{
		this.owner = owner;
		// -4 matches what popFrame returns when the call stack is empty.
		this.returnAddress = -4;
		this.stackDepth = 0;
		this.ownsScope = false;
	}
}
