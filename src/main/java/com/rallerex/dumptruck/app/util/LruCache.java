/*
 * Holds values and evicts the least recently used once the summed caller-given sizes exceed
 * maxSize. The LinkedHashMap keeps access order, so get and put move a key to the end and
 * iteration starts at the stalest entry. adjust evicts from there, calling the onRemove hook
 * before each removal.
 */
package com.rallerex.dumptruck.app.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache that removes the least recently accessed element.
 *
 */
public class LruCache<K, V> {

    //using LinkedHashMap for elements as it can have an access order
    protected LinkedHashMap<K, Element> items = new LinkedHashMap<K, Element>(10, 0.75f, true);
    protected long maxSize;
    protected long size;

    public LruCache(long maxSize) {
        this.maxSize = maxSize;
    }

    public V get(K key) {
        Element element = items.get(key);
        return element != null ? element.value : null;
    }

    public void put(K key, V object, long size) {
        // Replacing a key subtracts the old element's size first, so each key is counted once.
        Element old = items.put(key, new Element(object, size));
        if (old != null) {
            this.size -= old.size;
        }
        this.size += size;
        adjust();
    }

    protected void adjust() {
        Iterator<Map.Entry<K, Element>> iterator = items.entrySet().iterator();
        // Example: maxSize 100 holding A(40) and B(50); putting C(30) gives 120, so A, the least
        // recent, goes, leaving 80.
        while (size > maxSize && iterator.hasNext()) {
            Map.Entry<K, Element> entry = iterator.next();
            onRemove(entry);
            iterator.remove();
            size -= entry.getValue().size;
        }
    }


    protected void onRemove(Map.Entry<K, Element> entry) {

    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
        adjust();
    }

    /**
     * A need larger than maxSize pushes the limit below zero, which empties the cache.
     */
    public void prepare(long spaceNeededInCache) {
        //temporarily decrease the max size so the given space is free, then restore it
        long oldMaxSize = this.maxSize;
        this.maxSize -= spaceNeededInCache;
        adjust();
        this.maxSize = oldMaxSize;
    }


    protected class Element {
        protected V value;
        protected long size;

        private Element(V value, long size) {
            this.value = value;
            this.size = size;
        }

    }

    public long getMaxSize() {
        return maxSize;
    }
}
