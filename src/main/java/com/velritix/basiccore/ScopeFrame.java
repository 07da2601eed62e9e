package com.velritix.basiccore;

import java.util.Stack;

// Placeholder until the run branch lands.
final class ScopeFrame
{
	static final class Entry { int start, end; }

	final Stack<Entry> entries = new Stack<Entry>();

	ScopeFrame(ScopeFrame parent, int variableCount) { }

	Value get(int idx) { return null; }

	void put(int idx, Value value) { }

	void release() { }

	boolean isAtStart() { return true; }

	boolean isAtEnd() { return entries.empty(); }
}
