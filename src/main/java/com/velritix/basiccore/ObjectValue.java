package com.velritix.basiccore;

// ----------------------------------------------------------------------------
// An array made by Dim, or (as a constant of the iCode table) the list of
// initial values that a Dim gives.
// ----------------------------------------------------------------------------

public final class ObjectValue extends Value
{
	// size of each dimension; null for a list of initial values
	int[] dims;

	// elements in row order: Double, String or a Value
	Object[] items;

	// constructor for the iCode table (see load)
	ObjectValue()
	{
		super(1008, false);
		items = new Object[0];
	}

	// constructor for an array, or for a constant list when dims is null
	ObjectValue(int[] dims, Object[] items)
	{
		super(1008, dims == null);
		this.dims = dims;
		this.items = items;
	}

	@Override
	public final Value copy()
	{
		Object[] cln = items.clone();
		for (int i=0; i<cln.length; i++)
		{
			if (cln[i] instanceof Value)
				cln[i] = ((Value)cln[i]).copy();
		}
		return new ObjectValue(dims == null ? null : dims.clone(), cln);
	}

	// --------------------------------------------------
	// Text of a constant list: N<number>; or S<length>:<text> for each item.
	// --------------------------------------------------

	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Object item : items)
		{
			if (item instanceof String)
				sb.append('S').append(((String)item).length()).append(':').append((String)item);
			else
				sb.append('N').append(Double.toString((Double)item)).append(';');
		}
		return sb.toString();
	}

	// --------------------------------------------------
	// Read the text of toString back; empty text is an array not yet made by Dim.
	// --------------------------------------------------

	final boolean load(String text)
	{
		java.util.ArrayList<Object> list = new java.util.ArrayList<Object>();
		try
		{
			int i = 0;
			while (i < text.length())
			{
				char kind = text.charAt(i);
				if (kind == 'S')
				{
					int colon = text.indexOf(':', i);
					int end = colon + 1 + Integer.parseInt(text.substring(i + 1, colon));
					list.add(Run.expandString(text.substring(colon + 1, end)));
					i = end;
				}
				else if (kind == 'N')
				{
					int semi = text.indexOf(';', i);
					list.add(Double.valueOf(text.substring(i + 1, semi)));
					i = semi + 1;
				}
				else
					return false;
			}
		}
		catch (RuntimeException ex)
		{
			return false;
		}
		isConstant = text.length() > 0;
		dims = null;
		items = list.toArray();
		return true;
	}
}
