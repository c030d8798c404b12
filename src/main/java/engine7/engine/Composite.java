/*
 * Loads an animated composite resource from a binary stream into four name tables and a set of
 * tracks whose keyframes hold draw commands, keeps it in a shared MemoryCache, and plays it back.
 * The constructor reads the string tables and then the tracks; each Track reads its key arrays and
 * Keyframes, and both inner classes add their array sizes to the outer composite's memory estimate
 * as they parse. At draw time drawTrack picks each keyframe's active command by time, applies
 * motion, blend and transform, and dispatches to a nested track, a named sub-composite, a model,
 * an effect, a texture or a particle layer. preload walks the same commands to fetch resources
 * ahead of drawing, while applyPose and the sample methods drive cameras and key values from track
 * data.
 */
package engine7.engine;

import engine7.adapter.AdaEGL20;
import engine7.adapter.AdaResource;
import engine7.common.AppInfo;
import engine7.common.NumVector;
import engine7.common.ObjVector;
import engine7.engine.detail.Cacheable;
import engine7.engine.detail.MemoryCache;
import engine7.engine.detail.RenderState;
import engine7.engine.detail.ScriptEntry;
import engine7.extend.BaseEffect;
import engine7.extend.Camera;
import engine7.ext.Vector3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

/**
 * Instances come from obtain, which keys them by resource name in the shared cache; getSize,
 * release and isEvictable let that cache account for them and drop them.
 */
public class Composite implements Cacheable
{
	/**
	 * Assigned only after every table and track has parsed; it is also the scope key passed to
	 * ParticleSystem.pushScope while drawing.
	 */
	public String resourceName;
	public Track[] tracks;
	/**
	 * Frame count stamped by obtain on every lookup; isEvictable compares it with the current
	 * frame.
	 */
	public int     lastUsed;
	public String[] names;
	public String[] meshNames;
	public String[] effectNames;
	public String[] textureNames;
	/**
	 * Scratch result reused by every ScriptEntry.resolve call in the draw and preload methods, so
	 * each caller reads its fields right after resolving, before another resolve overwrites them.
	 */
	public ScriptEntry frameState = new ScriptEntry();
	/**
	 * Running footprint estimate: 64 plus twice the length per string, 256 per track, plus the
	 * array sizes added through addSize while tracks and keyframes parse.
	 */
	public int memorySize;

	public static MemoryCache  cache;
	
	/**
	 * Shared scratch vectors for curve evaluation; drawTrack copies tempPoint into locals before
	 * recursing, because the nested call reuses the same objects.
	 */
	public static Vector3      tempPoint    = new Vector3();
	public static Vector3      tempVector   = new Vector3();
	public static int[]        tmpIndices   = new int[4];
	public static int[]        tmpCounts    = new int[10];
	
	static
	{
		// Created and registered with MemoryManager once, when the class first loads, before any
		// obtain call can use it.
		cache = new MemoryCache(512*1024,1024*1024);
		MemoryManager.register(cache);
	}

	/**
	 * Called from the inner Track and Keyframe constructors through Composite.this, so sizes
	 * accumulate on the composite being built; returns the new total.
	 */
	public static int addSize(Composite comp,int add)
	{
		comp.memorySize=comp.memorySize+add;
		return comp.memorySize;
	}


	/**
	 * Parses in stream order: header, names, mesh, effect and texture tables, then tracks; any
	 * failure, including a negative count from readShort or a short stream, ends as an
	 * ErrorCodeException with code 1.
	 */
	public Composite(String resource)
	{
		// The stream is closed also when parsing fails.
		try (DataInputStream input = new DataInputStream(
				new BufferedInputStream(AdaResource.getResourceContent(resource))))
		{
			int pos = 0;
			// Requests free space of twice the stream's available byte count before any arrays are
			// allocated.
			MemoryManager.ensureFree(2 * input.available());

			// Header
			if (input.readInt() != 100)
			{
				// Any header value other than 100 aborts the load through the catch below.
				throw new RuntimeException();
			}

			// Read the name tables
			names = new String[input.readShort()];
			for (pos = 0; pos < names.length; pos++)
			{
				names[pos] = input.readUTF();
				// Example: a 10-character name adds 64 + 20 = 84 to the estimate.
				memorySize = memorySize + 64 + (2 * names[pos].length());
			}

			meshNames = new String[input.readShort()];
			for (pos = 0; pos < meshNames.length; pos++)
			{
				meshNames[pos] = input.readUTF();
				memorySize = memorySize + 64 + (2 * meshNames[pos].length());
			}

			effectNames = new String[input.readShort()];
			for (pos = 0; pos < effectNames.length; pos++)
			{
				effectNames[pos] = input.readUTF();
				memorySize = memorySize + 64 + (2 * effectNames[pos].length());
			}

			textureNames = new String[input.readShort()];
			for (pos = 0; pos < textureNames.length; pos++)
			{
				textureNames[pos] = input.readUTF();
				memorySize = memorySize + 64 + (2 * textureNames[pos].length());
			}

			// Read the tracks (and their keyframes)
			tracks = new Track[input.readShort()];
			// Each Track reads its keys and keyframes straight from the shared stream, so the
			// position after one track is the start of the next.
			for (pos = 0; pos < tracks.length; pos++)
			{
				tracks[pos] = new Track(input);
				// The fixed 256 is added after the Track constructor has already added its own
				// array sizes.
				memorySize = memorySize + 256;
			}

			// Done
			input.close();
			resourceName = resource;
			
			// manager memory
			MemoryManager.reserve(memorySize);

		}
		catch (Exception e)
		{
			// The original exception is printed and dropped; callers see only the error code and
			// the resource name.
			e.printStackTrace(System.out);
			throw new ErrorCodeException(1, "Don't load composite "
				+ resource);
		}
	}

	/**
	 * One layer of a track: a table of 17-float commands in points, with the motion terms, tangent
	 * curves and eased-time lookup that drawTrack reads for them.
	 */
	public final class Keyframe
	{
		public short []   lookup;     // Lookup table for eased time functions
		public float []   tangents;   // Spline and easing curve table
		public float []   points;     // Command list
		public float []   values;     // Curve coefficients
		/**
		 * When set and a command's next slot is non-negative, drawTrack moves along a tangent
		 * curve instead of using the velocity and acceleration terms.
		 */
		public boolean    hasFlag;
		/**
		 * drawTrack uses type - 1 as this keyframe's end time; a type of 1 or less disables
		 * wrapping and clamps the lookup time to that value.
		 */
		public int        type;
		public int        weight;     // Inclusion weight

		public Keyframe(DataInputStream stream)
		{
			try
			{
				int i;

				// Data buffers
				hasFlag         = stream.readBoolean();
				type            = stream.readShort();
				short pointCount = stream.readShort();
				// Each command holds entry time, mode, id, frame, position, scale, rotation,
				// blend, start, values offset and tangent offset; 17 floats are 68 bytes, hence
				// the size added below.
				points          = new float [pointCount * 17];
				addSize(Composite.this, 68 * pointCount);
				for (i = 0; i < points.length; i++)
				{
					points[i] = stream.readFloat();
				}
				
				short valueCount = stream.readShort();
				values = new float [valueCount];
				addSize(Composite.this, 4 * valueCount);
				for (i = 0; i < values.length; i++)
				{
					values[i] = stream.readFloat();
				}
				
				short tangentCount = stream.readShort();
				tangents = new float [tangentCount];
				addSize(Composite.this, tangentCount * 4);
				for (i = 0; i < tangents.length; i++)
				{
					tangents[i] = stream.readFloat();
				}
				
				short lookupCount = stream.readShort();
				lookup   = new short [lookupCount];
				addSize(Composite.this, lookupCount * 2);
				for (i = 0; i < lookup.length; i++)
				{
					lookup[i] = stream.readShort();
				}

				// Quality level
				weight = stream.readByte();
			}
			catch (Throwable e)
			{
				// Lets an IOException from the stream reach the Composite constructor's catch
				// unchanged.
				throw rethrow(e);
			}
		}

		// Rethrows any throwable without wrapping it
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
		{
			// The unchecked cast lets a checked exception leave without a throws clause; the
			// method never returns, and its return type only lets callers write throw rethrow(e).
			throw (T) thrown;
		}
	}

	/**
	 * One animation channel: key arrays for sampling, camera curves, keyframe layers and per-track
	 * render settings, read in the fixed order the format stores them.
	 */
	public final class Track
	{
		public Keyframe[]  keyframes;    // Track keyframe data
		public boolean     looping;      // Whether to loop the animation time

		public float       uScroll;      // Base scrolling velocities
		public float       vScroll;
		public float       offsetX;      // Camera fov and clip planes
		/**
		 * offsetY and offsetZ are passed to Camera.setRange by applyPose.
		 */
		public float       offsetY;
		public float       offsetZ;
		/**
		 * Zero means drawTrack pushes no matrix id.
		 */
		public int         matrixId;     // Matrix id pushed while rendering

		/**
		 * Passed to BaseEffect.appendFrameAt by sampleTrack.
		 */
		public short[]     positionKeys;
		public short[]     actionKeys;   // Event keyframes (odd entries are sound ids)
		/**
		 * Passed to BaseEffect.appendFrame by sampleScale.
		 */
		public short[]     scaleKeys;
		public float[]     curveData;    // Camera curve descriptors, 26 floats per key
		public short[]     curveKeys;    // Eased time lookup for the camera curves

		public boolean     blended;      // Whether to draw with additive blending
		public boolean     topRender;
		/**
		 * A value above 0 makes drawTrack call AppInfo.setOptions and makes drawAt push a matrix.
		 */
		public int         blendMode;
		/**
		 * Counted in units of gameTime / 100: sampleTrack wraps at 100 * loopLength, sampleScale
		 * at loopLength whole units.
		 */
		public int         loopLength;

		public Track(DataInputStream stream)
		{
			try
			{
				int i;
				short tmpLength;
				
				tmpLength = stream.readShort();
				// Sizes are added before allocation, at 2 bytes per short and 4 per float.
				addSize(Composite.this, 2 * tmpLength);
				positionKeys = new short[tmpLength];
				for (i = 0; i < positionKeys.length; i++)
				{
					positionKeys[i] = stream.readShort();
				}
				
				tmpLength = stream.readShort();
				addSize(Composite.this, 2 * tmpLength);
				actionKeys = new short[tmpLength];
				for (i = 0; i < actionKeys.length; i++)
				{
					actionKeys[i] = stream.readShort();
				}
				
				tmpLength = stream.readShort();
				addSize(Composite.this, 2 * tmpLength);
				scaleKeys = new short[tmpLength];
				for (i = 0; i < scaleKeys.length; i++)
				{
					scaleKeys[i] = stream.readShort();
				}
				
				tmpLength = stream.readShort();
				addSize(Composite.this, 4 * tmpLength);
				curveData = new float[tmpLength];
				for (i = 0; i < curveData.length; i++)
				{
					curveData[i] = stream.readFloat();
				}
				
				tmpLength = stream.readShort();
				addSize(Composite.this, 2 * tmpLength);
				curveKeys = new short[tmpLength];
				for (i = 0; i < curveKeys.length; i++)
				{
					curveKeys[i] = stream.readShort();
				}

				// Keyframe data
				tmpLength = stream.readShort();
				// Keyframes are not counted here; each Keyframe constructor adds its own array
				// sizes.
				keyframes = new Keyframe[tmpLength];
				for (i = 0; i < keyframes.length; i++)
				{
					keyframes[i] = new Keyframe(stream);
				}

				// Misc
				loopLength = stream.readShort();
				looping = stream.readBoolean();
				blended = stream.readBoolean();
				blendMode = stream.readShort();
				topRender = stream.readBoolean();
				uScroll = stream.readFloat();
				vScroll = stream.readFloat();
				offsetX = stream.readFloat();
				offsetY = stream.readFloat();
				offsetZ = stream.readFloat();
				matrixId = stream.readShort();
			}
			catch (Throwable e)
			{
				throw rethrow(e);
			}
		}

		// Rethrows any throwable without wrapping it
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}

	/**
	 * Empties the shared cache for every composite; later obtain calls load from resources again.
	 */
	public static void clearCache()
	{
		cache.clear();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Treats the argument as a resource-name String and matches when its hash code equals that
		// of resourceName.
		String other = (String) obj;
		return resourceName.hashCode()==other.hashCode();
	}

	/**
	 * Returns the cached composite or loads and caches a new one; either way lastUsed is stamped
	 * with the current frame so isEvictable keeps it this frame. A failed load throws before put,
	 * so nothing is cached.
	 */
	public static Composite obtain(String resource)
	{
		Composite comp = (Composite)cache.get(resource);
		if (comp==null)
		{
			comp=new Composite(resource);
			comp.lastUsed = GsManager.getFrameCount();
			cache.put(comp);
		}
		else
		{
			comp.lastUsed = GsManager.getFrameCount();
		}
		return comp;
	}

	public  int     getTrackCount()
	{
		return tracks.length;
	}

	public  int     getLoopLength(int id)
	{
		return tracks[id].loopLength;
	}

	public  boolean isLooping(int id)
	{
		return tracks[id].looping;
	}

	//	*****************************************************
	//	Interpolation functions
	//	*****************************************************

	public  void sampleTrack(NumVector target, int id, int gameTime, boolean wrap)
	{
		// Does nothing when the track has no position keys, leaving target unchanged.
		Track track = tracks[id];
		if( track.positionKeys.length<1)return;
		// Looping tracks wrap at 100 * loopLength; example: loopLength 4 and gameTime 950 give
		// 150. A looping track needs a non-zero loopLength, since the modulo would otherwise
		// throw.
		int time = track.looping
			? (gameTime % (100 * track.loopLength))
			: gameTime;

		BaseEffect.appendFrameAt(target, track.positionKeys, time, wrap);
	}

	//-------------------------------------------------------------------------------------------------------------------------------------

	public  void sampleScale(NumVector target, int id, int gameTime)
	{
		Track track = tracks[id];
		if( track.scaleKeys.length<1)return;
		
		// Time is cut to whole units and wrapped by loopLength whether or not the track loops;
		// example: gameTime 730 and loopLength 5 give 7 % 5 = 2. loopLength must be non-zero here.
		BaseEffect.appendFrame(target, track.scaleKeys, (int) (0.01f * gameTime) % track.loopLength, 7);
	}

	//-------------------------------------------------------------------------------------------------------------------------------------

	public final void evaluateCurve(float[] data,int i, float x0,float y0,float z0,Vector3 out,float alpha)
	{
		// Evaluates a cubic per axis from 9 coefficients at data[i..i+8], grouped per axis as
		// linear, square and cubic terms, plus the base point; example: alpha 0.5 with terms 2, 4,
		// 8 gives 1 + 1 + 1 = 3 plus x0.
		float alphaSq = alpha * alpha;
		float alphaCb = alphaSq * alpha;

		out.x = (alphaCb * data[i + 2]) 
			+ (alphaSq * data[i + 1]) 
			+ (alpha * data[i])
			+ x0;
		
		out.y = (alphaCb * data[i + 5]) 
			+ (alphaSq * data[i + 4]) 
			+ (alpha * data[i + 3])
			+ y0;
			
		out.z = (alphaCb * data[i + 8]) 
			+ (alphaSq * data[i + 7]) 
			+ (alpha * data[i + 6])
			+ z0;
	}

	public final void evaluateCurveVector(float[] data, int i, Vector3 out,float alpha)
	{
		// Same cubic as evaluateCurve but reads 12 floats: the base point at data[i..i+2], then
		// each axis's linear, square and cubic terms at i+3..i+11.
		float alphaSq = alpha * alpha;
		float alphaCb = alphaSq * alpha;

		out.x = (alphaCb * data[i + 5]) 
			+ (alphaSq * data[i + 4]) 
			+ (alpha * data[i + 3]) 
			+ data[i];
			
		out.y = (alphaCb * data[i + 8]) 
			+ (alphaSq * data[i + 7]) 
			+ (alpha * data[i + 6]) 
			+ data[i + 1];
			
		out.z = (alphaCb * data[i + 11]) 
			+ (alphaSq * data[i + 10]) 
			+ (alpha * data[i + 9]) 
			+ data[i + 2];
	}

	public  void applyPose(Camera p_camera,int id, int  p_gameTime)
	{
		int i;
		int l;

		// Each 26-float curve key holds its start time, an offset into curveKeys, a 12-float
		// position curve and a 12-float target curve.
		Track track = this.tracks[id];
		float[] keyframes = track.curveData;
		// Without curve data the camera is left untouched.
		if(keyframes==null||keyframes.length<1)return;
		
		// Example: p_gameTime 350 gives time 3.5, second 3 and partial 0.5.
		float time = 0.01f * p_gameTime;
		int second = (int) time;
		float mod0 = second;
		float partial = time - mod0;

		// A simple linear search for the frame, variable times make this
		// harder than a binary search
		for (i = 0; (i < keyframes.length) && !(keyframes[i] >= mod0); i += 15 + 11)
		{
		}

		// The scan stops at the first key starting at or after the current second; if none does,
		// or stepping back goes below zero, the last key is used. Example: keys starting at 0, 2
		// and 5 with second 3 stop at 5 and step back to 2.
		if (i >= keyframes.length)
		{
			i = -1;
		}
		else if (keyframes[i] > mod0)
		{
			i = i - 15 - 11;
		}

		if (i < 0)
		{
			i = keyframes.length - 15 - 11;
		}

		// Sample the eased time of both curves
		int step = second - (int) keyframes[i];
		short[] curveKeys = track.curveKeys;
		// Whole seconds past the key's start pick a pair of curveKeys entries, two per second, one
		// per curve; step 1 moves l two entries on. A negative offset leaves both eased values 0,
		// so each curve yields its base point.
		l = (int) keyframes[i + 1];
		mod0 = 0.0f;
		float mod1;

		if (l >= 0)
		{
			l += step * 2;

			mod0 = curveKeys[l];
			mod1 = curveKeys[l + 1];

			// Between whole seconds both values move toward the next pair by partial, but only
			// when the next position entry exists and is larger.
			if (partial > 0)
			{
				if ((l + 2 < curveKeys.length) && (curveKeys[l + 2] > mod0))
				{
					mod0 += (curveKeys[l + 2] - mod0) * partial;
					mod1 += (curveKeys[l + 3] - mod1) * partial;
				}
			}

			// The raw short values are scaled by the fixed constant before use as curve
			// parameters.
			mod0 = mod0 * 3.051851e-05f;
			mod1 = 3.051851e-05f * mod1;
		}
		else
		{
			mod1 = 0.0f;
		}

		// The position curve starts two floats into the key; i + 14 after the increment is the
		// target curve, the last 12 of the 26 floats.
		evaluateCurveVector(keyframes, i + 2, tempPoint, mod0);
		i += 14;
		evaluateCurveVector(keyframes, i, tempVector, mod1);
		p_camera.setLookAt(tempPoint.x,tempPoint.y,tempPoint.z,tempVector.x,tempVector.y,tempVector.z);
		p_camera.setFov(track.offsetX);
		p_camera.setRange(track.offsetY, track.offsetZ);
	}

	//	Method	:	void applyTrack(int id, int p_gameTime)
	//	Purpose	:	Plays the events held in the action keys of track [id] at game time
	//				[p_gameTime].

	public  void applyTrack(int id, int p_gameTime)
	{
		// An empty action key array returns early; the game time is passed unwrapped even for
		// looping tracks.
		Track track = this.tracks[id];
		if( track.actionKeys.length<1)return;

		BaseEffect.playEvent(track.actionKeys, p_gameTime);
	}

	//	*****************************************************
	//	Render functions
	//	*****************************************************

	public final void drawAttached(AdaEGL20 gl,int id, int p_gameTime, int p_clock,ObjVector p_rsc)
	{
		// Resolves the effect name at the game time into frameState; the tag script runs before
		// and the label script after the animation drawn at the resolved index, each only when
		// present.
		ScriptEntry.resolve(this.effectNames[id], p_gameTime, p_rsc, this.frameState);
		
		if(this.frameState.tag!=null)
		{
			RenderController.runScript(gl, this.frameState.tag, this.frameState.script);
		}

		if(this.frameState.name!=null)
		{
			Animation generator = Animation.get(this.frameState.name);
			generator.drawAt(gl,this.frameState.index, p_clock, 0.0f, 0.0f, p_rsc);
		}
		if(this.frameState.label!=null)
		{
			RenderController.runScript(gl, this.frameState.label, this.frameState.script);
		}
	}

	//-------------------------------------------------------------------------------------------------------------------------------------

	public final void drawTexture(AdaEGL20 gl,int id, int p_gameTime,ObjVector p_rsc)
	{
		// Same resolve and bracketing scripts as drawAttached, but draws a texture slice and takes
		// no clock.
		ScriptEntry.resolve(this.textureNames[id], p_gameTime, p_rsc, this.frameState);
		
		if(this.frameState.tag!=null)
		{
			RenderController.runScript(gl, this.frameState.tag, this.frameState.script);
		}

		if(this.frameState.name!=null)
		{
			TextureFont generator = TextureFont.loadCached(this.frameState.name);
			generator.drawSlice(gl,this.frameState.index, 0.0f, 0.0f);
		}
		if(this.frameState.label!=null)
		{
			RenderController.runScript(gl, this.frameState.label, this.frameState.script);
		}
	}

	//-------------------------------------------------------------------------------------------------------------------------------------

	public final void drawModel(AdaEGL20 gl,int id, int p_gameTime, int p_clock,ObjVector p_rsc)
	{
		// A module with a layout name draws the resolved frame at p_clock; otherwise it draws with
		// strings from p_rsc.
		ScriptEntry.resolve(this.meshNames[id], p_gameTime, p_rsc, this.frameState);
		if(this.frameState.tag!=null)
		{
			RenderController.runScript(gl, this.frameState.tag, this.frameState.script);
		}

		if(this.frameState.name!=null)
		{
			ResourceModule generator = ResourceModule.load(this.frameState.name);
			
			if(generator.getLayoutName()!=null)
			{
				generator.drawAt(gl,this.frameState.index, p_clock, p_rsc);
			}
			else
			{
				generator.drawWithStrings(gl,p_rsc);
			}
		}
		if(this.frameState.label!=null)
		{
			RenderController.runScript(gl, this.frameState.label, this.frameState.script);
		}
	}

	//	Method	:	void drawNamed(AdaEGL20 gl,int id, int p_gameTime, int p_clock,ObjVector p_rsc)
	//	Purpose	:	Forwards the drawing request to a named composite - taken from another
	//				composite resource and allows a sub hierarchy to be embedded

	public final void drawNamed(AdaEGL20 gl,int id, int p_gameTime, int p_clock,ObjVector p_rsc)
	{
		// The id is 1-based here: id 1 reads names[0].
		ScriptEntry.resolve(this.names[id - 1], p_gameTime, p_rsc, this.frameState);
		
		if(this.frameState.tag!=null)
		{
			RenderController.runScript(gl, this.frameState.tag, this.frameState.script);
		}

		if(this.frameState.name!=null)
		{
			// The resolved index selects which track of the sub-composite is drawn; obtain loads
			// it or fetches it from the cache.
			Composite sub = Composite.obtain(this.frameState.name);
			sub.drawTrack(gl,this.frameState.index, p_clock, p_rsc);
		}
		if(this.frameState.label!=null)
		{
			RenderController.runScript(gl, this.frameState.label, this.frameState.script);
		}
	}
	
	public final void drawBlended(AdaEGL20 gl,int id, int p_gameTime, int p_clock, int p_next, float blend,ObjVector p_rsc)
	{
		// Resolve the model at both times and draw a blend between them
		ScriptEntry.resolve(meshNames[id], p_gameTime, p_rsc, this.frameState);
		
		if(this.frameState.tag!=null)
		{
			RenderController.runScript(gl, this.frameState.tag, this.frameState.script);
		}

		// Name and index are copied out because the second resolve overwrites frameState; the
		// label script afterwards comes from that second resolve.
		String name = this.frameState.name;
		if(name!=null)
		{
			int     fromIndex = this.frameState.index;
			
			// Resolve the frame to blend to
			ScriptEntry.resolve(meshNames[id],p_next,p_rsc,this.frameState);
			ResourceModule generator = ResourceModule.load(name);
			
			// The module is given 1 - blend; example: blend 0.25 gives 0.75.
			generator.drawBlended(gl,fromIndex,p_clock,this.frameState.index,0,1-blend,p_rsc);
		}
		if(this.frameState.label!=null)
		{
			RenderController.runScript(gl, this.frameState.label, this.frameState.script);
		}
	}

	//	Method	:	void drawLayerStep(AdaEGL20 gl,int id,int p_clock)
	//	Purpose	:	Renders particle system [id] at clock [p_clock]

	public final void drawLayerStep(AdaEGL20 gl,int id,int p_clock)
	{
		// The id is pushed before create and popped right after, so it applies only while the
		// system is created.
		ParticleSystem.pushValue(id);
		ParticleSystem system = ParticleSystem.create();
		ParticleSystem.popValue();
		system.render(gl, p_clock, 0.0f, 0.0f, 0.0f);
	}

	public  void    drawAt(AdaEGL20 gl,int id, int p_clock,float x,float y,float z,ObjVector p_rsc)
	{
		// A matrix is pushed when there is an offset or a blend mode above 0, and popped after the
		// track draws, so the translation stays inside this call.
		boolean transform = ((x!=0) 
			|| (y!=0) 
			|| (z!=0) 
			|| (this.tracks[id].blendMode > 0));
		
		if(transform)
		{
			gl.pushMatrix();
			gl.translate(x,y,z);
		}
		
		this.drawTrack(gl,id, p_clock, p_rsc);
		if(transform)
		{
			gl.popMatrix();
		}
	}

	//	Method	:	void    drawTrack(AdaEGL20 gl,int id, int p_clock, ObjVector p_rsc)
	//	Purpose	:	The core render method. Plays back track through clock and then draws
	//				geometry or layers depending on choice of keyframes present.

	public  void    drawTrack(AdaEGL20 gl,int id, int p_clock, ObjVector p_rsc)
	{
		int frame = 0;

		// Additive blending is switched on only if it was off and the track wants it; colorized
		// records that so only this call switches it back off.
		boolean colorized = !gl.isAddBlend() && this.tracks[id].blended;
		if(colorized)gl.setAddBlend(true);

		// Check whether we use a non-standard blend mode
		if (tracks[id].blendMode > 0)
		{
			AppInfo.setOptions(gl,tracks[id].blendMode == 1, true);
		}

		// Push the track's matrix id while drawing, if it has one
		boolean restack = (tracks[id].matrixId != 0);

		// restack, restate and colorized record what this call changed, so the end of the method
		// undoes exactly those changes.
		if (restack)
		{
			RenderController.pushMatrixId(tracks[id].matrixId);
		}
		
		boolean restate = tracks[id].topRender;
		if(restate)gl.setTopRender(true);

		// Query UV scrolling velocities and set them up if needed
		float clock = p_clock * 0.01f;
		// The clock is in hundredths; example: p_clock 250 gives clock 2.5 and partial 0.5.
		float uStep = this.tracks[id].uScroll;
		float vStep = this.tracks[id].vScroll;
		
		if ((uStep != 0) || (vStep != 0))
		{
			// Only the fractional part of the offset is kept; example: uScroll 0.3 at clock 2.5
			// gives 0.75.
			uStep = uStep * clock % 1.0f;
			vStep = vStep * clock % 1.0f;

			RenderState.setArg1Vec2(gl,uStep, vStep);
		}

		// Locate the active keyframe and then render each entry of the corresponding
		// frame's command list in turn
		float partial = clock - (int) clock;
		
		// Keyframes whose weight exceeds this Quality setting are skipped.
		int wantedWeight = GsConfig.getNumber("Quality");
		Keyframe[] frames = this.tracks[id].keyframes;
		for (int i = 0; i < frames.length; i++)
		{
		if ((frames[i].weight <= wantedWeight))
			{
				// Rewrite time for looping tracks
				int time = (int) clock;
				int endTime = frames[i].type - 1;
				
				// Example: clock 2.5 and type 5 give endTime 4; a looping track uses 2 % 4 = 2,
				// while a non-looping one at time 6 would clamp to 4.
				if (this.tracks[id].looping && (endTime > 0))
				{
					time = time % endTime;
				}
				else
				{
					time = Math.min(time, endTime);
				}

				// Identify the keyframe to render, continue if it doesn't exist
				int index = BaseEffect.findKeyIndex(frames[i].points, time, 17);
				if (index < 0) continue;

				// Pick relevant information from all the keyframes around and about
				int entry = (int) (frames[i].points[index]);
				int commandMode = (int) (frames[i].points[index + 1]);
				int id0 = (int) (frames[i].points[index + 2]);
				int frame0 = (int) (frames[i].points[index + 3]);
				
				// A negative command mode marks an entry that draws nothing.
				if (commandMode < 0) continue;

				float x = frames[i].points[index + 4];
				float y = frames[i].points[index + 5];
				float z = frames[i].points[index + 6];
				float sx = frames[i].points[index + 7];
				float sy = frames[i].points[index + 8];
				float sz = frames[i].points[index + 9];
				float rx = frames[i].points[index + 10];
				float ry = frames[i].points[index + 11];
				float rz = frames[i].points[index + 12];
				float blend = frames[i].points[index + 13];
				int start = (int) (frames[i].points[index + 14]);
				// frame is an offset into values for motion terms and next an index into tangents;
				// a negative frame keeps the stored pose unchanged.
				frame = (int) (frames[i].points[index + 15]);
				int next  = (int) (frames[i].points[index + 16]);
				int grade = 0;
				float nextBlend = 0.0f;

				// Identify the position corresponding to the current time
				float origin = time - entry + partial;

				// Compute the delta update matrix for the keyframe
				if (frame >= 0)
				{
					// origin is the time since the command began; with halfSquare each channel
					// moves by v * t + a * t * t / 2, so origin 2, velocity 1 and acceleration 3
					// add 2 + 6 = 8. values needs 20 floats from frame, 23 for mode 2.
					float[] motion = frames[i].values;
					float halfSquare = origin * origin * 0.5f;

					// Move on the translation vector
					if ((frames[i].hasFlag) && (next >= 0))
					{
						// tangents[next] holds an offset into lookup and the curve terms start at
						// next + 1; whole seconds of origin step through lookup, and partial
						// blends toward the next entry only when it is larger.
						int offset = (int) (frames[i].tangents[next]);
						short[] stash = frames[i].lookup;
						float eased;

						if (offset >= 0)
						{
							offset += (int) origin;
							eased = stash[offset];

							if (partial > 0)
							{
								if (offset + 1 < stash.length)
								{
									if (stash[offset + 1] > eased)
									{
										float nextEased = stash[offset + 1];
										eased += partial * (nextEased - eased);
									}
								}
							}

							eased = eased * 3.051851e-05f;
						}
						else
						{
							eased = 0.0f;
						}

						next = next + 1;
						evaluateCurve(frames[i].tangents, next, x, y, z, tempPoint, eased);
						// Copied out at once because tempPoint is shared and the nested draw below
						// can overwrite it.
						x = tempPoint.x;
						y = tempPoint.y;
						z = tempPoint.z;
					}
					else
					{
						// Move on the translation vector
						if (motion[frame] != 0f)
							x += motion[frame] * origin;
						
						if (motion[frame + 1] != 0f)
							x += motion[frame + 1] * halfSquare;
						
						if (motion[frame + 2] != 0f)
							y += motion[frame + 2] * origin;
						
						if (motion[frame + 3] != 0f)
							y += motion[frame + 3] * halfSquare;
						
						if (motion[frame + 4] != 0f)
							z += motion[frame + 4] * origin;
						
						if (motion[frame + 5] != 0f)
							z += motion[frame + 5] * halfSquare;
					}

					// Accelerate the angular step (uniform accelleration)
					if (motion[frame + 12] != 0f)
						rx += motion[frame + 12] * origin;
					
					if (motion[frame + 13] != 0f)
						rx += motion[frame + 13] * halfSquare;
					
					if (motion[frame + 14] != 0f)
						ry += motion[frame + 14] * origin;
					
					if (motion[frame + 15] != 0f)
						ry += motion[frame + 15] * halfSquare;
					
					if (motion[frame + 16] != 0f)
						rz += motion[frame + 16] * origin;
					
					if (motion[frame + 17] != 0f)
						rz += motion[frame + 17] * halfSquare;

					// Increase the scale (quadratic, optional)
					if (motion[frame + 6] != 0f)
						sx += motion[frame + 6] * origin;
					
					if (motion[frame + 7] != 0f)
						sx += motion[frame + 7] * halfSquare;
					
					if (motion[frame + 8] != 0f)
						sy += motion[frame + 8] * origin;
					
					if (motion[frame + 9] != 0f)
						sy += motion[frame + 9] * halfSquare;
					
					if (motion[frame + 10] != 0f)
						sz += motion[frame + 10] * origin;
					
					if (motion[frame + 11] != 0f)
						sz += motion[frame + 11] * halfSquare;

					// Update the fade out alpha
					if (motion[frame + 18] != 0f)
						blend += motion[frame + 18] * origin;
					
					if (motion[frame + 19] != 0f)
						blend += motion[frame + 19] * halfSquare;

					// Only mode 2 reads the blend-to grade and its weight, which select
					// drawBlended below.
					if (commandMode == 2)
					{
						grade = (int) motion[frame + 22];
						if (motion[frame + 20] != 0f)
							nextBlend = nextBlend + motion[frame + 20] * origin;
						
						if (motion[frame + 21] != 0f)
							nextBlend = nextBlend + motion[frame + 21] * halfSquare;
					}
				}

				// Apply the keyframe's alpha and transform, then draw it
				float[] color = gl.getColor();
				// Checked before pushMatrix, so skipping here leaves no matrix or color to
				// restore.
				float alpha = color[3];

				if ((blend < 0.01f) || (alpha < 0.01f))
				{
					continue;
				}

				// The color alpha is scaled by the command's blend and restored after the draw;
				// example: blend 0.5 with alpha 0.8 draws at 0.4.
				if (blend != 1.0f)
				{
					color[3] = blend * alpha;
					gl.setColor(color);
				}

				gl.pushMatrix();
				// Transforms apply in the order translate, rotate about X, Y, Z, then scale.
				if ((x != 0.0f) || (y != 0.0f) || (z != 0.0f))
				{
					gl.translate(x, y, z);
				}

				if (rx != 0f)
					gl.rotate(rx, 1.0f, 0.0f, 0.0f);
				
				if (ry != 0f)
					gl.rotate(ry, 0.0f, 1.0f, 0.0f);
				
				if (rz != 0f)
					gl.rotate(rz, 0.0f, 0.0f, 1.0f);

				if ((sx != 1.0f) || (sy != 1.0f) || (sz != 1.0f))
				{
					gl.scale(sx, sy, sz);
				}

				// Compute the child's clock and render
				if (!this.tracks[id].looping || (endTime <= 0))
					time = (int) clock;

				// Non-looping or unbounded keyframes restart from the unclamped clock, then the
				// child time returns to hundredths; example: time 2, entry 1, start 0 and partial
				// 0.5 give 150.
				time = (int) ((time - entry + start + partial) * 100.0f);

				// Resource, track and keyframe index form a scope pushed around the dispatch and
				// popped after it.
				ParticleSystem.pushScope(this.resourceName, id, i);

				switch (commandMode)
				{
				// Mode 0 recurses into track frame0 of this composite; the other modes use id0 to
				// index a name table and pass frame0 as their game time.
				case 0 :
					drawTrack(gl, frame0, time, p_rsc);
					break;

				case 1 :
					drawNamed(gl,id0, frame0, time, p_rsc);
					break;

				case 2 :
					if (nextBlend > 0)
						drawBlended(gl,id0, frame0, time, grade, nextBlend, p_rsc);
					else
						drawModel(gl,id0, frame0, time, p_rsc);
					break;

				case 3 :
					drawAttached(gl,id0, frame0, time, p_rsc);
					break;

				case 4 :
					drawTexture(gl,id0, frame0, p_rsc);
					break;

				case 5 :
					// Mode 5 uses id0 as the particle system id and the child time as its clock.
					drawLayerStep(gl,id0, time);
					break;
				}

				ParticleSystem.popScope();

				if (blend != 1.0f)
				{
					color[3] = alpha;
					gl.setColor(color);
				}
				gl.popMatrix();
			}
		}

		// Restore the render state
		if(restate)gl.setTopRender(false);
		
		// Undoes only what this call set up, in reverse of the order at the top.
		if (restack)
		{
			// Pop the matrix id
			RenderController.decrementMatrixDepth();
		}

		// Remove any UV scrolling
		if ((uStep != 0) || (vStep != 0))
		{
			RenderState.setArg1Vec2(gl,0,0);
		}

		if(colorized)gl.setAddBlend(false);
	}

	//	Method	:	void    preload(AdaEGL20 gl,int id, ObjVector p_rsc)
	//	Purpose	:	Used to forward a [preload] request onto this composite so that you can
	//				iterate over it's heirarchy and prefetch all required data
	//	Notes	:	An id of -1 covers every track

	public  void    preload(AdaEGL20 gl,int id, ObjVector p_rsc)
	{
		// Preloading of composite
		int wantedWeight = GsConfig.getNumber("Quality");

		// Walks the same command records drawTrack uses, with the same Quality filter, fetching
		// each target's resources; an id of -1 covers every track.
		for (int index = 0; index < tracks.length; index++)
		{
			if ((id == index) || (id == -1))
			for (int frame = 0;frame < tracks[index].keyframes.length; frame++)
			{
				if (tracks[index].keyframes[frame].weight <= wantedWeight)
					preloadCommands(gl,tracks[index].keyframes[frame].points, p_rsc);
			}
		}

		// Sounds are preloaded for every track when id is -1, otherwise only for the requested
		// track.
		if (id == -1)
		{
			for (int index = 0; index < tracks.length; index++)
			{
				preloadTrackSounds(index);
			}
		}
		else
		{
			preloadTrackSounds(id);
		}
	}

	//	Method	:	void    preloadTrackSounds(int id)
	//	Purpose	:	Passes each sound referenced by the action keys of track [id] to
	//				MusicTrack.preload

	public final void    preloadTrackSounds(int id)
	{
		short[] actionKeys = tracks[id].actionKeys;
		for (int i = 1; i < actionKeys.length; i += 2)
		{
			MusicTrack.preload(MusicTrack.wavName(actionKeys[i]),false);
		}
	}

	//-------------------------------------------------------------------------------------------------------------------------------------

	public final void    preloadCommands(AdaEGL20 gl,float[] commands, ObjVector p_rsc)
	{
		// Process all callbacks and extract the intended resource identities
		for (int index = 0; index < commands.length; index += 17)
		{
			// Records are 17 floats as in drawTrack; only mode, id and frame matter here, and
			// table lookups match drawTrack's, including the 1-based names index and mode 0
			// recursing into track frame0.
			int commandMode = (int) (commands[index + 1]);
			int id0 = (int) (commands[index + 2]);
			int frame0 = (int) (commands[index + 3]);

			if (commandMode < 0) continue;

			// Fetch the resources each command needs
			switch (commandMode)
			{
			case 0 :
				preload(gl, frame0, p_rsc);
				break;

			case 1 :
				ScriptEntry.resolve(this.names[id0 - 1], frame0, p_rsc, this.frameState);
				if(this.frameState.name!=null)
				{
					Composite sub = Composite.obtain(this.frameState.name);
					sub.preload(gl,this.frameState.index, p_rsc);
				}
				break;

			case 2 :
				ScriptEntry.resolve(this.meshNames[id0], frame0, p_rsc, this.frameState);
				if(this.frameState.name!=null)
				{
					ResourceModule generator = ResourceModule.load(this.frameState.name);
					generator.preload(gl);
				}
				break;

			case 3 :
				ScriptEntry.resolve(this.effectNames[id0], frame0, p_rsc, this.frameState);
				if(this.frameState.name!=null)
				{
					Animation generator = Animation.get(this.frameState.name);
					generator.preload(gl,this.frameState.index, p_rsc);
				}
				break;

			case 4 :
				ScriptEntry.resolve(this.textureNames[id0], frame0, p_rsc, this.frameState);
				if(this.frameState.name!=null)
				{
					TextureFont generator = TextureFont.loadCached(this.frameState.name);
					generator.ensureLoaded(gl);
				}
				break;

			// Mode 5 has nothing to fetch ahead.
			case 5 :
				break;
			}
		}
	}

	//-------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public int getSize() 
	{
		// The estimate built during parsing, read by the cache for accounting; zero after release.
		return memorySize;
	}

	@Override
	public void release() 
	{
		// Nulls the tracks and two name tables, so drawing, sampling or preloading this instance
		// afterwards fails; the estimate goes to MemoryManager.addUsage and is then zeroed.
		this.textureNames = null;
		this.effectNames = null;
		this.tracks = null;

		MemoryManager.addUsage(memorySize);
		memorySize = 0;
	}
		
	@Override
	public boolean isEvictable() 
	{
		// Evictable once the frame counter has moved past the frame of the last obtain.
		return (lastUsed < GsManager.getFrameCount());
	}
}
