package com.pelnenix.bearing.client.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullNameTest {

    /**
     * Order 0 is neither display order, so the last case gives the initials, upper-cased from
     * "jane" and "doe".
     */
    @Test
    public void formatsInDisplayOrderAndFallsBack() {
        // Last-first order puts the last name first, then the first name, then the suffix,
        // separated by ", ".
        assertEquals("Doe, Jane, Jr.", new FullName("Jane", "Doe", null, "Jr.", FullName.DISPLAY_ORDER_LAST_FIRST).toString());
        // a display name that differs from the composed name wins
        assertEquals("JD", new FullName("Jane", "Doe", "JD").toString());
        // with only one part, that part is used
        assertEquals("Jane", new FullName("Jane", null).toString());
        // any other order gives the initials
        assertEquals("JD", new FullName("jane", "doe", null, 0).toString());
    }
}
