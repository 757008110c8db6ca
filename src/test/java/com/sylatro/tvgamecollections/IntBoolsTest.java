/*
 * Checks IntBools as a 32-bit set of flags: setValue(5) sets bits 0 and 2, set(31) adds
 * 0x80000000, and delete(0) clears bit 0, leaving 0x80000004.
 */
package com.sylatro.tvgamecollections;

import static org.junit.Assert.*;

import org.junit.Test;

public class IntBoolsTest {
    @Test
    public void setGetAndDeleteBits() {
        IntBools bools = new IntBools();
        bools.setValue(5);
        assertTrue(bools.get(2));
        assertFalse(bools.get(1));
        bools.set(31);
        assertTrue(bools.get(31));
        bools.delete(0);
        assertFalse(bools.get(0));
        assertEquals(0x80000004, bools.getValue());
    }
}
