/*
 * Holds photo files in a Vector. getEntry counts from the most recently pushed or last sorted
 * entry, so position 0 is the end of the list. sort followed by removeDuplicates leaves each file
 * once, because only neighbouring equal entries are removed.
 */
package ixbedor.net.photoquiz;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

public class Stack {

    Vector<File> stack = new Vector<>();

    //---------------------------------------------------------------------------

    public void push(File file) {
        stack.add(file);
    }

    //---------------------------------------------------------------------------

    public int getSize() {
        return stack.size();
    }

    //---------------------------------------------------------------------------

    public File getEntry(int pos) {
        // Counts from the end, e.g. with 5 files position 0 gives index 4 and position 4 gives
        // index 0; positions of size or more give null.
        if(pos<stack.size())
            return stack.get(stack.size()-1-pos);
        else
            return null;
    }

    //---------------------------------------------------------------------------

    public void sort() {
        Collections.sort(stack);
    }

    //---------------------------------------------------------------------------

    public void reverse() {
        Collections.reverse(stack);
    }

    //---------------------------------------------------------------------------

    public void removeDuplicates() {
        // Removes only adjacent equal files, so the list must be sorted first to drop all
        // duplicates.
        if(stack.size()>1)
            for(int i=1; i<stack.size(); i++) {
                File f1 = stack.get(i-1);
                File f2 = stack.get(i );
                if(f1.equals(f2)) {
                    stack.remove(i);
                    // Stepping i back after a removal compares the same position again, so a run
                    // such as a, a, a shrinks to a single a.
                    i--;
                }
            }   //for
    }   //removeDuplicates

    //---------------------------------------------------------------------------

}   //Stack

//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------
