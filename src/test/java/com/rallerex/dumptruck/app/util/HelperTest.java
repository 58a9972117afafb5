package com.rallerex.dumptruck.app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelperTest {

    @Test
    public void rootHasEmptyNameAndParent() {
        assertEquals("", Helper.getLastPathSegment("/"));
        assertEquals("", Helper.getParentPath("/"));
    }

    /** A space in a URL path is %20; "+" there is a plus sign. */
    @Test
    public void encodesSpaceInPathAsPercent20() {
        assertEquals("/My%20Docs/a%20b%2Bc.txt", Helper.encodePath("/My Docs/a b+c.txt"));
    }
}
