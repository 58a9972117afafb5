package com.rallerex.dumptruck.app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

    @Test
    public void truncatesNameWithoutUsableExtension() {
        assertEquals("abcdefg...", Util.truncateString("abcdefghijklmnop", 10, true));
        assertEquals("ab.cdef...", Util.truncateString("ab.cdefghijklmnop", 10, true));
        assertEquals("abcd.. .txt", Util.truncateString("abcdefghijk.txt", 11, true));
    }

    @Test
    public void encodesFolderNameWithTrailingSlashOnce() {
        assertEquals("My%20Docs", Util.getURLEncodedString("My Docs/"));
    }
}
