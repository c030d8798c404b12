/*
 * Loads a skeletal animation resource and computes per-bone matrices for a given play time. It
 * holds bones with quantized translation and rotation keys, and clips with frame ranges and event,
 * vector and effect tables. loadSkeleton returns an instance from a shared MemoryCache or parses a
 * new one. playClip and blendClips turn a delay in hundredths of a frame into key times and sample
 * every bone in array order, so each parent's poseMatrix is ready before its children. They then
 * write poseMatrix times bindInverse for each bone into a pooled float block, and playClip may
 * copy or store that block through PoseCache instead. The static scratch matrices, quaternions and
 * vectors are one set shared by all skeletons.
 */
package engine7.engine.detail;

import engine7.adapter.AdaEGL20;
import engine7.adapter.AdaResource;
import engine7.common.NumVector;
import engine7.engine.Composite;
import engine7.engine.ErrorCodeException;
import engine7.engine.GsManager;
import engine7.engine.MemoryManager;
import engine7.engine.ParticleSystem;
import engine7.extend.BaseEffect;
import engine7.ext.Matrix;
import engine7.ext.Quaternion;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

public class Skeleton implements Cacheable {

	public static Matrix scratchMatrixB;
	public static Quaternion scratchQuatC;
	public static Quaternion scratchQuatB;
	public static Quaternion scratchQuatA;
	public static float[] scratchVector;
	public static MemoryCache skeletonCache;
	public static float[] scratchTranslation;
	public static Matrix scratchMatrixA;

	static {
		MemoryManager.register(skeletonCache = new MemoryCache(
				4194304, 8388608));
		scratchQuatA = new Quaternion();
		scratchQuatB = new Quaternion();
		scratchQuatC = new Quaternion();
		scratchTranslation = new float[4];
		scratchVector = new float[4];
		scratchMatrixA = new Matrix();
		scratchMatrixB = new Matrix();
	}

	public class Bone {
		public float[] rotationKeys;
		public float[] translationKeys;
		public int parentIndex;
		public int dataSize;

		public Matrix bindInverse = new Matrix();
		public Matrix localMatrix = new Matrix();
		public Matrix poseMatrix = new Matrix();

		public Bone(DataInputStream in) {
			try {
				// Record layout: parent index, local translation, local rotation angles, three
				// (min, unit) pairs for translation, then the translation and the rotation key
				// arrays.
				parentIndex = in.readShort();

				float[] p = new float[3];
				p[0] = in.readFloat();
				p[1] = in.readFloat();
				p[2] = in.readFloat();
				localMatrix.setTranslation(p[0], p[1], p[2]);

				p[0] = in.readFloat();
				p[1] = in.readFloat();
				p[2] = in.readFloat();
				localMatrix.setRotation(p[0], p[1], p[2]);

				// bindInverse holds the bone's accumulated bind transform here: the parent's
				// accumulated matrix times the local one. This needs the parent to appear earlier
				// in the stream.
				if (parentIndex != -1) {
					bones[parentIndex].bindInverse.mult(localMatrix,
							bindInverse);
				} else {
					bindInverse.fromMatrix(localMatrix);
				}

				float[] tmin = new float[3];
				float[] tunit = new float[3];
				for (int i = 0; i < 3; i++) {
					tmin[i] = in.readFloat();
					tunit[i] = in.readFloat();
				}

				// Each translation key: time, then x, y, z quantized to 16 bits
				int tsize = in.readShort();
				translationKeys = new float[tsize * 4];
				for (int idx = 0; idx < translationKeys.length;) {
					// Key times are read as unsigned 16-bit values, giving 0 to 65535.
					translationKeys[idx] = 0xffff & in.readShort();
					idx++;
					for (int j = 0; j < 3; j++) {
						// Each axis is min plus the stored value times unit. For example, min -1,
						// unit 0.01 and a stored 150 give 0.5.
						translationKeys[idx] = tmin[j] + in.readShort()
								* tunit[j];
						idx++;
					}
				}

				// Each rotation key: time, then a quaternion normalized from signed 16 bits
				int rsize = in.readShort();
				rotationKeys = new float[rsize * 5];
				for (int idx = 0; idx < rotationKeys.length;) {
					rotationKeys[idx] = 0xffff & in.readShort();
					idx++;
					for (int j = 0; j < 4; j++) {
						rotationKeys[idx] = 0.000030518509f * in.readShort();
						idx++;
					}
				}
				// Byte estimate added to the skeleton's memorySize: 16 per translation key, 25 per
				// rotation key, plus a fixed 128.
				dataSize = tsize * 16 + rsize * 25 + 32 * 4;
				return;
			} catch (Throwable thrown) {
				// sneakyThrow rethrows a checked read exception without declaring it, so the catch
				// in Skeleton's constructor still sees it.
				throw sneakyThrow(thrown);
			}
		}

		/**
		 * Samples the bone at t1 and at t2. Translation is blended with weight time on the t1
		 * sample and 1 - time on the t2 sample. Rotation is the t2 quaternion nlerped toward the
		 * t1 quaternion by time.
		 */
		public void interpolatePose(float t1, float t2, float time) {
			poseMatrix.loadIdentity();

			float dt = 1 - time;
			if (translationKeys.length > 0) {
				interpolateTranslation(t1);
				scratchVector[0] = scratchTranslation[0];
				scratchVector[1] = scratchTranslation[1];
				scratchVector[2] = scratchTranslation[2];
				interpolateTranslation(t2);
				poseMatrix.setTranslation(dt * scratchTranslation[0] + time
						* scratchVector[0], dt * scratchTranslation[1] + time
						* scratchVector[1], dt * scratchTranslation[2] + time
						* scratchVector[2]);
			}

			if (rotationKeys.length > 0) {
				interpolateRotation(t1);
				scratchQuatB.set(scratchQuatA);
				interpolateRotation(t2);
				scratchQuatA.nlerp(scratchQuatB, time);
				poseMatrix.setRotation(scratchQuatA);
			}

			// The sampled key transform is applied after the bind-pose local matrix. The parent's
			// poseMatrix from this same pass is then premultiplied.
			localMatrix.mult(poseMatrix, poseMatrix);

			// Combine with the parent matrix
			if (parentIndex != -1) {
				bones[parentIndex].poseMatrix.mult(poseMatrix, poseMatrix);
			}
		}

		/**
		 * Callers check that keys exist. findKeyIndex returns 0 for times before the first key, so
		 * those times take the exact branch and hold the first key. A single key is held at any
		 * time.
		 */
		public final void interpolateTranslation(float t) {
			int idx = translationKeys.length == 4 ? 0 : findKeyIndex(translationKeys, 4, t);
			if (idx >= 0) {
				scratchTranslation[0] = translationKeys[idx + 1];
				scratchTranslation[1] = translationKeys[idx + 2];
				scratchTranslation[2] = translationKeys[idx + 3];
			} else {
				// A negative result is the negated offset of the first key after t. It is clamped
				// to the last key, so a time past the end extrapolates from the last two keys. For
				// example, keys at times 0, 10 and 20 with t 15 give -8, idx0 4, and blend
				// (15-10)/(20-10) = 0.5.
				idx = Math.min(translationKeys.length - 4, -idx);
				int idx0 = idx - 4;
				float t0 = translationKeys[idx0];
				float t1 = translationKeys[idx];
				lerpTranslation(translationKeys, idx0, idx, (t - t0)
						/ (t1 - t0));
			}
		}

		/**
		 * Same as interpolatePose with a single time and no blend. It leaves this bone's sample in
		 * scratchTranslation and scratchQuatA.
		 */
		public void samplePose(float t) {
			poseMatrix.loadIdentity();

			if (translationKeys.length > 0) {
				interpolateTranslation(t);
				poseMatrix.setTranslation(scratchTranslation[0],
						scratchTranslation[1], scratchTranslation[2]);
			}

			if (rotationKeys.length > 0) {
				interpolateRotation(t);
				poseMatrix.setRotation(scratchQuatA);
			}

			localMatrix.mult(poseMatrix, poseMatrix);

			// Combine with the parent matrix
			if (parentIndex != -1) {
				bones[parentIndex].poseMatrix.mult(poseMatrix, poseMatrix);
			}
		}

		public final void lerpTranslation(float[] keys, int idx0, int idx1,
				float blend) {
			final float dt = 1f - blend;
			scratchTranslation[0] = keys[idx0 + 1] * dt + keys[idx1 + 1]
					* blend;
			scratchTranslation[1] = keys[idx0 + 2] * dt + keys[idx1 + 2]
					* blend;
			scratchTranslation[2] = keys[idx0 + 3] * dt + keys[idx1 + 3]
					* blend;
		}

		public final void interpolateRotation(float t) {
			// Rotation keys take 5 floats each, so offsets are multiples of 5. It follows the same
			// exact, before-first and past-end rules as interpolateTranslation.
			int idx = rotationKeys.length == 5 ? 0 : findKeyIndex(rotationKeys, 5, t);
			if (idx >= 0) {
				scratchQuatA.set(rotationKeys[idx + 1], rotationKeys[idx + 2],
						rotationKeys[idx + 3], rotationKeys[idx + 4]);
			} else {
				idx = Math.min(rotationKeys.length - 5, -idx);
				int idx0 = idx - 5;
				float t0 = rotationKeys[idx0];
				float t1 = rotationKeys[idx];
				lerpRotation(rotationKeys, idx0, idx, (t - t0) / (t1 - t0));
			}
		}

		public final void lerpRotation(float[] keys, int idx0, int idx1, float blend) {
			scratchQuatA.set(keys[idx0 + 1], keys[idx0 + 2], keys[idx0 + 3],
					keys[idx0 + 4]);
			scratchQuatC.set(keys[idx1 + 1], keys[idx1 + 2], keys[idx1 + 3],
					keys[idx1 + 4]);
			// The result is left in scratchQuatA, which callers read next.
			scratchQuatA.nlerp(scratchQuatC, blend);
		}

		// Returns the key offset on an exact match, otherwise the negated offset of the next key
		public final int findKeyIndex(float[] keys, int n, float t) {
			int low = 0;
			int high = keys.length / n - 1;
			while (high >= low) {
				int mid = (low + (high - low) / 2);
				int midptr = mid * n;
				float tm = keys[midptr];
				if (t == tm) {
					return midptr;
				} else if (t > tm) {
					low = mid + 1;
				} else {
					high = mid - 1;
				}
			}
			// low ends as the number of keys timed before t. For example, times 0, 10 and 20 with
			// n 4 and t 5 give -4, the offset of the key at 10. A t before the first key gives 0,
			// which callers treat as an exact hit.
			return -low * n;
		}

		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}

	}

	public final class Clip {
		public short[] shortIndices;
		public short[] lookupIndices;
		public short[] vectorIndices;
		public short[] effectPairs;
		public int startFrame;
		public int endFrame;
		public boolean isLoop;

		public Clip(DataInputStream in) {
			try {
				// Record layout: four length-prefixed short arrays (vector, short-index, lookup
				// and effect-pair tables), then start frame, end frame and loop flag.
				int len = in.readShort();
				vectorIndices = new short[len];
				for (int i = 0; i < len; i++) {
					vectorIndices[i] = in.readShort();
				}

				len = in.readShort();
				shortIndices = new short[len];
				for (int i = 0; i < len; i++) {
					shortIndices[i] = in.readShort();
				}

				len = in.readShort();
				lookupIndices = new short[len];
				for (int i = 0; i < len; i++) {
					lookupIndices[i] = in.readShort();
				}

				len = in.readShort();
				effectPairs = new short[len];
				for (int i = 0; i < len; i++) {
					effectPairs[i] = in.readShort();
				}

				startFrame = in.readShort();
				endFrame = in.readShort();
				isLoop = in.readBoolean();
			} catch (Throwable thrown) {
				throw sneakyThrow(thrown);
			}
		}

		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	public int memorySize;
	public Bone[] bones;
	public Clip[] clips;
	public FloatBlockPool currentPose;

	public float frameScale;

	public String resourcePath;

	public int lastUsedFrame;

	public String effectName;

	public Skeleton(String resourcePath) {
		// The resource stream is closed on every way out, a failed read included.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				AdaResource.getResourceContent(resourcePath)))) {
			// Asks MemoryManager to free twice the bytes left in the stream before parsing.
			MemoryManager.ensureFree(in.available() * 2);

			int versionId = in.readInt();
			// Any other version value throws, and the catch below turns that into error code 1.
			if (versionId != 0x78) {
				throw new RuntimeException("Skeleton version error "
						+ resourcePath);
			}

			boolean effect = in.readBoolean();
			if (effect) {
				effectName = in.readUTF();
			} else {
				effectName = null;
			}

			int len = in.readShort();
			clips = new Clip[len];
			for (int i = 0; i < clips.length; i++) {
				clips[i] = new Clip(in);
				// Each clip counts as a fixed 128 bytes in the estimate.
				memorySize += 32 * 4;
			}

			len = in.readShort();
			bones = new Bone[len];
			for (int i = 0; i < bones.length; i++) {
				bones[i] = new Bone(in);
				memorySize += bones[i].dataSize;
			}

			// Inversion waits until every bone is read, because each child's bind transform was
			// built from its parent's uninverted value.
			for (int i = 0; i < bones.length; i++) {
				bones[i].bindInverse.invert();
			}

			frameScale = in.readFloat();
			in.close();

			this.resourcePath = resourcePath;
			MemoryManager.reserve(memorySize);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new ErrorCodeException(1, "Don't load skeleton " + resourcePath);
		}
	}

	public static Bone[] getBones(Skeleton skeleton) {
		return skeleton.bones;
	}

	public static float[] getScratchVector() {
		return scratchVector;
	}

	public static float[] getScratchTranslation() {
		return scratchTranslation;
	}

	public static Quaternion getScratchQuatA() {
		return scratchQuatA;
	}

	public static Quaternion getScratchQuatB() {
		return scratchQuatB;
	}

	public static Quaternion getScratchQuatC() {
		return scratchQuatC;
	}

	public static void clearAll() {
		skeletonCache.clear();
	}

	public boolean isLooping(int clipIndex) {
		return clips[clipIndex].isLoop;
	}

	@Override
	public int getSize() {
		return memorySize;
	}

	@Override
	public boolean equals(Object o) {
		// Expects a String path, the kind of key loadSkeleton passes to the cache. Equality is
		// decided by the paths' hash codes.
		String path = (String) o;
		return resourcePath.hashCode() == path.hashCode();
	}

	public int getBoneCount() {
		return bones.length;
	}

	public FloatBlockPool getCurrentPose() {
		return currentPose;
	}

	/**
	 * Writes poseMatrix times bindInverse for each bone into the current pose block, 16 floats per
	 * bone. It must follow a sampling pass and the assignment of currentPose.
	 */
	public final void updatePoseMatrices() {
		float[] poseBuffer = currentPose.getValues();
		int mptr = 0;
		for (int i = 0; i < bones.length; i++) {
			scratchMatrixA.fromMatrix(bones[i].poseMatrix);
			scratchMatrixA.mult(bones[i].bindInverse);
			scratchMatrixA.toFloatArray(poseBuffer, mptr, true);
			mptr += 16;
		}
	}

	public static Skeleton loadSkeleton(String filename) {
		// Both a hit and a miss stamp lastUsedFrame with the current frame count, which
		// isEvictable compares against.
		Skeleton skeleton = (Skeleton) skeletonCache.get(filename);
		if (skeleton == null) {
			skeleton = new Skeleton(filename);
			skeleton.lastUsedFrame = GsManager.getFrameCount();
			skeletonCache.put(skeleton);
			return skeleton;
		}
		skeleton.lastUsedFrame = GsManager.getFrameCount();
		return skeleton;
	}

	public void playClip(int clipIndex, int frameDelay) {
		// Looping clips of at most 64 frames, or other clips of at most 32, use PoseCache, but
		// only when the performance level is at least 100.
		boolean cached = isLooping(clipIndex) ? getClipLength(clipIndex) <= 64
				: getClipLength(clipIndex) <= 32;
		if (cached && GsManager.getPerformanceLevel() < 100) {
			cached = false;
		}

		Clip clip = clips[clipIndex];
		int start = clip.startFrame;
		int end = clip.endFrame;
		int len = end - start;

		// frameDelay counts hundredths of a frame, so 250 gives delay frame 2 and sub-frame 0.5.
		float time = frameDelay * 0.01f;
		int delayFrameCount = (int) time;
		float subFrame = time - delayFrameCount;
		int frame = start + delayFrameCount;
		// A looping clip wraps, so start 10, end 20 and delay 25 give frame 15. Otherwise the clip
		// holds its end frame, which is cached as index len.
		if (frame >= end) {
			if (clip.isLoop && end > start) {
				delayFrameCount = delayFrameCount % len;
				frame = start + delayFrameCount;
			} else {
				frame = end;
				delayFrameCount = len;
				subFrame = 0;
			}
		}

		// A one-frame clip always shows its start frame with no sub-frame, which also makes its
		// cache index 0.
		if (len == 1) {
			delayFrameCount = 0;
			subFrame = 0;
			frame = start;
		}

		// A fresh block is taken from the pool on each call and becomes currentPose before either
		// path fills it.
		float[] poseBuffer = (currentPose = FloatBlockPool.next()).getValues();
		// Cached poses are keyed by delay frame within the clip, and a hit copies that stored
		// block whatever the sub-frame is.
		if (cached
				&& PoseCache.tryCopyPose(resourcePath, clipIndex,
						delayFrameCount, poseBuffer)) {
			return;
		}

		// The key time is frameScale times the fractional frame, truncated to a whole number. For
		// example, frameScale 10 and frame 12.5 give 125.
		time = (int) (frameScale * (frame + subFrame));
		for (int i = 0; i < bones.length; i++) {
			bones[i].samplePose(time);
		}
		updatePoseMatrices();

		if (cached) {
			// Stores the pose just sampled under its whole delay frame.
			PoseCache.storePose(resourcePath, clipIndex, delayFrameCount,
					poseBuffer);
		}
	}

	public void applyVectorIndices(NumVector vector, int clipIndex, int frameDelay) {
		Clip clip = clips[clipIndex];
		if (clip.lookupIndices.length < 1) {
			return;
		}

		int len = clip.endFrame - clip.startFrame;
		// Delay frames wrap by the clip length, so length 10 and delay 1250 give frame 2.
		int frame = (int) (frameDelay * 0.01f);
		frame = frame % len;
		BaseEffect.appendFrame(vector, clip.lookupIndices, frame, 7);
	}

	public void applyVectorBlock(NumVector vector, int clipIndex, int tick,
			boolean upscale) {
		short[] vectorsPool = clips[clipIndex].vectorIndices;
		if (vectorsPool.length < 1) {
			return;
		}
		BaseEffect.appendFrameAt(vector, vectorsPool, tick, upscale);
	}

	public void applyShortBlock(int clipIndex, int tick) {
		short[] indexBlock = clips[clipIndex].shortIndices;
		if (indexBlock.length < 1) {
			return;
		}

		BaseEffect.playEvent(indexBlock, tick);
	}

	public void playEffect(AdaEGL20 gl) {
		if (effectName != null) {
			// Preloads every track of the named effect. A skeleton without an effect does nothing.
			Composite effect = Composite.obtain(effectName);
			for (int track = 0; track < effect.getTrackCount(); track++) {
				effect.preload(gl, track, null);
			}
		}
	}

	/**
	 * Counts frame steps, so a clip from 10 to 20 has length 10 though it spans 11 frames, which
	 * is why PoseCache adds one.
	 */
	public int getClipLength(int clipIndex) {
		Clip clip = clips[clipIndex];
		return clip.endFrame - clip.startFrame;
	}

	public void blendClips(int clipIndex1, int frameDelayA, int clipIndex2, int frameDelayB,
			float blend) {
		Clip clipA = clips[clipIndex1];
		int startA = clipA.startFrame;
		int endA = clipA.endFrame;
		int lenA = endA - startA;

		float time = frameDelayA * 0.01f;
		int delayFrameCount = (int) time;
		float subFrameA = time - delayFrameCount;

		time = frameDelayB * 0.01f;
		int delayFrameB = (int) time;
		float subFrameB = time - delayFrameB;

		// Each clip's frame is resolved as in playClip: wrapped when looping, otherwise held at
		// the end frame with no sub-frame.
		int frame = startA + delayFrameCount;
		if (frame >= endA) {
			if (clipA.isLoop && endA > startA) {
				delayFrameCount = delayFrameCount % lenA;
				frame = startA + delayFrameCount;
			} else {
				frame = endA;
				subFrameA = 0;
			}
		}

		// startA becomes the resolved frame, except that a one-frame clip keeps its start frame.
		if (lenA == 1) {
			subFrameA = 0;
		} else {
			startA = frame;
		}

		Clip clipB = clips[clipIndex2];
		int startB = clipB.startFrame;
		int endB = clipB.endFrame;
		int lenB = endB - startB;

		frame = startB + delayFrameB;
		if (frame >= endB) {
			if (clipB.isLoop && endB > startB) {
				delayFrameB = delayFrameB % lenB;
				frame = startB + delayFrameB;
			} else {
				frame = endB;
				subFrameB = 0;
			}
		}

		if (lenB == 1) {
			subFrameB = 0;
		} else {
			startB = frame;
		}

		// Both are truncated key times. blend is passed on as the weight of timeA's sample in
		// interpolatePose.
		float timeA = (int) (frameScale * (startA + subFrameA));
		float timeB = (int) (frameScale * (startB + subFrameB));
		for (int i = 0; i < bones.length; i++) {
			bones[i].interpolatePose(timeA, timeB, blend);
		}
		// The block is taken after sampling, and this path neither reads nor stores PoseCache.
		currentPose = FloatBlockPool.next();
		updatePoseMatrices();
	}

	public void renderClip(AdaEGL20 gl, int clipIndex, int frameDelay) {
		short[] boneIndexToTrack = clips[clipIndex].effectPairs;
		// effectPairs holds (bone index, track index) pairs. A negative bone index draws the track
		// with no bone transform.
		for (int i = 0; i < boneIndexToTrack.length; i += 2) {
			int boneIndex = boneIndexToTrack[i];
			int trackIndex = boneIndexToTrack[i + 1];

			if (boneIndex >= 0) {
				gl.pushMatrix();
				int len = getClipLength(clipIndex);
				int frame = (int) (frameDelay * 0.01f);
				frame = frame % len;

				Matrix viewModel = gl.getViewModelMatrix();
				// A cached entry holds poseMatrix times bindInverse, so multiplying by
				// bindInverse's inverse recovers that frame's poseMatrix. Otherwise the bone's
				// live poseMatrix is used.
				if (PoseCache.tryGetPose(resourcePath, clipIndex, frame,
						boneIndex, scratchMatrixA)) {
					scratchMatrixB.fromMatrix(bones[boneIndex].bindInverse);
					scratchMatrixA.mult(scratchMatrixB.invert());
					viewModel.mult(scratchMatrixA);
				} else {
					viewModel.mult(bones[boneIndex].poseMatrix);
				}
				gl.setViewModelMatrix(viewModel);
				// Each draw is wrapped in a particle scope for this path and clip, which is popped
				// right after.
				ParticleSystem.pushScope(resourcePath, clipIndex, 0);
				Composite.obtain(effectName).drawTrack(gl, trackIndex,
						frameDelay, null);
				ParticleSystem.popScope();

				gl.popMatrix();
			} else {
				ParticleSystem.pushScope(resourcePath, clipIndex, 0);
				Composite.obtain(effectName).drawTrack(gl, trackIndex,
						frameDelay, null);
				ParticleSystem.popScope();
			}
		}

		short[] meshes = clips[0].lookupIndices;
		if (meshes.length > 0) {
			// The mesh index is twice the larger of entries 5 and 7 of clip 0's lookup table, so a
			// non-empty table needs at least 8 entries.
			int meshIndex = Math.max(meshes[5], meshes[7]) * 2;
			Mesh.drawCurrent(gl, meshIndex);
		}
	}

	@Override
	public void release() {
		// Drops the parsed data and reports memorySize to MemoryManager.addUsage. The instance
		// cannot play clips afterwards.
		clips = null;
		bones = null;
		MemoryManager.addUsage(memorySize);
		memorySize = 0;
	}

	@Override
	public boolean isEvictable() {
		// True once lastUsedFrame is behind the current frame count, meaning the skeleton was not
		// touched this frame.
		return lastUsedFrame < GsManager.getFrameCount() - 0;
	}
}
