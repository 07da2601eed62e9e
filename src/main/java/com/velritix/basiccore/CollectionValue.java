/*
 * Wraps one collection object with an integer kind code, and its copy() duplicates the container
 * and copies every Value inside it. Kinds 8 to 12 hold an ArrayList, a String-keyed HashMap, a
 * LinkedList, a SparseArray and a Stack. Every other kind shares the held object with the copy.
 */
package com.velritix.basiccore;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;

public final class CollectionValue extends Value
{
    int type;
    Object value;

    // ----------------------------------------------------------------
    // constructor without value
    // ----------------------------------------------------------------

    CollectionValue(int type)
    {
        super(1009, false);
        this.type = type;
        this.value = null;
    }

    // ----------------------------------------------------------------
    // constructor with value
    // ----------------------------------------------------------------

    CollectionValue(int type, Object value)
    {
        super(1009, false);
        this.type = type;
        this.value = value;
    }


    // ----------------------------------------------------------------
    // Create a copy of the Value object.
    // Explicitly deep-copy HashMap, ArrayList, Queue, SparseArray, Stack
    // because clone() is shallow for mutable contents.
    // ----------------------------------------------------------------

    @Override
    public final Value copy()
    {
        // The copy starts out sharing value. Kinds 1 to 7 and unknown kinds keep that shared
        // reference, and the container cases below replace it.
        CollectionValue hCopy = new CollectionValue(type, value);
        switch (type)
        {
            default:
                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                hCopy.value = value;
                break;

            case 8:
            {
                // Each element is copied into the same position, so size and order match the
                // source.
                ArrayList src = (ArrayList)value;
                ArrayList cln = new ArrayList();
                int sz = src.size();
                for (int i=0; i < sz; i++)
                    cln.add(i, ((Value)src.get(i)).copy());
                hCopy.value = cln;
            }
            break;

            case 9:
            {
                HashMap src = (HashMap)value;
                HashMap cln = new HashMap();
                int sz = src.size();
                // Keys are read into a String array sized to the map, and each key is then paired
                // with a copy of its element.
                String[] keys = (String[])src.keySet().toArray(new String[sz]);
                for (int i=0; i < sz; i++)
                    cln.put(keys[i], ((Value)src.get(keys[i])).copy());
                hCopy.value = cln;
            }
            break;

            case 10:
            {
                // The source is cloned and the clone is drained from its head, so the original
                // keeps its elements and the copy keeps their order.
                LinkedList src = (LinkedList)((LinkedList)value).clone();
                LinkedList cln = new LinkedList();
                while (src.size() > 0)
                    cln.add(((Value)src.remove()).copy());
                hCopy.value = cln;
            }
            break;

            case 11:
            {
                SparseArray src = (SparseArray)value;
                SparseArray cln = new SparseArray();
                int sz = src.size();
                // Walking by position with keyAt and valueAt keeps each integer key paired with a
                // copy of its element.
                for (int i=0; i<sz; i++)
                    cln.put(src.keyAt(i), ((Value)src.valueAt(i)).copy());
                hCopy.value = cln;
            }
            break;

            case 12:
            {
                Stack src = (Stack)value;
                int sz = src.size();
                // toArray lists elements from bottom to top, so pushing them in that order keeps
                // the same top. For example, bottom A and top C are pushed as A, B, C.
                Value[] vals = (Value[])src.toArray(new Value[sz]);
                Stack cln = new Stack();
                for (int i=0; i<sz; i++)
                    cln.push(vals[i].copy());
                hCopy.value = cln;
            }
            break;
        }

        return hCopy;
    }
}
