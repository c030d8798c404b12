/*
 * Keeps objects in a circular doubly linked list around a sentinel header node. header.next is the
 * first element and header.prev the last, and an empty queue has header linked to itself, so
 * insertion and unlinking need no end checks. Positions count from 0 at the first element, and
 * nodeAt walks from whichever end is nearer. moveToFirst and remove(Object) call equals on stored
 * values, so those values must be non-null.
 */
package engine7.common;

/**
 * 使用双向链表实现的队列
 *
 */
public final class ObjQueue {

    /** 头节点 */
    public Node header;
    /** 大小 */
    public int size;

    public final class Node {

        public Object value;
        public Node next;
        public Node prev;

        public Node(Object value, Node next, Node prev) {
            this.value = value;
            this.next = next;
            this.prev = prev;
        }

    }

    /**
     * 创建一个队列，并创建一个头
     */
    public ObjQueue() {
        header = new Node(null, null, null);
        size = 0;
        header.prev = header;
        header.next = header;
    }

    /**
     * 在索引节点前插入数据节点
     * @param value 数据
     * @param node 索引节点
     */
    public final void insertBefore(Object value, Node node) {
        // The node is built already pointing at its neighbours, and then both neighbours are
        // pointed back at it.
        Node newNode = new Node(value, node, node.prev);
        newNode.prev.next = newNode;
        newNode.next.prev = newNode;
        ++size;
    }

    /**
     * 添加最前面
     * @param key 数据
     */
    public void appendFirst(Object key) {
        // Inserting before the old first node makes the value index 0; appendLast inserts before
        // header to put it last.
        insertBefore(key, header.next);
    }

    /**
     * 添加到最后面
     * @param key 数据
     */
    public void appendLast(Object key) {
        insertBefore(key, header);
    }

    /**
     * 清空队列
     */
    public void clear() {
        Node e = header.next;
        while (e != header) {
            Node next = e.next;
            // 重置数据
            e.prev = null;
            // Each removed node's links and value are cleared, not just the header's.
            e.next = null;
            e.value = null;

            e = next;
        }
        header.next = header;
        header.prev = header;
        size = 0;
    }

    /**
     * 获取指定索引的数据
     * @param index 索引值
     * @return 数据 / null
     */
    public Object get(int index) {
        return nodeAt(index).value;
    }

    /**
     * 将指定数据的节点移到队列最前
     * @param key 节点键
     * @return {Object} 数据 / null (队列保持不变)
     */
    public Object moveToFirst(Object key) {
        Node entry = header.next;
        while (entry != header && !entry.value.equals(key)) {
            entry = entry.next;
        }
        if (entry == header) {
            return null;
        }
        // 如果就是头部，直接返回数据
        if (entry.prev != header) {
            // 删除
            entry.prev.next = entry.next;
            entry.next.prev = entry.prev;
            // 添加
            entry.next = header.next;
            // Splices the node out of its place and relinks it between header and the old first
            // node.
            entry.next.prev = entry;
            entry.prev = header;
            header.next = entry;
        }
        // A node that is already first skips relinking; either way its value is returned.
        return entry.value;
    }

    /**
     * 删除与索引值对应的数据
     * @param index 索引值
     * @return 返回该数据
     */
    public Object remove(int index) {
        return unlink(nodeAt(index));
    }

    /**
     * 移除最前面的数据
     * @return 数据
     */
    public Object removeFirst() {
        return unlink(header.next);
    }

    /**
     * 移除最后面的数据
     * @return 数据
     */
    public Object removeLast() {
        return unlink(header.prev);
    }

    public int size() {
        return size;
    }

    /**
     * 移除指定的数据
     * @param key 数据
     * @return 被移除的数据 / null
     */
    public Object remove(Object key) {
        Node entry = header.next;
        while (entry != header) {
            if (entry.value.equals(key)) {
                return unlink(entry);
            }
            entry = entry.next;
        }
        return null;
    }

    public final Node nodeAt(int index) {
        Node m = header;
        // 从离索引较近的一端开始遍历
        int s = size;
        // Size 5, index 3: walks back from header to index 4, then to 3. Index 1: walks forward to
        // 0, then to 1.
        if (index >= s >> 1) {
            while (s > index) {
                m = m.prev;
                --s;
            }
        } else {
            int j = 0;
            while (j <= index) {
                m = m.next;
                ++j;
            }
        }
        // Out-of-range indices end on header: index equal to size walks back zero steps, and a
        // negative index walks forward zero steps, so get returns null and remove throws.
        return m;
    }

    public final Object unlink(Node entry) {
        // Refusing header makes removeFirst and removeLast on an empty queue throw instead of
        // unlinking the sentinel.
        if (entry == header) {
            throw new NullPointerException();
        }
        entry.prev.next = entry.next;
        entry.next.prev = entry.prev;
        // The unlinked node keeps its own links and value.
        --size;
        return entry.value;
    }

}
