package engine7.common;

import engine7.engine.ErrorCodeException;

/**
 * 存储 int 数据的向量
 *
 */
public final class NumVector {

    public int size;
    public int[] elements;

    public NumVector(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        elements = new int[capacity];
    }

    public NumVector() {
        this(16);
    }

    /**
     * 向数据后面添加一个数据
     * @param element 数据
     */
    public void append(int element) {
        setCapacity(size + 1);
        elements[size++] = element;
    }

    /**
     * 清空向量
     */
    public void clear() {
        size = 0;
    }

    /**
     * 获取指定索引的 element
     * @param index 索引值
     * @return element
     */
    public int get(int index) {
        return elements[index];
    }

    /**
     * 取得栈顶数据
     * @return element
     */
    public int peek() {
        return elements[size - 1];
    }

    /**
     * 取出栈顶数据并把对应索引数据删除
     * @return 栈顶数据
     */
    public int pop() {
        if (size == 0) {
            throw new ErrorCodeException(4, "Nothing to pop");
        }
        int element = elements[--size];
        elements[size] = 0;
        return element;
    }

    /**
     * 对向量栈添加一个数据
     * @param element 数据
     */
    public void push(int element) {
        setCapacity(size + 1);
        elements[size++] = element;
    }

    /**
     * 为指定索引设置一个数据
     * @param index 索引值
     * @param element 数据
     */
    public void set(int index, int element) {
        elements[index] = element;
    }

    /**
     * 设置长度
     * @param capacity 新的容量大小
     */
    public void setCapacity(int capacity) {
        if (capacity <= elements.length) {
            return;
        }
        int[] newElements = new int[Math.max(elements.length * 3 / 2 + 1, capacity)];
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
