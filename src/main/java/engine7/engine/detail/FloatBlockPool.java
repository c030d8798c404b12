package engine7.engine.detail;

import engine7.engine.MemoryManager;

/**
 * Ring of 64 blocks of 1024 floats. next() hands out the same block again every 64 calls.
 */
public class FloatBlockPool {
    private final static int MAX_FLOATS = 1024;
    public static FloatBlockPool pool[] = new FloatBlockPool[64];
    public static int nextIndex;

    static {
        for (int n = 0; n < pool.length; n++) pool[n] = new FloatBlockPool();
        // 64 × 1024 × 9 = 589,824.
        MemoryManager.reserve(pool.length * MAX_FLOATS * 3 * 3);
        nextIndex = 0;
    }

    public float[] values;

    public FloatBlockPool() {
        values = new float[MAX_FLOATS];
    }

    public static FloatBlockPool next() {
        return pool[nextIndex++ % pool.length];
    }

    public float[] getValues() {
        return values;
    }
}
