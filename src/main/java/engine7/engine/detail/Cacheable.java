package engine7.engine.detail;

/**
 * Entry of MemoryCache. getSize is the byte count it adds to usedBytes.
 */
public interface Cacheable {

    public void release();

    public boolean isEvictable();

    public int getSize();
}
