/*
 * Parses a binary animation resource (version 150 only) into layers of frames and keeps loaded
 * instances in a shared MemoryCache keyed by path. Each instance carries an estimated byte size
 * that is reserved from MemoryManager on load and passed back on release. Drawing walks a layer's
 * frames and picks each frame's current 13-float key record. It builds a transform from that
 * record plus linear and quadratic motion rates or a cubic curve, then draws another layer, a
 * named nested animation or a texture slice. Offsets are in hundredths of a frame, and frameState
 * and tmpVector are scratch objects that are rewritten on each use.
 */
package engine7.engine;

import engine7.adapter.AdaEGL20;
import engine7.adapter.AdaResource;
import engine7.common.NumVector;
import engine7.common.ObjVector;
import engine7.engine.detail.Cacheable;
import engine7.engine.detail.MemoryCache;
import engine7.engine.detail.ScriptEntry;
import engine7.ext.Vector2;
import engine7.extend.BaseEffect;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

public class Animation implements Cacheable {
	public static MemoryCache cache;
	
	static {
		// Created once when the class loads and registered with MemoryManager, so every Animation
		// shares this one cache.
		MemoryManager.register(cache = new MemoryCache(256*1024, 512*1024));
	}
	
	/**
	 * Static scratch output for evalBezier, shared by every instance; drawParts copies x and y out
	 * of it immediately.
	 */
	public static Vector2 tmpVector = new Vector2();
	
	/**
	 * Reads its fields in fixed stream order, and each array adds its byte size to the enclosing
	 * Animation's memorySize.
	 */
	public final class Frame {
		public int type, quality;
		public boolean useMatrix;
		public float[] keyFloats, matrixValues, curveValues;
		public short[] indices;
		public Frame(DataInputStream dis) {
			try {
				useMatrix = dis.readBoolean();
				int i;
				type = dis.readShort();
				i = dis.readShort(); ///// keyFloat
				// The key count is stored as a short, and each key record is 13 floats, so 52
				// bytes are counted per key.
				keyFloats = new float[i * 13];
				// Adds to the outer instance's running total while the outer constructor is still
				// parsing.
				addMemory(Animation.this, 52 * i);
				for (i = 0; i < keyFloats.length; ++i)
					keyFloats[i] = dis.readFloat();
				/////
				i = dis.readShort(); ///// matrixs
				matrixValues = new float[i];
				addMemory(Animation.this, 4 * i);
				for (i = 0; i < matrixValues.length; ++i)
					matrixValues[i] = dis.readFloat();
				/////
				i = dis.readShort(); ///// curveValues
				curveValues = new float[i];
				addMemory(Animation.this, 4 * i);
				for (i = 0; i < curveValues.length; ++i)
					curveValues[i] = dis.readFloat();
				/////
				i = dis.readShort(); ///// indices
				indices = new short[i];
				addMemory(Animation.this, 2 * i);
				for (i = 0; i < indices.length; ++i)
					indices[i] = dis.readShort();
				
				// Compared against the "Quality" setting; frames above it are neither drawn nor
				// preloaded.
				quality = dis.readByte();
			} catch (Throwable t) { throw rethrow(t); }
		}
		
		// rethrows the original exception unchanged, checked or not
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			// The cast is unchecked, so a checked IOException leaves unwrapped. The
			// RuntimeException return type only lets callers write "throw rethrow(t)".
			throw (T) thrown;
		}
	}
	
	/**
	 * Reads keyTimes, keyTypes and keyValues, then its frames, then loop, duration and visible.
	 * Each Frame consumes the same stream, so this order must match the file.
	 */
	public final class Layer {
		public Frame[] frames;
		public boolean loop, visible;
		public int duration;
		public short[] keyTimes, keyTypes, keyValues;
		public Layer(DataInputStream dis) {
			try {
				int i = 0;
				short length = dis.readShort();
				// Counts 2 bytes per short.
				addMemory(Animation.this, 2 * length);
				///// keyTimes
				keyTimes = new short[length];
				for (i = 0; i < keyTimes.length; ++i)
					keyTimes[i] = dis.readShort();
				///// keyTypes
				length = dis.readShort();
				addMemory(Animation.this, 2 * length);
				keyTypes = new short[length];
				for (i = 0; i < keyTypes.length; ++i)
					keyTypes[i] = dis.readShort();
				///// keyValues
				length = dis.readShort();
				addMemory(Animation.this, 2 * length);
				keyValues = new short[length];
				for (i = 0; i < keyValues.length; ++i)
					keyValues[i] = dis.readShort();
				
				// Frames are parsed inline from the same stream right after the key arrays.
				frames = new Frame[dis.readShort()];
				for (i = 0; i < frames.length; ++i)
					frames[i] = new Frame(dis);
				
				loop = dis.readBoolean();
				// playTransform compares offsets against duration * 100, so duration is counted in
				// whole frames.
				duration = dis.readShort();
				visible = dis.readBoolean();
			} catch (Throwable t) { throw rethrow(t); }
		}
		
		// rethrows the original exception unchanged, checked or not
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
	
	public Layer[] layers;
	/**
	 * memorySize is the estimated byte total; lastUsedFrame is the frame count at the last get,
	 * which isEvictable checks.
	 */
	public int memorySize, lastUsedFrame;
	public String[] animationNames, textureNames;
	public String path;
	/**
	 * Rewritten by every ScriptEntry.resolve call in this instance, so its fields are read right
	 * after resolving.
	 */
	public ScriptEntry frameState = new ScriptEntry();

	///// CONSTRUCTORS /////
	public Animation(String path_) {
		// The stream is closed also when parsing fails.
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(path_)))) {
			// Asks for room equal to twice the bytes the stream reports available, before anything
			// is allocated.
			MemoryManager.ensureFree(dis.available() * 2);
			int layerCount = 0, animationCount = 0, textureCount = 0, i = 0;
			///// VERSION /////
			i = dis.readInt();
			// Any other version aborts; the catch below turns it into an ErrorCodeException.
			if (i != 150) throw new RuntimeException("Animation version error " + path_);
			/////
			animationCount = dis.readShort();
			animationNames = new String[animationCount];
			for (i = 0; i < animationNames.length; ++i) {
				animationNames[i] = dis.readUTF();
				// Each name is estimated at (32 + length) * 2 bytes, so a 10-character name adds
				// 84.
				memorySize += (32 + animationNames[i].length()) * 2;
			}
			/////
			textureCount = dis.readShort();
			textureNames = new String[textureCount];
			for (i = 0; i < textureNames.length; ++i) {
				textureNames[i] = dis.readUTF();
				memorySize += (32 + textureNames[i].length()) * 2;
			}
			/////
			layerCount = dis.readShort();
			layers = new Layer[layerCount];
			for (i = 0; i < layers.length; ++i) {
				layers[i] = new Layer(dis);
				// Fixed 256-byte estimate per layer, on top of the arrays counted through
				// addMemory.
				memorySize += 256;
			}
			/////
			dis.close();
			// Set only after a full parse, and equals relies on it.
			path = path_;
			
			// Reserves the total only once every layer has been parsed.
			MemoryManager.reserve(memorySize);
		} catch (Exception err) {
			// Any Exception, including a rethrown IOException or the version error, is printed to
			// System.out and replaced by error code 1.
			err.printStackTrace(System.out);
			throw new ErrorCodeException(1, "Don't load animation " + path_);
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	public static int addMemory(Animation anim, int size) {
		// Returns the new running total.
		return anim.memorySize += size;
	}
	
	public static void clearCache() {
		cache.clear();
	}
	
	public int getDuration(int layerIndex) {
		return layers[layerIndex].duration;
	}
	
	public boolean isLooped(int layerIndex) {
		return layers[layerIndex].loop;
	}
	
	public void playTransform(NumVector vec3, int layerIndex, int offset, boolean differential) {
		Layer layer = layers[layerIndex];
		// A layer without key times leaves vec3 untouched.
		if (layer.keyTimes.length < 1) return;
		// Looping layers wrap the offset at duration * 100: with duration 20, offset 2550 becomes
		// 550. Non-looping layers pass the offset unchanged.
		BaseEffect.appendFrameAt(vec3, layer.keyTimes, layer.loop ? (offset % (layer.duration * 100)) : offset, differential);
	}
	
	public void applyVectorCurve(NumVector vec6, int layerIndex, int offset) {
		Layer layer = layers[layerIndex];
		if (layer.keyValues.length < 1) return;
		// Converts the offset to whole frames and always wraps: offset 2550 with duration 20 gives
		// 25 % 20 = 5. A duration of 0 throws ArithmeticException.
		BaseEffect.appendFrame(vec6, layer.keyValues, (int)(offset * 0.01F) % layer.duration, 5);
	}
	
	public void playSound(int layerIndex, int offset) {
		Layer layer = layers[layerIndex];
		if (layer.keyTypes.length < 1) return;
		BaseEffect.playEvent(layer.keyTypes, offset);
	}
	
	public final void preloadLayerSounds(int layerIndex) {
		Layer layer = layers[layerIndex];
		// keyTypes is read in pairs, and only the odd slots are passed to wavName.
		for (int i = 1; i < layer.keyTypes.length; i += 2)
			MusicTrack.preload(MusicTrack.wavName(layer.keyTypes[i]), false);
	}
	
	@Override
	public boolean equals(Object obj) {
		// The argument is cast to String, so it is matched against a path string and not another
		// Animation; equal hash codes count as a match.
		return path.hashCode() == ((String)obj).hashCode();
	}
	
	public static Animation get(String path_) {
		// On a miss the resource is loaded, which may throw ErrorCodeException and then leaves the
		// cache unchanged.
		Animation anim = (Animation)cache.get(path_);
		if (anim == null) {
			anim = new Animation(path_);
			// Stamped on both a miss and a hit, so isEvictable stays false for the rest of the
			// current frame.
			anim.lastUsedFrame = GsManager.getFrameCount();
			cache.put(anim);
		} else
			anim.lastUsedFrame = GsManager.getFrameCount();
		return anim;
	}

	@Override
	public int getSize() {
		return memorySize;
	}

	@Override
	public boolean isEvictable() {
		// Becomes evictable only after the frame count has advanced past the last get.
		return lastUsedFrame < GsManager.getFrameCount();
	}

	@Override
	public void release() {
		// Drops the parsed data and passes the estimate to MemoryManager.addUsage. Zeroing
		// memorySize makes getSize report 0 afterwards.
		textureNames = null;
		animationNames = null;
		layers = null;
		MemoryManager.addUsage(memorySize);
		memorySize = 0;
	}
	
	///// OPERACIONES DE RENDER /////
	public final void drawTexture(AdaEGL20 egl20, int frameType, int frameIdx, ObjVector args) {
		// textureNames is indexed by frameType directly, while drawLayer uses
		// animationNames[frameType - 1]. Order is tag script, draw, then label script.
		ScriptEntry.resolve(textureNames[frameType], frameIdx, args, frameState);
		
		// Each field is null-checked because resolve may fill any subset of them.
		if (frameState.tag != null)
	    	RenderController.runScript(egl20, frameState.tag, frameState.script);
	    // Draws slice frameState.index at the origin, so the current matrix alone places it.
	    if (frameState.name != null)
	    	TextureFont.loadCached(frameState.name).drawSlice(egl20, frameState.index, 0.0F, 0.0F);
	    if (frameState.label != null)
	    	RenderController.runScript(egl20, frameState.label, frameState.script);
	}
	
	/**
	 * frameType is 1-based into animationNames. The resolved name selects another cached
	 * Animation, and the resolved index selects its layer.
	 */
	public final void drawLayer(AdaEGL20 egl20, int frameType, int frameIdx, int offset, ObjVector args) {
	    ScriptEntry.resolve(animationNames[frameType - 1], frameIdx, args, frameState);
	    
	    if (frameState.tag != null)
	    	RenderController.runScript(egl20, frameState.tag, frameState.script);
	    // Recurses through drawAt with the same offset, so the nested layer plays in step with
	    // this key.
	    if (frameState.name != null)
	    	get(frameState.name).drawAt(egl20, frameState.index, offset, 0, 0, args);
	    if (frameState.label != null)
	    	RenderController.runScript(egl20, frameState.label, frameState.script);
	}
	
	public final void preloadCommands(AdaEGL20 egl20, float[] commands, ObjVector args) {
		// Matches the 13-float key records. Slots 1, 2 and 3 hold what drawParts reads as
		// drawCommand, frameType and frameIdx, which are named frameType, frameIdx and offset
		// here.
		final int FRAME_STRIDE = 13;
		
		for (int i = 0; i < commands.length; i += FRAME_STRIDE) {
			int frameType = (int)commands[i + 1];
			int frameIdx = (int)commands[i + 2];
		    int offset = (int)commands[i + 3];
			
			// Only commands 0 to 2 preload anything, so negative commands, which drawParts skips,
			// add nothing.
			switch(frameType) {
			// Preloads the layer of this animation that drawParts case 0 would draw.
			case 0: preload(egl20, offset, args); break;
			case 1:
				// Uses the same name and frame lookup as drawLayer, then preloads the named
				// animation's resolved layer.
				ScriptEntry.resolve(animationNames[frameIdx - 1], offset, args, frameState);
				if (frameState.name != null)
					get(frameState.name).preload(egl20, frameState.index, args);
				break;
			case 2:
				ScriptEntry.resolve(textureNames[frameIdx], offset, args, frameState);
				if (frameState.name != null)
					TextureFont.loadCached(frameState.name).ensureLoaded(egl20);
				break;
			}
		}
	}
	
	public void drawAt(AdaEGL20 egl20, int layerIndex, int offset, float transX, float transY, ObjVector args) {
		// The matrix is pushed and popped only for a nonzero translation.
		boolean translate = (transX != 0 || transY != 0);
		
	    if(translate) egl20.pushMatrix();
		if(translate) egl20.translate(transX, transY, 0);
		
		// During the opaque pass the draw is handed to RenderController with the same arguments
		// instead of being drawn now.
		if (RenderController.isOpaquePass()) RenderController.queueAnimation(egl20, this, layerIndex, offset, args);
		else drawParts(egl20, layerIndex, offset, args);
		
		if(translate) egl20.popMatrix();
	}
	
	public void drawParts(AdaEGL20 egl20, int layerIndex, int offset, ObjVector args) {
		// True only when this call turns additive blending on, so only this call turns it off at
		// the end; nested calls leave it alone.
		boolean addBlend = !egl20.isAddBlend() && layers[layerIndex].visible;
		
		if (addBlend) egl20.setAddBlend(true);
		// Offset is in hundredths of a frame: 1234 gives part 12.34 and frameIndex 12.
		float part = offset * 0.01F;
		int frameIndex = (int)part;
		// Leaves the fraction plus 0.0001: 12.34 - 11.9999 = 0.3401, so part stays above zero even
		// on whole frames.
		part -= frameIndex - 0.0001F;
		int quality = GsConfig.getNumber("Quality");

		// Frames are walked from last to first, which sets their draw order.
		for (int k = layers[layerIndex].frames.length - 1, key; k >= 0; --k) {
			if (layers[layerIndex].frames[k].quality > quality) continue;
			int length = layers[layerIndex].frames[k].type - 1;
			// length is type - 1. With type 11 and frameIndex 23, a looping layer uses 3 and a
			// non-looping one clamps to 10; a loop with length 0 or less also clamps.
			int frameId = (layers[layerIndex].loop && length > 0) ? (frameIndex % length) : Math.min(frameIndex, length);
		    /////
		    key = BaseEffect.findKeyIndex(layers[layerIndex].frames[k].keyFloats, frameId, 13);
		    if(key < 0) continue;
		    int startTime = (int)layers[layerIndex].frames[k].keyFloats[key];
		    /////
			int drawCommand = (int)layers[layerIndex].frames[k].keyFloats[key + 1];
			int frameType = (int)layers[layerIndex].frames[k].keyFloats[key + 2];
			int frameIdx = (int)layers[layerIndex].frames[k].keyFloats[key + 3];
			/////
			if (drawCommand < 0) continue;
			/////
			float x = layers[layerIndex].frames[k].keyFloats[key + 4];
			float y = layers[layerIndex].frames[k].keyFloats[key + 5];
			float scaleX = layers[layerIndex].frames[k].keyFloats[key + 6];
			float scaleY = layers[layerIndex].frames[k].keyFloats[key + 7];
			float rotate = layers[layerIndex].frames[k].keyFloats[key + 8];
			float alpha = layers[layerIndex].frames[k].keyFloats[key + 9];
			/////
			int timeOffset = (int)layers[layerIndex].frames[k].keyFloats[key + 10];
			// A negative matrixIndex means the key has no motion rates.
			int matrixIndex = (int)layers[layerIndex].frames[k].keyFloats[key + 11];
		    /////
		    int curveIndex = (int)layers[layerIndex].frames[k].keyFloats[key + 12];
		    /////
		    int keyTime = frameId - startTime;
		    // Frames elapsed since the key started, with the fraction: frameId 3, startTime 1 and
		    // part 0.34 give 2.34.
		    float nextFrame = keyTime + part;
		    /////
		    if (matrixIndex >= 0) {
		    	float[] motion = layers[layerIndex].frames[k].matrixValues;
		        // Halving t squared makes the second rate of each pair an acceleration: value + v
		        // * t + a * t * t / 2.
		        float sqrFrame = (nextFrame * nextFrame) * 0.5F;
		        float rate;
		        /////
		    	if (layers[layerIndex].frames[k].useMatrix && curveIndex >= 0) {
		    		float[] curveValues = layers[layerIndex].frames[k].curveValues;
		    		short[] indices = layers[layerIndex].frames[k].indices;
			    	// The first curve slot holds a start position in indices. A negative value
			    	// keeps nextBezier at 0, so evalBezier returns x and y unchanged.
			    	int lookupIndex = (int)curveValues[curveIndex];
			    	float nextBezier = 0;
			    	/////
			    	if (lookupIndex >= 0) {
			    		// Samples indices at the whole elapsed frame and moves toward the next
			    		// sample only when that sample is larger.
			    		lookupIndex += (int)nextFrame;
			    		nextBezier = indices[lookupIndex];
			    		if (part > 0 && (lookupIndex + 1) < indices.length && (indices[lookupIndex + 1] > indices[lookupIndex]))
			    			nextBezier += (indices[lookupIndex + 1] - indices[lookupIndex]) * part;
			    		// Scales the short sample to a 0 to 1 curve parameter: samples 16000 and
			    		// 20000 with part 0.5 give 18000, about 0.549.
			    		nextBezier *= 1.0F/32767;
			    	}
			    	// The six curve coefficients start right after the lookup slot.
			    	curveIndex += 1;
		    		///////////////////////////////////////////////////
		    		evalBezier(curveValues, curveIndex, x, y, tmpVector, nextBezier);
		    		x = tmpVector.x;
		    		y = tmpVector.y;
		    	}
		    	else {
					// Without a curve, x and y move by the velocity and acceleration rates at
					// motion offsets 0 to 3.
					if ((rate = motion[matrixIndex]) != 0) x += rate * nextFrame; //MATRIX_VX
					if ((rate = motion[matrixIndex + 1]) != 0) x += rate * sqrFrame; //MATRIX_V2X
					if ((rate = motion[matrixIndex + 2]) != 0) y += rate * nextFrame; //MATRIX_VY
					if ((rate = motion[matrixIndex + 3]) != 0) y += rate * sqrFrame; //MATRIX_V2Y
		    	}
				if ((rate = motion[matrixIndex + 8]) != 0) rotate += rate * nextFrame; //MATRIX_VANGLE
				if ((rate = motion[matrixIndex + 9]) != 0) rotate += rate * sqrFrame; //MATRIX_V2ANGLE
				if ((rate = motion[matrixIndex + 4]) != 0) scaleX += rate * nextFrame; //MATRIX_VZOOMX
				if ((rate = motion[matrixIndex + 5]) != 0) scaleX += rate * sqrFrame; //MATRIX_V2ZOOMX
				if ((rate = motion[matrixIndex + 6]) != 0) scaleY += rate * nextFrame; //MATRIX_VZOOMY
				if ((rate = motion[matrixIndex + 7]) != 0) scaleY += rate * sqrFrame; //MATRIX_V2ZOOMY
				if ((rate = motion[matrixIndex + 10]) != 0) alpha += rate * nextFrame; //MATRIX_VALPHA
				if ((rate = motion[matrixIndex + 11]) != 0) alpha += rate * sqrFrame; //MATRIX_V2ALPHA
			}
		    /////
			float[] argb = egl20.getColor();
			float globalAlpha = argb[3];
			// Nearly invisible keys are skipped before the matrix push, so the push and pop stay
			// balanced.
			if (alpha < 0.01F || globalAlpha < 0.01F) continue;
		    // The original alpha is written back after the draw, so sibling frames are not dimmed.
		    if (alpha < 1) { argb[3] = alpha * globalAlpha; egl20.setColor(argb); }
		    /////
			egl20.pushMatrix();

			// Translate, then rotate about z, then scale, so the scale acts in rotated space.
			if (x != 0 || y != 0) egl20.translate(x, y, 0);
			if (rotate != 0) egl20.rotate(rotate, 0, 0, 1);
			if (scaleX != 1 || scaleY != 1) egl20.scale(scaleX, scaleY, 1);
			/////
			int offsetModified = (int)(((layers[layerIndex].loop && length > 0 ? frameId : frameIndex) - startTime + timeOffset + part) * 100.0F);
			///////////////////////////////////////////////////
			switch(drawCommand) {
			// Nested keys receive the time since the key started plus timeOffset and part, back in
			// hundredths: (3 - 1 + 0 + 0.3401) * 100 gives 234. Command 0 treats frameIdx as a
			// layer of this same animation.
			case 0: drawParts(egl20, frameIdx, offsetModified, args); break;
			// Command 1 draws a named nested animation through animationNames.
			case 1: drawLayer(egl20, frameType, frameIdx, offsetModified, args); break;
			// Command 2 draws a texture slice and takes no offset.
			case 2: drawTexture(egl20, frameType, frameIdx, args); break;
			}
			///////////////////////////////////////////////////
			if (alpha < 1) { argb[3] = globalAlpha; egl20.setColor(argb); }

			egl20.popMatrix();
		}
		
		// Restored only by the call that enabled additive blending.
		if (addBlend) egl20.setAddBlend(false);
	}

	public final void evalBezier(float[] curveValues, int curveIndex, float x1, float y1, Vector2 output, float time) {
		float sqrFrame = time * time;
		float cfrFrame = sqrFrame * time;

		// Cubic in time, with coefficients ordered t, t squared, t cubed for x and then for y; at
		// time 0 the result is (x1, y1).
		output.x = curveValues[curveIndex + 2] * cfrFrame + curveValues[curveIndex + 1] * sqrFrame + curveValues[curveIndex] * time + x1;
		output.y = curveValues[curveIndex + 5] * cfrFrame + curveValues[curveIndex + 4] * sqrFrame + curveValues[curveIndex + 3] * time + y1;
	}
	
	/**
	 * A layerIndex of -1 covers every layer. Each covered layer's sounds are then passed to
	 * MusicTrack.preload.
	 */
	public void preload(AdaEGL20 egl20, int layerIndex, ObjVector args) {
		int quality = GsConfig.getNumber("Quality");
		
		for (int i = 0; i < layers.length; ++i) {
			// Skips every layer except the requested one, unless -1 was passed.
			if (layerIndex != i && layerIndex != -1) continue;
			for (int k = 0; k < layers[i].frames.length; ++k) {
				// Uses the same quality filter as drawParts, so only frames that can be drawn are
				// preloaded.
				if (layers[i].frames[k].quality > quality) continue;
				preloadCommands(egl20, layers[i].frames[k].keyFloats, args);
			}
			/////
			preloadLayerSounds(i);
		}
	}
}
