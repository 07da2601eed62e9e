/*
 * Maps variable names and interned number and string constants to integer indices from 1000 up,
 * all taken from one counter, and holds the values behind those indices. Constants first sit in
 * the values map. resolveSlots then copies them into a flat slots array, which getValue and
 * setValue try before the current ScopeFrame. pushScope and pushFrame save the current scope on
 * scopeStack and push a CallFrame, and popFrame undoes either one. saveVariables and loadVariable
 * write and read one text line per stored value.
 */
package com.velritix.basiccore;

import android.util.SparseArray;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Stack;

// ----------------------------------------------------------------------------
// Variable storage handler.
// ----------------------------------------------------------------------------

public final class VariableStore
{
	// symbol name -> variable index (both shared by all scopes)
	HashMap nameIndex;

	// variable index -> name (shared by all scopes)
	SparseArray indexNames;

	// variable index -> Value
	SparseArray values;

	// resolved values, indexed by variable index - 1000
	Value[] slots;

	// current scope
	ScopeFrame scope;

	// saved scopes
	Stack scopeStack;

	// call stack
	public Stack callStack;

	// running variable count
	int variableCount = 0;

	// constructor
	VariableStore()
	{
		// On OutOfMemoryError the error is reported and construction ends, leaving any collection
		// not yet created as null.
		try
		{
			// initialize collections
			nameIndex = new HashMap();
			indexNames = new SparseArray();
			values = new SparseArray();

            // slots not initialized yet
            slots = null;
            scope = new ScopeFrame(null, variableCount);

			// initialize stacks
			scopeStack = new Stack();
			callStack = new Stack();
		}
		catch (OutOfMemoryError ex)
		{
			Run.reportError(Messages.Errors.ERR_OUTOFMEMORY);
		}
	}

	private void setSlot(int index, Value value)
	{
		// Only indices handed out so far are accepted. Before resolveSlots the array is null and
		// the write is dropped. An index interned after resolveSlots lies past the array, and the
		// swallowed exception turns the write into a no-op.
		if (index >= 1000 && index < 1000 + variableCount)
		{
			try
			{
                if (slots != null)
				    slots[index - 1000] = value;
			}
            catch (Exception ex) { /* ignore */ }
		}
	}

	// --------------------------------------------------
	// Slot helpers for fast path
	// --------------------------------------------------

    private Value getSlot(int index)
    {
        // Null means out of range, not yet resolved, or never filled, and getValue and setValue
        // all treat it as "no slot".
        Value ret = null;

        if (index >= 1000 && index < 1000 + variableCount)
        {
            try
            {
                if (slots != null)
                    ret = slots[index - 1000];
            }
            catch (Exception ex) { /* ignore */ }
        }

        return ret;
    }

	// --------------------------------------------------
	// Get or create a constant Number value in the values map.
	// --------------------------------------------------

	public final int internNumber(double value)
	{
        if (values != null)
        {
            // Linear scan for an existing constant NumberValue equal to value. Names have no entry
            // here and are skipped. Because the comparison uses ==, NaN never matches, while 0.0
            // and -0.0 share one index.
            for (int i=1000; i<1000+variableCount; ++i)
            {
                Value v = (Value)values.get(i);
                if (v!=null && v.isConstant && v.typeCode==1003
                    && ((NumberValue)v).value==value)
                {
                    return i;
                }
            }

            // Example: with variableCount 5, interning 2.5 for the first time stores it at 1005
            // and sets the count to 6. A second call with 2.5 returns 1005.
            int idx = (1000 + variableCount++);
            values.put(idx, new NumberValue(true, value));
            return idx;
        }
		
		// 0 comes back only when the values map was never created, and it lies outside the
		// 1000-based range.
		return 0;
	}


	// --------------------------------------------------
	// Given the wrong variable type in the specified index, return error message.
	// --------------------------------------------------
	
	public final String getErrorLocation(int varIndex, int errorLine)
	{
		String location = Run.getMessage(Messages.Errors.ERR_VARIABLEATLINE) + " " + Integer.toString(errorLine);

        if (indexNames!=null)
        {
            String name = (String)indexNames.get(varIndex);
            if (name!=null)
                location = name + " " + location;
        }
		
		return location;
	}


    public final void resolveSlots()
    {
        // With nothing interned, slots stays null and every lookup falls through to the scope.
        if(variableCount > 0)
        {
            slots = new Value[variableCount];
            // The current scope is replaced by a fresh one, so anything stored in the old scope is
            // dropped.
            scope = new ScopeFrame(null, variableCount);

            for (int i=1000; i<1000+variableCount; ++i)
            {
                Value v = (Value)values.get(i);
                if (v!=null)
                {
                    // The text is expanded in place on the same object the values map holds, so
                    // the map keeps the expanded text from then on.
                    if (v.typeCode==1002)
                        ((StringValue)v).value = Run.expandString(((StringValue)v).value);
                    setSlot(i, v);
                }
            }
        }
    }

	// --------------------------------------------------
	// Store a value in the values map.
	// --------------------------------------------------

	public final void putValue(int idx, Value value)
	{
        // getValue never reads this map, so a value put here becomes readable only after
        // resolveSlots copies it into slots.
        if (values!=null)
		    values.put(idx, value);
	}

    public final void pushScope(ScopeFrame newScope, int returnAddress, int stackDepth)
    {
        // The outgoing scope is saved so popFrame can restore it. If building a fresh scope fails
        // for lack of memory, the old scope stays current.
        scopeStack.push(scope);
        if (newScope!=null)
        {
            scope = newScope;
        }
        else
        {
            try { scope = new ScopeFrame(null, variableCount); }
            catch (OutOfMemoryError ex) { Run.reportError(Messages.Errors.ERR_OUTOFMEMORY); }
        }

        try
        {
            CallFrame frame = new CallFrame(this);
            frame.returnAddress = returnAddress;
            frame.stackDepth = stackDepth;
            // ownsScope true makes popFrame release this scope before restoring the saved one.
            frame.ownsScope = true;
            callStack.push(frame);
        }
        catch (OutOfMemoryError ex) { Run.reportError(Messages.Errors.ERR_OUTOFMEMORY); }
    }


    public final boolean hasValue(int idx)
    {
        if (values!=null)
        {
            // Only the values map is checked, so a value set only through setValue reports false.
            return values.get(idx)!=null;
        }
        return false;
    }


	// --------------------------------------------------
	// Save variables to file.
	// --------------------------------------------------

    public final boolean saveVariables(FileOutputStream fs)
    {
        boolean bRet = false;
        try
        {
            for (int idx=1000; idx<1000+variableCount; ++idx)
            {
                Value val = (Value)values.get(idx);
                if (val!=null)
                {
                    // Each record is the type code as one char, the index as one char, then '1'
                    // with the constant's text, or '0' alone. Example: constant 2.5 at index 1004
                    // gives chars 1003 and 1004, then "12.5". Other constant types write no text.
                    String s = "";

                    s+=(char)val.typeCode;
                    s+=(char)idx;
                    if (val.isConstant)
                    {
                        s+="1";
                        switch (val.typeCode)
                        {
                            default:
                                break;

                            case 1002:
                                s+=((StringValue)val).value;
                                break;

                            case 1003:
                                s+=Double.toString(((NumberValue)val).value);
                                break;

                            case 1008:
                                s+=val.toString();
                                break;
                        }
                    }
                    else
                    {
                        s+="0";
                    }

                    fs.write(s.getBytes());
                    fs.write("\r\n".getBytes());
                }
            }
            // Reached only when every record was written. Any exception returns false, possibly
            // after some records already reached the stream.
            bRet = true;
        } catch (Exception e) {}

        return bRet;
    }

	// --------------------------------------------------
	// Load a variable entry from file.
	// --------------------------------------------------

    public final boolean loadVariable(String line)
    {
        boolean bRet = false;
        // The first three chars are the type code, the index and the constant flag, mirroring
        // saveVariables.
        if (line.length() >=3)
        {
            int typeCode = line.charAt(0);
            char idx = line.charAt(1);
            boolean isConstant = (line.charAt(2)=='1');
            Value val = null;
            switch (typeCode)
            {
                default:
                    break;

                case 1003:
                    try
                    {
                        if (isConstant)
                            val = new NumberValue(true, Double.parseDouble(line.substring(3)));
                        else
                            val = new NumberValue(false, 0d);
                    }
                    catch (Exception ex)
                    {
                        return bRet;
                    }
                    break;

                case 1004:
                    try
                    {
                        // Only the constant flag comes from the line here and for type 1005. The
                        // stored boolean is always false, and any text after the flag is ignored.
                        if (isConstant)
                            val = new FlagValue(true, false);
                        else
                            val = new FlagValue(false, false);
                    }
                    catch (Exception ex)
                    {
                        return bRet;
                    }
                    break;

                case 1005:
                    try
                    {
                        if (isConstant)
                            val = new BooleanValue(true, false);
                        else
                            val = new BooleanValue(false, false);
                    }
                    catch (Exception ex)
                    {
                        return bRet;
                    }
                    break;

                case 1002:
                    try
                    {
                        if (isConstant)
                            val = new StringValue(true, line.substring(3));
                        else
                            val = new StringValue(false, "");
                    }
                    catch (Exception ex)
                    {
                        return bRet;
                    }
                    break;

                case 1008:
                    ObjectValue ov = new ObjectValue();
                    if (!ov.load(line.substring(3)))
                        return bRet;
                    val = ov;
                    break;
            }

            // Unknown type codes leave val null and return false. variableCount is not changed, so
            // the range loops see this entry only if its index is already below 1000 +
            // variableCount.
            if (val!=null)
            {
                putValue(idx, val);
                bRet = true;
            }
        }

        return bRet;
    }

	// --------------------------------------------------
	// Get or create a symbol index for a name.
	// --------------------------------------------------

	public final int internString(String name)
	{
		// get variable index
		Integer idx = (Integer)nameIndex.get(name);
		// A new name takes the next index from the counter shared with the constant interners, so
		// names and constants never collide.
		if (idx!=null)
		{
			return idx;
		}
		else
		{
			// create index and store name
			int vidx = (1000 + variableCount++);
			nameIndex.put(name, vidx);
			indexNames.put(vidx, name);
			return vidx;
		}
	}

    // --------------------------------------------------
    // Get a new variable scope object with no parent scope.
    // --------------------------------------------------

    public final ScopeFrame newScope()
    {
        ScopeFrame ret = null;
        try
        {
            // On OutOfMemoryError the error is reported and null is returned.
            ret = new ScopeFrame(null, variableCount);
        }
        catch (OutOfMemoryError ex)
        {
            Run.reportError(Messages.Errors.ERR_OUTOFMEMORY);
        }

        return ret;
    }


	// --------------------------------------------------
	// Get a value for symbol index (only if exists).
	// --------------------------------------------------

	public final Value getValue (int idx)
	{
		// resolved slot first
		Value slot = getSlot(idx);
		// A resolved slot wins over the scope, and indices outside the handed-out range give null.
		if (slot!=null)
			return slot;

		// then the current scope
		if (scope != null)
		{
			if (idx >= 1000 && idx < 1000 + variableCount)
				return scope.get(idx);
		}
		return null;
	}


    // --------------------------------------------------
    // Put a value for an existing symbol index.
    // --------------------------------------------------

    public final void setValue (int idx, Value value)
    {
        if (idx >= 1000 && idx < 1000 + variableCount)
        {
            // fast path: if slot already resolved, store directly
            if (getSlot(idx) != null)
            {
                setSlot(idx, value);
                return;
            }
            // otherwise store in scope map
            else if (scope != null)
            {
                scope.put(idx, value);
            }
        }
    }

	// --------------------------------------------------
	// Pop last call frame from call stack.
	// --------------------------------------------------

	public final int popFrame()
	{
		CallFrame callFrame = null;
		if (!callStack.empty())
			callFrame = (CallFrame)callStack.pop();

        int ret;
        if (callFrame!=null)
        {
            // Frames from pushScope release their scope, while frames from pushFrame just drop it.
            // Either way, the scope saved at push time comes back.
            if (callFrame.ownsScope && (scope != null))
            {
                scope.release();
                scope =null;
            }

            if (!scopeStack.empty())
                scope = (ScopeFrame)scopeStack.pop();
           
            ret = callFrame.returnAddress;
        }
		else
			ret = -4;

        return ret;
	}


    public final int internStringVar(String text)
    {
        if (values!=null)
        {
            // Uses the same search-or-append scheme as internNumber, matching with equals. Once
            // resolveSlots has expanded constants in place, the match is against the expanded
            // text.
            for (int i=1000; i<1000+variableCount; ++i)
            {
                Value v = (Value)values.get(i);
                if (v!=null && v.isConstant && v.typeCode==1002
                        && ((StringValue)v).value.equals(text))
                {
                    return i;
                }
            }

            int idx = (1000 + variableCount++);
            values.put(idx, new StringValue(true, text));
            return idx;
        }

        return 0;
    }

    // --------------------------------------------------
    // Push new call frame on call stack.
    // --------------------------------------------------

    public final void pushFrame(int returnAddress)
    {
        // push scope stack
        scopeStack.push(scope);

        try
        {

            // The new ScopeFrame receives the current scope. ownsScope false keeps popFrame from
            // releasing it, and stackDepth stays 0.
            scope = new ScopeFrame(scope, variableCount);

            CallFrame callFrame = new CallFrame(this);
            callFrame.returnAddress = returnAddress;
            callFrame.ownsScope = false;
            callStack.push(callFrame);
            
        }
        catch (OutOfMemoryError ex)
        {
            Run.reportError(Messages.Errors.ERR_OUTOFMEMORY);
        }
    }


	// --------------------------------------------------
	// Return true if iterator is at beginning of collection.
	// --------------------------------------------------

	public final boolean atStart()
	{
		// With no scope, iteration counts as both at start and at end.
		return scope == null ? true : scope.isAtStart();
	}


	// --------------------------------------------------
	// Return true if iterator is at end of collection.
	// --------------------------------------------------

	public final boolean atEnd()
	{
		return scope == null ? true : scope.isAtEnd();
	}


	// --------------------------------------------------
	// Delete first iterator entry from collection.
	// --------------------------------------------------

	public final void popEntry()
	{
		if (scope != null)
		{
            ScopeFrame sf = scope;
			if (!sf.isAtEnd())
				sf.entries.pop();
		}
	}


	// --------------------------------------------------
	// Start variable of first iterator element in collection.
	// --------------------------------------------------

	public final int peekEntryStart()
	{
		// -4 comes back when there is no scope or no entry left. Otherwise the top entry's start
		// is read without removing it.
		int ret = -4;
		if (scope != null)
		{
            ScopeFrame sf = scope;
			if (!sf .isAtEnd())
				ret = sf.entries.peek().start;
		}
		return ret;
	}


	// --------------------------------------------------
	// End variable of first iterator element in collection.
	// --------------------------------------------------

	public final int peekEntryEnd()
	{
		int ret = -4;
		if (scope != null)
		{
            ScopeFrame sf = scope;
			if (!sf.isAtEnd())
				ret = sf.entries.peek().end;
		}
		return ret;
	}

}
