package com.velritix.basiccore;

// ----------------------------------------------------------------------------
// Linked list of line/position data for the source text.
// ----------------------------------------------------------------------------

public final class TextPosition
{
    // next in the chain
    TextPosition next = null;

    int line = 0;

    int column = 0;

    TextPosition()
    {
        next = null;
        line = 0;
        column = 0;
    }

    /**
     * Replaces any existing next node, dropping the rest of the chain, and returns the new node
     * for chaining.
     */
    public final TextPosition append()
    {
        next = new TextPosition();
        return next;
    }

    /**
     * Column comes first, unlike the field order.
     */
    public final void setPosition(int column, int line)
    {
        this.column = column;
        this.line = line;
    }

}
