package engine7.common;

/**
 * 任意对象存储的向量
 *
 */
public final class ObjVector {

    public Object[] elements;
    public int size;
    public static Object[] sortBuffer = new Object[256 * 16];

    /**
     * 创建 ObjVector 实例
     * @param capacity 容量
     */
    public ObjVector(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        elements = new Object[capacity];
    }

    public ObjVector() {
        this(8);
    }

    /**
     * 向数据后面添加一个 key
     * @param key 添加
     */
    public void append(Object key) {
        setCapacity(size + 1);
        elements[size++] = key;
    }

    /**
     * 向尾部添加数据
     * @param key 数据
     */
    public void appendLast(Object key) {
        append(key);
    }

    /**
     * 清空数组
     */
    public void clear() {
        Object[] es = elements;
        for (int i = 0; i < size; ++i) {
            es[i] = null;
        }
        size = 0;
    }

    /**
     * 清空
     */
    public void empty() {
        size = 0;
    }

    /**
     * 获取指定索引值的数据
     * @param index 索引
     * @return {Object}
     */
    public Object get(int index) {
        return elements[index];
    }

    /**
     * 获取最后一个数据
     * @return {Object}
     */
    public Object getLast() {
        return get(size - 1);
    }

    /**
     * 获取指定数据的索引值
     * @param key 数据
     * @return 索引值
     */
    public int indexOf(Object key) {
        for (int i = 0; i < size; ++i) {
            if (elements[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 插入数据到指定位置
     * @param index 插入位置
     * @param key 数据
     */
    public void insert(int index, Object key) {
        if (index >= size) {
            append(key);
        } else {
            setCapacity(size + 1);
            Object[] es = elements;
            System.arraycopy(es, index, es, index + 1, size - index);
            elements[index] = key;
            ++size;
        }
    }

    /**
     * 使用 merge sort 的方法对前 end - start 个数据排序
     * @param start 初始位置
     * @param end 结束位置
     * @param cmp 比较器
     */
    public void mergeSort(int start, int end, ObjectEquality cmp) {
        int length = end - start;
        // 合并缓冲区不够长时按长度扩大
        if (sortBuffer.length < length) {
            sortBuffer = new Object[length];
        }
        // 自底向上，逐步把相邻的有序段合并成更大的有序段
        for (int gap = 1; gap < length; gap *= 2) {
            // 循环合并每两个长度为 gap 的有序序列
            int right;
            for (int left = 0; left < length - gap; left = right) {
                // 取得 left, mid, right 下标
                int mid = left + gap;
                right = mid + gap;
                // 最后一段不足 gap 时截断到 length
                if (right > length) {
                    right = length;
                }
                // [left, mid) [mid, right) 表示两个有序序列
                int i = left, j = mid, k = 0;
                while (i < mid && j < right) {
                    sortBuffer[k++] = cmp.compare(elements[i], elements[j])
                            ? elements[j++]
                            : elements[i++];
                }
                // 左段剩余的数据移到合并区的末尾，右段剩余的数据已在原位
                while (i < mid) {
                    elements[--j] = elements[--mid];
                }
                while (k > 0) {
                    elements[--j] = sortBuffer[--k];
                }
            }
        }
    }

    /**
     * 删除指定索引的数据
     * @param index 索引值
     * @return 被删除的数据
     */
    public Object remove(int index) {
        Object data;
        int nodeCount = size - index - 1;
        if (nodeCount > 0) {
            data = elements[index];
            System.arraycopy(elements, index + 1, elements, index, nodeCount);
        } else {
            data = elements[size - 1];
        }
        elements[--size] = null;
        return data;
    }

    /**
     * 移除最后一个数据
     * @return 被删除的数据
     */
    public Object removeLast() {
        return remove(size - 1);
    }

    /**
     * 删除指定的数据
     * @param key 数据
     * @return 被删除的数据 / null
     */
    public Object remove(Object key) {
        int index = indexOf(key);
        if (index >= 0) {
            return remove(index);
        } else {
            return null;
        }
    }

    /**
     * 为指定索引设置一个 key
     * @param index 索引值
     * @param key 数据
     */
    public void set(int index, Object key) {
        elements[index] = key;
    }

    /**
     * 设置长度
     * @param capacity 新的容量大小
     */
    public void setCapacity(int capacity) {
        if (capacity <= elements.length) {
            return;
        }
        Object[] newElements = new Object[Math.max(elements.length * 3 / 2 + 1, capacity)];
        System.arraycopy(elements, 0, newElements, 0, size);
        elements = newElements;
    }

    /**
     * 获取向量的大小
     * @return {int}
     */
    public int size() {
        return size;
    }

}
