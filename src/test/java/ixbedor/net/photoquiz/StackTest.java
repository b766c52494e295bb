/*
 * Plain JUnit tests of Stack. getEntry(0) is the file pushed last, and an index past the end gives
 * null. The expected c, b, a after sort shows that sort leaves paths ascending from first to last
 * pushed.
 */
package ixbedor.net.photoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;

public class StackTest {

    /**
     * The files are never created; only their paths are compared.
     */
    private final File a = new File("/DCIM/a.png");
    private final File b = new File("/DCIM/b.png");
    private final File c = new File("/DCIM/c.png");

    @Test
    public void getEntryCountsFromTheLastPushed() {
        Stack stack = new Stack();
        stack.push(a);
        stack.push(b);
        stack.push(c);

        assertEquals(c, stack.getEntry(0));
        assertEquals(a, stack.getEntry(2));
        assertNull(stack.getEntry(3));
    }

    @Test
    public void removeDuplicatesLeavesOneOfEachRunAfterSort() {
        Stack stack = new Stack();
        // a is pushed three times and b twice, and the copies sit side by side only after sort.
        for (File file : new File[] {b, a, c, a, b, a})
            stack.push(file);

        stack.sort();
        stack.removeDuplicates();
        assertEquals(3, stack.getSize());
        assertEquals(c, stack.getEntry(0));
        assertEquals(b, stack.getEntry(1));
        assertEquals(a, stack.getEntry(2));
    }

}   //StackTest
