package com.sylatro.usbandroidplayer;

import static org.junit.Assert.*;

import org.junit.Test;

public class RingArraryTest {
    @Test
    public void putAndGetWrapAround() {
        RingArrary ring = new RingArrary(8);
        assertTrue(ring.put(new byte[]{1, 2, 3, 4, 5, 6}));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, ring.get(4));
        assertTrue(ring.put(new byte[]{7, 8, 9, 10}));
        assertEquals(6, ring.GetLength());
        assertEquals(5, ring.getValue_Index(0));
        assertEquals(9, ring.getValue_Index(4));
        assertArrayEquals(new byte[]{5, 6, 7, 8, 9}, ring.get(5));
        assertArrayEquals(new byte[]{10}, ring.get(1));
        assertEquals(0, ring.GetLength());
    }

    @Test
    public void refusesWhatDoesNotFit() {
        RingArrary ring = new RingArrary(8);
        assertFalse(ring.put(new byte[8]));
        assertTrue(ring.put(new byte[]{1, 2, 3}));
        assertNull(ring.get(4));
        assertEquals(3, ring.GetLength());
        assertFalse(ring.put(new byte[5]));
        assertEquals(0, ring.getValue_Index(512));
    }
}
