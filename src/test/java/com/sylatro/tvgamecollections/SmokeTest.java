package com.sylatro.tvgamecollections;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertNotNull(a.GetDongle());
    }
}
