package com.velritix.basiccore;

import java.util.Stack;

// ----------------------------------------------------------------------------
// Variables of one scope, and the records of the For loops running in it.
// ----------------------------------------------------------------------------

public final class ScopeFrame
{
	// A running For loop: start is the index of its For instruction, end the
	// instruction after its Next (where Exit For goes).
	static final class Entry
	{
		final int start;
		final int end;
		final double limit;
		final double step;

		Entry(int start, int end, double limit, double step)
		{
			this.start = start;
			this.end = end;
			this.limit = limit;
			this.step = step;
		}
	}

	// a Gosub frame reads and writes the variables of its parent
	final ScopeFrame parent;

	// variables of a scope without parent, by index - 1000
	private Value[] locals;

	// loop records, innermost on top
	final Stack<Entry> entries = new Stack<Entry>();

	ScopeFrame(ScopeFrame parent, int variableCount)
	{
		this.parent = parent;
		if (parent == null)
			locals = new Value[variableCount];
	}

	final Value get(int idx)
	{
		return parent != null ? parent.get(idx) : locals[idx - 1000];
	}

	final void put(int idx, Value value)
	{
		if (parent != null)
			parent.put(idx, value);
		else
			locals[idx - 1000] = value;
	}

	// --------------------------------------------------
	// Drop the variables and loop records (a Sub has returned).
	// --------------------------------------------------

	final void release()
	{
		locals = null;
		entries.clear();
	}

	// true when at most one loop runs here: the top record is the outermost one
	final boolean isAtStart()
	{
		return entries.size() <= 1;
	}

	// true when no loop runs here
	final boolean isAtEnd()
	{
		return entries.empty();
	}
}
