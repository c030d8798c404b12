/*
 * Tracks a byte budget for cached entries held in one queue, with new entries added at the front.
 * init sets the capacity from configuration. addEntry reserves an entry's size and then queues it,
 * and reserve evicts idle entries, starting from the back, when the budget is short. findEntry
 * looks up an entry by key through moveToFirst.
 */
package engine7.engine.detail;

import engine7.adapter.AdaFont;
import engine7.common.ObjQueue;
import engine7.engine.ErrorCodeException;
import engine7.engine.GsConfig;
import engine7.engine.MemoryManager;

import java.nio.ByteBuffer;

public final class VideoMemory {

	public static int halfCapacity;

	public static int totalCapacity;

	public static int usedBytes;

	public static ObjQueue cacheQueue;

	public static void evictAll() {
		// Releases each queued entry, then empties the queue in one step so indices stay valid
		// during the loop.
		for (int i = 0; i < cacheQueue.size(); i++) {
			removeEntry((Cacheable) cacheQueue.get(i));
		}
		cacheQueue.clear();
	}

	public static int getFreeBytes() {
		return totalCapacity - usedBytes;
	}

	public static void init() {
		// The setting is multiplied by 1024, so 8192 gives 8388608 bytes. A missing or zero
		// setting fails below.
		totalCapacity = 1024 * GsConfig.getNumber("VideoMemory");
		if (totalCapacity < 1) {
			throw new ErrorCodeException(2,"Video Memory must be define");
		}
		halfCapacity = totalCapacity / 2;

		MemoryManager.reserve(videoBuffer.limit());
	}

	public static void addEntry(Cacheable entry) {
		// Reserved before it is queued, so an entry that does not fit is neither queued nor counted.
		reserve(entry.getSize());
		cacheQueue.appendFirst(entry);
	}

	// Evicts idle entries from the tail until enough is freed or usage drops below half
	public static int evictBytes(int bytes) {
		int remove = 0;
		for (int i = cacheQueue.size() - 1; i >= 0; i--) {
			Cacheable entry = (Cacheable) cacheQueue.get(i);
			if (!entry.isEvictable()) {
				continue;
			}

			int size = entry.getSize();
			// Zero-size entries are skipped, since removing them frees nothing.
			if (size == 0) {
				continue;
			}

			cacheQueue.remove(i);
			removeEntry(entry);
			remove += size;
			if (remove >= bytes) {
				break;
			}

			if (usedBytes < halfCapacity) {
				break;
			}
		}
		return remove;
	}

	public static void reserve(int bytes) {
		if (bytes > getFreeBytes()) {
			// Evicts only the shortfall. If that still leaves too little room, error code 4 is
			// thrown and nothing is counted.
			evictBytes(bytes - getFreeBytes());
		}
		if (bytes > getFreeBytes()) {
			throw new ErrorCodeException(4,"Video buffer overflow " + bytes + ":"
					+ getFreeBytes());
		}
		usedBytes += bytes;
	}

	public static void freeBytes(int bytes) {
		usedBytes -= bytes;
	}

	public static Cacheable findEntry(Object hash) {
		return (Cacheable) cacheQueue.moveToFirst(hash);
	}

	public static void removeEntry(Cacheable entry) {
		// The size is read before release, because PoseCache's and Skeleton's release set it to 0.
		int size = entry.getSize();
		usedBytes -= size;
		entry.release();
	}

	public static ByteBuffer videoBuffer = AdaFont.allocateNative(4195328);
	static {
		cacheQueue = new ObjQueue();
	}
}
