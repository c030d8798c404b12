/*
 * Maps non-null keys to values with separate chaining: each bucket of a power-of-two table holds a
 * singly linked list of Entry nodes, with new ones pushed at the head. put, findEntry and
 * removeEntry all mix key.hashCode() through hash and pick the bucket with indexFor, so an entry's
 * stored hash decides its bucket in any table size. addEntry doubles the table through resize and
 * transfer once the count reaches threshold. HashIterator walks the buckets in index order, each
 * chain head to tail.
 */
package engine7.common;

/**
 * 散列
 *
 */
public final class HashMap {

    /** 数据数量 */
    public int size;
    /** 负载因子（百分比） */
    public int loadFactor;
    /**
     * Insert count at which the table doubles, loadFactor percent of the capacity: 75 * 16 / 100 =
     * 12.
     */
    public int threshold;
    /** 存储单元，每个单元存储一个单链表 */
    public Entry[] table;

    public final class Entry {

        public final int hash;
        public final Object key;
        public Object value;
        public Entry next;

        public Entry(int hash, Object key, Object value, Entry next) {
            this.hash = hash;
            this.key = key;
            this.value = value;
            this.next = next;
        }

        /**
         * Equal when the keys match and the values are both null, identical or equal; a non-Entry
         * argument throws ClassCastException.
         */
        @Override
        public boolean equals(Object object) {
            Entry e = (Entry) object;
            return (key == e.key || key.equals(e.key))
                    && (value == e.value || (value != null && value.equals(e.value)));
        }

    }

    /**
     * Yields keys or values depending on keyMode; index always points one past the bucket
     * nextEntry came from. Call hasNext before next, which dereferences nextEntry directly.
     */
    public final class HashIterator {

        /** 下一个 entry */
        public Entry nextEntry;
        /** 当前 entry */
        public Entry lastEntry;
        /** 当前索引(用于遍历 entry) */
        public int index;
        public boolean keyMode;

        public HashIterator(boolean keyMode) {
            this.keyMode = keyMode;
            if (sizeOf(HashMap.this) > 0) {
                Entry[] table = tableOf(HashMap.this);
                // The loop body is empty; the condition reads each bucket and advances index until
                // it finds a chain head or runs out.
                while (index < table.length && (nextEntry = table[index++]) == null) {
                }
            }
        }

        public boolean hasNext() {
            return nextEntry != null;
        }

        public Object next() {
            Object result = keyMode ? nextEntry.key : nextEntry.value;
            // Remembers the returned entry and follows its chain; when the chain ends, the
            // following buckets are scanned for the next head, and nextEntry stays null past the
            // last bucket.
            if ((nextEntry = (lastEntry = nextEntry).next) == null) {
                Entry[] table = tableOf(HashMap.this);
                do {
                    if (index >= table.length) {
                        break;
                    }
                } while ((nextEntry = table[index++]) == null);
            }
            return result;
        }

    }

    public HashMap(int capacity, int loadFactor) {
        this.loadFactor = loadFactor;
        // Rounds capacity up to a power of two so indexFor can mask: capacity 20 gives 32 buckets
        // and threshold 75 * 32 / 100 = 24, and capacity 0 gives one bucket.
        int c = 1;
        while (c < capacity) {
            c <<= 1;
        }
        threshold = loadFactor * c / 100;
        table = new Entry[c];
    }

    public HashMap(int capacity) {
        this(capacity, 75);
    }

    public HashMap() {
        this(16, 75);
    }

    /**
     * Static accessors the inner iterator uses to read the enclosing map.
     */
    public static int sizeOf(HashMap map) {
        return map.size;
    }

    public static Entry[] tableOf(HashMap map) {
        return map.table;
    }

    /**
     * 清空表中数据
     */
    public void clear() {
        Entry[] table = this.table;
        for (int i = 0; i < table.length; ++i) {
            // The table keeps its current length; only the chains and the count are dropped.
            table[i] = null;
        }
        size = 0;
    }

    /**
     * 是否包含 key
     * @param key 哈希键
     * @return true / false
     */
    public boolean containsKey(Object key) {
        return findEntry(key) != null;
    }

    /**
     * 获取表中数据
     * @param key 哈希键
     * @return {Object}
     */
    public Object get(Object key) {
        Entry entry = findEntry(key);
        return entry == null ? null : entry.value;
    }

    /**
     * 获取所有 key 的哈希迭代器
     * @return {HashIterator}
     */
    public HashIterator keys() {
        return new HashIterator(true);
    }

    /**
     * 添加一个数据
     * @param key 哈希键
     * @param value 数据
     * @return 被覆盖的数据 / null
     */
    public Object put(Object key, Object value) {
        // A null key throws here. An equal key has its value replaced in place and the old value
        // returned, without changing size.
        int hash = hash(key.hashCode());
        int i = indexFor(hash, table.length);
        Entry e = table[i];
        while (e != null) {
            if (e.hash == hash && (key == e.key || key.equals(e.key))) {
                Object oldValue = e.value;
                e.value = value;
                return oldValue;
            }
            e = e.next;
        }
        addEntry(hash, key, value, i);
        return null;
    }

    /**
     * 删除由 key 指定的数据
     * @param key 哈希键
     * @return 删除掉的数据 / null
     */
    public Object remove(Object key) {
        Entry e = removeEntry(key);
        return e == null ? null : e.value;
    }

    /**
     * 重设表大小
     * @param size 新的表大小
     */
    public void resize(int size) {
        // indexFor masks with size - 1, so size should be a power of two; addEntry passes double
        // the current length.
        Entry[] n = new Entry[size];
        transfer(n);
        table = n;
        threshold = size * loadFactor / 100;
    }

    /**
     * @return 数据数量
     */
    public int size() {
        return size;
    }

    /**
     * 获取所有 value 的哈希迭代器
     * @return {HashIterator}
     */
    public HashIterator values() {
        return new HashIterator(false);
    }

    public final void addEntry(int hash, Object key, Object value, int bucketIndex) {
        Entry[] table = this.table;
        Entry e = table[bucketIndex];
        table[bucketIndex] = new Entry(hash, key, value, e);
        // Compares the count before the increment: with threshold 12, the 13th insert (size 12
        // beforehand) doubles 16 buckets to 32.
        if (size++ >= threshold) {
            resize(2 * table.length);
        }
    }

    public final Entry findEntry(Object key) {
        int hash = hash(key.hashCode());
        Entry[] table = this.table;
        Entry e = table[indexFor(hash, table.length)];
        while (e != null) {
            if (e.hash == hash && (key == e.key || key.equals(e.key))) {
                return e;
            }
            e = e.next;
        }
        return null;
    }

    public static int hash(int h) {
        h ^= (h >>> 20) ^ (h >>> 12);
        // Folds high bits into the low bits that indexFor keeps: 0x10000 and 0x20000 would both
        // fall in bucket 0 of 16, but they mix to 0x11211 and 0x22422 and land in buckets 1 and 2.
        return h ^ (h >>> 7) ^ (h >>> 4);
    }

    /**
     * 通过哈希和表数量获取对应的哈希索引
     * @param hashCode 哈希值
     * @param tableSize 表大小
     * @return 哈希索引
     */
    public static int indexFor(int hashCode, int tableSize) {
        // For power-of-two sizes this is the bucket in range even for negative hashes: 0x22422 &
        // 15 = 2.
        return hashCode & (tableSize - 1);
    }

    public final void transfer(Entry[] newTable) {
        Entry[] src = table;
        int newTableSize = newTable.length;
        for (int j = 0; j < src.length; ++j) {
            Entry e = src[j];
            if (e != null) {
                // Nodes are relinked rather than copied, and each chain's order reverses in its
                // new bucket.
                src[j] = null;
                do {
                    Entry next = e.next;
                    int i = indexFor(e.hash, newTableSize);
                    e.next = newTable[i];
                    newTable[i] = e;
                    e = next;
                } while (e != null);
            }
        }
    }

    public final Entry removeEntry(Object key) {
        int hash = hash(key.hashCode());
        int i = indexFor(hash, table.length);
        Entry prev = table[i];
        Entry e = prev;
        while (e != null) {
            Entry next = e.next;
            if (e.hash == hash && (key == e.key || key.equals(e.key))) {
                // prev equals e only at the chain head, where the bucket slot itself must be
                // updated.
                if (prev != e) {
                    prev.next = next;
                } else {
                    table[i] = next;
                }
                size--;
                return e;
            }
            prev = e;
            e = next;
        }
        // e is null here, so a missing key yields null and size is unchanged.
        return e;
    }

}
