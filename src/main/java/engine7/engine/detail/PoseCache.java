/*
 * Caches per-bone pose matrices for a skeleton clip, one float array per frame, so repeated frames
 * can be copied rather than recomputed. Entries live in a shared MemoryCache keyed by path and
 * clip. storePose creates an entry on the first store and fills frames one at a time, while
 * tryGetPose and tryCopyPose return false until that frame has been stored. Each access stamps
 * lastUsedFrame with the current frame count, which isEvictable compares against.
 */
package engine7.engine.detail;

import engine7.engine.GsManager;
import engine7.engine.MemoryManager;
import engine7.ext.Matrix;

public class PoseCache implements Cacheable {

	/**
	 * setKey overwrites this one shared key on each call, so a key taken from it holds only until
	 * the next lookup.
	 */
	public static CacheKey keyFactory;
	public static MemoryCache poseCache;

	static {
		MemoryManager.register(poseCache = new MemoryCache(
				2097152, 4194304));

		keyFactory = new CacheKey();
	}

	public static class CacheKey {

		public int keyHash;

		public CacheKey(String path, int clipIndex) {
			setKey(path, clipIndex);
		}

		public CacheKey() {
		}

		public CacheKey setKey(String path, int clipIndex) {
			// The path hash is shifted left by 8, then the clip index is added. For example, a
			// path hash of 1 and clip 3 give 259.
			this.keyHash = (path.hashCode() << 8) + clipIndex;
			return this;
		}

		@Override
		public boolean equals(Object o) {
			CacheKey key = (CacheKey) o;
			return this.keyHash == key.keyHash;
		}

		@Override
		public int hashCode() {
			return keyHash;
		}

	}

	public CacheKey cacheKey;
	public int boneCount;
	public float[][] cachedPoses;
	public int memorySize;

	public int lastUsedFrame;

	public PoseCache(String path, int clipIndex) {
		Skeleton skeleton = Skeleton.loadSkeleton(path);
		// Clip length plus one slots, so the start frame and the held end frame (index len in
		// Skeleton.playClip) both get one.
		int frameCount = skeleton.getClipLength(clipIndex) + 1;
		boneCount = skeleton.getBoneCount();
		// Estimated bytes: 64 per bone per frame (16 floats of 4 bytes) plus 8 per frame. For
		// example, 20 bones over 11 frames give 20*11*64 + 88 = 14168.
		memorySize = boneCount * frameCount * 4 * 16 + frameCount * 8;
		MemoryManager.reserve(memorySize);
		cacheKey = new CacheKey(path, clipIndex);
		cachedPoses = new float[frameCount][];
	}

	public static boolean tryGetPose(String path, int clipIndex,
			int frameIndex, int boneIndex, Matrix matrix) {
		PoseCache cache = (PoseCache) poseCache.get(keyFactory.setKey(
				path, clipIndex));
		if (cache == null) {
			return false;
		}
		cache.lastUsedFrame = GsManager.getFrameCount();
		return cache.loadFrame(frameIndex, boneIndex, matrix);
	}

	public static void storePose(String path, int clipIndex, int frameIndex,
			float[] poseBuffer) {
		PoseCache cache = (PoseCache) poseCache.get(keyFactory.setKey(
				path, clipIndex));
		// On the first store for this path and clip, the constructor loads the skeleton through
		// Skeleton's cache to size the frame table.
		if (cache == null) {
			cache = new PoseCache(path, clipIndex);
			poseCache.put(cache);
			cache.lastUsedFrame = GsManager.getFrameCount();
		}
		cache.storeFrame(frameIndex, poseBuffer);
	}

	public static void clearPoseCache() {
		PoseCache.poseCache.clear();
	}

	@Override
	public int getSize() {
		return memorySize;
	}

	@Override
	public boolean equals(Object o) {
		return cacheKey.equals(o);
	}

	public static boolean tryCopyPose(String path, int clip, int frameIndex,
			float[] poseBuffer) {
		PoseCache cache = (PoseCache) poseCache.get(keyFactory.setKey(
				path, clip));
		if (cache == null) {
			return false;
		}
		cache.lastUsedFrame = GsManager.getFrameCount();
		return cache.copyFrame(frameIndex, poseBuffer);
	}

	public void storeFrame(int frameIndex, float[] poseBuffer) {
		// A frame is stored once, and later stores for the same index are ignored. Only
		// boneCount*16 floats are copied from the buffer.
		if (cachedPoses[frameIndex] != null) {
			return;
		}

		int size = boneCount * 16;
		float[] array = new float[size];
		System.arraycopy(poseBuffer, 0, array, 0, size);
		cachedPoses[frameIndex] = array;
	}

	public boolean loadFrame(int frameIndex, int boneIndex, Matrix matrix) {
		float[] poseBuffer = cachedPoses[frameIndex];
		if (poseBuffer == null) {
			return false;
		}

		// Each bone occupies 16 consecutive floats, so bone 2 starts at offset 32.
		matrix.fromArray(poseBuffer, boneIndex * 16, true);
		return true;
	}

	@Override
	public boolean isEvictable() {
		return lastUsedFrame < GsManager.getFrameCount() - 0;
	}

	public boolean copyFrame(int frameIndex, float[] poseBuffer) {
		float[] matrix = cachedPoses[frameIndex];
		if (matrix == null) {
			return false;
		}

		System.arraycopy(matrix, 0, poseBuffer, 0, matrix.length);
		return true;
	}

	@Override
	public void release() {
		cachedPoses = null;
		cacheKey = null;

		// Reports the size to MemoryManager.addUsage and zeroes memorySize, so a later getSize
		// returns 0.
		MemoryManager.addUsage(memorySize);
		memorySize = 0;
	}

}
