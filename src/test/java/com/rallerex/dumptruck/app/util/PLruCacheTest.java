package com.rallerex.dumptruck.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class PLruCacheTest {

    /** Keys stored in one millisecond, a read and a second store all count in the least-recently-used order. */
    @Test(timeout = 10000)
    public void evictsLeastRecentlyUsed() throws Exception {
        PLruCache<String, String> cache = new PLruCache<>();
        for (int i = 0; i < 100; i++) cache.store(key(i), "v");
        Thread.sleep(2);
        cache.get(key(0));
        cache.store(key(1), "v2");
        Thread.sleep(2);
        for (int i = 100; i < 150; i++) cache.store(key(i), "v");

        assertEquals("v", cache.get(key(0)));
        assertEquals("v2", cache.get(key(1)));
        assertNull(cache.get(key(51)));
        assertEquals("v", cache.get(key(52)));
        assertEquals("v", cache.get(key(149)));
    }

    @Test
    public void serializesAndReadsBack() throws Exception {
        PLruCache<String, String> cache = new PLruCache<>();
        cache.store("/docs", "a");
        cache.store("/music", "b");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cache.serialize(out);

        PLruCache<String, String> read = new PLruCache<>();
        read.deserialize(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("a", read.get("/docs"));
        read.remove("/music");
        assertNull(read.get("/music"));
    }

    private static String key(int i) {
        return String.format("k%03d", i);
    }
}
