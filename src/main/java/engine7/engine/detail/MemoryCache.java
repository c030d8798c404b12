package engine7.engine.detail;

import engine7.common.ObjQueue;
import engine7.engine.ErrorCodeException;

/**
 * Entries are kept in recency order: put and get place an entry first, and evict walks from the
 * last, least recently used, entry.
 */
public final class MemoryCache {
    public ObjQueue entries;
    public int maxBytes;
    public int minBytes;
    public int usedBytes;

    public MemoryCache() {
        this(0, Integer.MAX_VALUE);
    }

    public MemoryCache(int minSize, int maxSize) {
        entries = new ObjQueue();
        maxBytes = maxSize;
        minBytes = minSize;
    }

    /**
     * Stops once byteAmount is freed or usage falls below minBytes, and returns the bytes freed.
     * Non-evictable and zero-size entries are skipped.
     */
    public int evict(int byteAmount) {
        int counter = 0;
        for (int i = entries.size() - 1; i >= 0; i--) {
            Cacheable obj = (Cacheable) entries.get(i);
            if (!obj.isEvictable()) continue;
            int size = obj.getSize();
            if (size == 0) continue;
            entries.remove(i);
            discard(obj);
            counter += size;
            if (counter >= byteAmount) break;
            if (usedBytes < minBytes) break;
        }
        return counter;
    }

    public int evictableBytes() {
        int counter = 0;
        for (int i = entries.size() - 1; i >= 0; i--) {
            Cacheable obj = (Cacheable) entries.get(i);
            if (!obj.isEvictable()) continue;
            counter += obj.getSize();
            // The entry that takes usage below minBytes is still counted.
            if ((usedBytes - counter) < minBytes) break;
        }
        return counter;
    }

    public ObjQueue getEntries() {
        return entries;
    }

    public Cacheable get(Object key) {
        return (Cacheable) entries.moveToFirst(key);
    }

    public void put(Cacheable data) {
        entries.appendFirst(data);
        int size = data.getSize();
        usedBytes += size;
        // Evicts only the overflow. If that is not enough, the new entry stays in the list while
        // the exception is thrown.
        if (usedBytes > maxBytes) evict(usedBytes - maxBytes);
        if (usedBytes > maxBytes)
            throw new ErrorCodeException(4, "Memory buffer overflow " + usedBytes + ":" + maxBytes);
    }

    public void clear() {
        // Discards every entry, evictable or not.
        for (int i = 0; i < entries.size(); i++)
            discard((Cacheable) entries.get(i));
        entries.clear();
    }

    public final void discard(Cacheable entry) {
        usedBytes -= entry.getSize();
        entry.release();
    }

}
