package com.rallerex.dumptruck.app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * A cache of items that tracks creation and last access times
 */
public class PLruCache<K, V> implements Serializable {
    private static final int MAX_SIZE = 100;
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long EXPIRE_TIME = 5 * 60 * 1000; // 5 min
    private Map<K, ItemWrapper<V>> cache;
    /**
     * Ordered by LruComparator, which looks up lastAccessed in cache. A key must therefore be in
     * cache whenever sortedKeys compares it.
     */
    private TreeSet<K> sortedKeys;

    public PLruCache() {
        cache = new HashMap<K, ItemWrapper<V>>();
        sortedKeys = new TreeSet<K>(new LruComparator());
    }

    /**
     * Stores the item into the cache
     */
    public void store(K id, V item) {
        // An earlier entry leaves sortedKeys first, while its old time still finds it. The cache
        // entry must exist before the key goes into sortedKeys, because the comparator reads it.
        remove(id);
        cache.put(id, new ItemWrapper<V>(item));
        sortedKeys.add(id);
        adjust();
    }

    /**
     * Gets the item from the cache
     *
     * @return null if failed to retrieve item
     */
    public V get(K itemId) {
        V result = null;
        ItemWrapper<V> item = cache.get(itemId);
        if (item != null) {
            // Only lastAccessed is refreshed; created is not, so reads never delay expiry. The key
            // leaves sortedKeys while its time changes.
            sortedKeys.remove(itemId);
            item.setLastAccessed(System.currentTimeMillis());
            sortedKeys.add(itemId);
            result = item.getItem();
        }

        return result;
    }

    public boolean isItemExpired(K itemId) {
        ItemWrapper<V> item = cache.get(itemId);

        // item is null or older than EXPIRE_TIME
        return item == null || item.created + EXPIRE_TIME < System.currentTimeMillis();
    }

    public void remove(K itemId) {
        if (cache.containsKey(itemId)) {
            // Removed from sortedKeys before cache because the comparator needs the cache entry to
            // find the key.
            sortedKeys.remove(itemId);
            cache.remove(itemId);
        }
    }

    public void clear() {
        sortedKeys.clear();
        cache.clear();
    }

    /**
     * Removes the first sorted (least recently used) items until total less than or equal to the
     * constant value
     */
    private void adjust() {
        while (cache.size() > MAX_SIZE)
        {
            K oldestKey = sortedKeys.first();
            remove(oldestKey);
        }
    }

    /**
     * Writes the current cache out to the given stream
     */
    public void serialize(OutputStream objectOutputStream) throws IOException {
        // cache is written before sortedKeys, and deserialize reads them in that order. Closing
        // also closes the caller's stream.
        ObjectOutputStream str = new ObjectOutputStream(objectOutputStream);
        str.writeObject(cache);
        str.writeObject(sortedKeys);
        str.close();
    }

    /**
     * Gets the serialized cache from the given stream
     */
    public void deserialize(InputStream objectInputStream) throws IOException, ClassNotFoundException {
        ObjectInputStream str = new ObjectInputStream(objectInputStream);
        // Both collections are replaced outright, and the input stream stays open.
        cache = (Map<K, ItemWrapper<V>>) str.readObject();
        sortedKeys = (TreeSet<K>) str.readObject();
    }

    private class ItemWrapper<V> implements Serializable {
        private long created, lastAccessed;
        private V item;

        private ItemWrapper(V item) {
            this.item = item;
            created = System.currentTimeMillis();
            lastAccessed = created;
        }

        public long getLastAccessed() {
            return lastAccessed;
        }

        public void setLastAccessed(long lastAccessed) {
            this.lastAccessed = lastAccessed;
        }

        public long getCreated() {
            return created;
        }

        public V getItem() {
            return item;
        }
    }

    private class LruComparator implements Comparator<K>, Serializable {
        @Override
        public int compare(K id1, K id2) {
            // Orders keys by last access time, least recent first; keys of the same millisecond
            // by their text, so that none is taken for another
            int order = Long.compare(cache.get(id1).lastAccessed, cache.get(id2).lastAccessed);
            return order != 0 ? order : id1.toString().compareTo(id2.toString());
        }
    }
}
