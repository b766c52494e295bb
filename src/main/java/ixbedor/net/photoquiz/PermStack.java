/*
 * Holds permission and reason pairs in insertion order, which lets callers match position i to the
 * i-th permission request. Reads are bounds-checked and return null outside the stored range.
 */
package ixbedor.net.photoquiz;

import java.util.Vector;

public class PermStack {

    Vector<String[]> stack = new Vector<>();

    //---------------------------------------------------------------------------

    public void clear() {
        stack.clear();
    }

    //---------------------------------------------------------------------------

    public void push(String[] permission) {
        stack.add(permission);
    }

    //---------------------------------------------------------------------------

    public int getSize() {
        return stack.size();
    }

    //---------------------------------------------------------------------------

    public String[] getEntryDirect(int pos) {
        // Positions count from the first pushed entry; negative or too-large positions give null.
        if(pos>=0 && pos<stack.size())
            return stack.get(pos);
        else
            return null;
    }

    //---------------------------------------------------------------------------

    public String[] getLastEntry() {
        if(stack.size()>0)
            return stack.get(stack.size()-1);
        else
            return null;
    }

    //---------------------------------------------------------------------------

    public String[][] getAllPermissions() {
        int noPerm = stack.size();
        // The outer array is new, but each inner pair is the same array that was pushed, not a
        // copy.
        String[][] lpermissions = new String[noPerm][];

        for (int i=0; i<noPerm; i++)
            lpermissions[i] = getEntryDirect(i);
        return lpermissions;
    }

    //---------------------------------------------------------------------------


}   //PermStack

//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------
