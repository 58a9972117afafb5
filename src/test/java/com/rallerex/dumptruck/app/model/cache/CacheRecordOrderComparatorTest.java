/*
 * Checks that CacheRecordOrderComparator puts records that have a stored order first, sorted by
 * that order. The rest follow in their previous relative order, which relies on Collections.sort
 * being stable.
 */
package com.rallerex.dumptruck.app.model.cache;

import static org.junit.Assert.assertEquals;

import com.rallerex.dumptruck.app.commons.DtFile;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CacheRecordOrderComparatorTest {

    /**
     * The favorites sort by their stored order; those without one (here the first and the
     * last 15 of 32) follow, in the order they had.
     */
    @Test
    public void favoritesWithoutOrderFollowInTheirOwnOrder() {
        HashMap<String, Integer> order = new HashMap<>();
        List<CacheRecord> favorites = new ArrayList<>();
        List<CacheRecord> unordered = new ArrayList<>();
        // Indexes 1 to 16 get order values 1 to 16. Index 0 and indexes 17 to 31 get none, so
        // there are 16 of each.
        for (int i = 0; i < 32; i++) {
            favorites.add(record("etag" + i));
            if (i >= 1 && i <= 16) {
                order.put("etag" + i, i);
            } else {
                unordered.add(favorites.get(i));
            }
        }
        // subList(1, 17) holds exactly the ordered records, already ascending, and the unordered
        // ones follow in the order they were added.
        List<CacheRecord> expected = new ArrayList<>(favorites.subList(1, 17));
        expected.addAll(unordered);

        Collections.sort(favorites, new CacheRecordOrderComparator(order));
        assertEquals(expected, favorites);
    }

    /**
     * The etag is the only field set, and it matches the keys of the order map.
     */
    private static CacheRecord record(String etag) {
        DtFile file = new DtFile(null);
        file.setEtag(etag);
        return new CacheRecord(file);
    }
}
