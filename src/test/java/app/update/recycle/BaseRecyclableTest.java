/*
 * Checks that an empty anonymous BaseRecyclable starts unrecycled, and that recycle returns true
 * and sets the flag, including on a repeated call.
 */
package app.update.recycle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** BaseRecyclable. */
public class BaseRecyclableTest {

    @Test
    public void recycleMarksTheObjectRecycled() {
        BaseRecyclable r = new BaseRecyclable() {
        };
        assertFalse(r.isRecycled());
        assertTrue(r.recycle());
        assertTrue(r.isRecycled());
        assertTrue("recycling again is harmless", r.recycle());
    }
}
