/*
 * Wraps Android GLES20 calls with a cache of uniform locations for each program and with deferred
 * state, so uniforms, blend mode and depth test are sent only when marked pending. createProgram
 * compiles and links a shader pair and stores a Location for it. setProgram binds a program, lets
 * its Location fill the current handle fields, assigns texture units and marks every uniform
 * pending. Transform calls edit the view-model matrix and clear viewModelApplied, and push and pop
 * use a static 64-entry stack that all instances share. glDrawArrays flushes pending state through
 * checkStateApply, and stencil masking runs defineMask, then startMask, then stopMask.
 */
package engine7.adapter;

import android.opengl.GLES20;

import engine7.ext.Matrix;
import engine7.ext.Program;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Wraps GLES20 and defers uniform uploads until a draw. The *Applied flags are false while the
 * value is pending upload, and checkStateApply sets them true once sent.
 */
public class AdaEGL20 
{
	/**
	 * Names "uni_Texture0" and "uni_Texture1"; index i here matches textureSlots[i] and
	 * Location.uni_Texture[i].
	 */
	public static final String[] UNI_Texture;
	/**
	 * Six names, uni_Arg0 to uni_Arg5; this length sizes argValues, argApplied, argSlots and
	 * Location.uni_Arg.
	 */
	public static final String[] UNI_Arg;
	/**
	 * Keyed by GL program id; filled by createProgram, read by setProgram and emptied for a
	 * program by deleteProgram.
	 */
	public HashMap<IntObj,Location> programLocations = new HashMap<IntObj,Location>();
	/**
	 * Reused lookup key whose value is overwritten on each use, so it must never be stored in the
	 * map; createProgram stores a new IntObj instead.
	 */
	public IntObj reusableKey = new IntObj(0);
	/**
	 * Returned by getColor and overwritten on each call, so an earlier result changes along with
	 * later calls.
	 */
	public float[] colorBuffer = new float[4]; 
	public int currentProgram = -1;
	/**
	 * Last texture passed to bindTexture, whatever its target or active unit.
	 */
	public int currentTexture = 0;
	/**
	 * This handle and the five below are uniform locations in the bound program, written by
	 * Location.restore; a negative value makes the matching upload skip.
	 */
	public int projectionViewModelUniform;
	public int projectionViewUniform;
	public int viewModelUniform;
	public int projectionUniform;
	public int modelUniform;
	public int colorUniform;
	/**
	 * One vec4 for each arg slot, copied in by setArg and sent by checkStateApply.
	 */
	public float[][] argValues;
	public boolean[] argApplied;
	public Matrix projectionMatrix = new Matrix();
	public Matrix viewMatrix = new Matrix();
	/**
	 * Starts from the view matrix through loadIdentity and gathers translate, rotate and scale
	 * calls.
	 */
	public Matrix viewModelMatrix = new Matrix();
	/**
	 * Scratch array shared by every matrix upload and refilled before each glUniformMatrix4fv.
	 */
	public float[] matrixBuffer = new float[16];
	public float[] colorValue = new float[4];
	public boolean projectionApplied;
	public boolean viewModelApplied;
	public boolean colorApplied;
	public int[] textureSlots;
	public int[] argSlots;
	/**
	 * True disables the depth test at the next flush and false enables it.
	 */
	public boolean topRender = true;
	/**
	 * True selects additive blending (SRC_ALPHA, ONE); false selects ordinary alpha blending
	 * (SRC_ALPHA, ONE_MINUS_SRC_ALPHA).
	 */
	public boolean addBlend = true;
	/**
	 * This flag and blendApplied start false, so the first flush always sets the depth test and
	 * the blend function.
	 */
	public boolean depthApplied;
	public boolean blendApplied;
	/**
	 * Static, so nesting depth is shared by every instance; the 64 matrices are allocated once and
	 * overwritten in place.
	 */
	public static Matrix[] matrixStack;
	public static int matrixStackDepth;
	/**
	 * Entry 0 holds projection times view and entry 1 the inverted view; setViewMatrix is the only
	 * method that refreshes them.
	 */
	public Matrix[] matrixPair;
	/**
	 * Scratch result for products; getModelMatrix returns it, so the next upload or call
	 * overwrites what the caller got.
	 */
	public Matrix tempMatrix;
	/**
	 * Only entries 0 and 1 are used, holding the width and height saved by changeViewPort.
	 */
	public int[] savedViewport;
	public int[] bufferFlags;
	/**
	 * Stencil value written by defineMask and tested by startMask.
	 */
	public int stencilRef;
	public int bufferState;
	public int viewWidth;
	public int viewHeight;
	
	/**
	 * Builds the uniform names and preallocates the shared matrix stack once, before any instance
	 * exists.
	 */
	static
	{
		UNI_Texture = new String[2];
		for(int i=0;i<UNI_Texture.length;i++)
		{
			UNI_Texture[i] = "uni_Texture" + i;
		}
		UNI_Arg = new String[6];
		for(int i=0;i<UNI_Arg.length;i++)
		{
			UNI_Arg[i] = "uni_Arg" + i;
		}
		matrixStack = new Matrix[64];
		for(int i=0;i<matrixStack.length;i++)
		{
			matrixStack[i] = new Matrix(); 
		}
		matrixStackDepth = 0;
	}
	
	/**
	 * Calls GLES20 directly, so it has to run with a current GL context; it logs the max vertex
	 * uniform vectors and the extension string, then sets a viewport of full size.
	 */
	public AdaEGL20(int w,int h)
	{		
		this.argValues = new float[UNI_Arg.length][4];
		this.argApplied = new boolean[UNI_Arg.length];
		this.textureSlots = new int[UNI_Texture.length];
		this.argSlots = new int[UNI_Arg.length];
		this.matrixPair = 
		new Matrix[]
		{
			new Matrix(),
			new Matrix()
		};
		this.tempMatrix = new Matrix();
		this.savedViewport = new int[3 * 2];
		this.bufferFlags = new int[5];
		this.stencilRef = 0;
		this.bufferState = 0;
		
		System.out.println("GL_EXTENSIONS:");
		int[] m = new int[1];
		GLES20.glGetIntegerv( GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS, m, 0 );
		System.out.println( m[0] );
		System.out.println(GLES20.glGetString( GLES20.GL_EXTENSIONS ));
		GLES20.glViewport(0,0,w,h);
		this.viewWidth = w;
		this.viewHeight = h;
	}
	
	/**
	 * Saves only one level: after changes to 256x256 and then 128x128 from 800x600, resetViewPort
	 * returns to 256x256, not 800x600.
	 */
	public void changeViewPort(int width,int height) 
	{
		this.savedViewport[0] = viewWidth;
		this.savedViewport[1] = viewHeight;
		viewWidth = width;
		viewHeight = height;
		GLES20.glViewport(0,0,width,height);
	}

	/**
	 * Flushes every pending value to GL; each flag is set true even when its uniform is missing,
	 * so nothing is retried until marked pending again.
	 */
	public void checkStateApply() 
	{
		// When either flag is false, all five uploads run, and each one tests its own handle and
		// flag. After a translate alone, for example, the Projection upload is skipped and the
		// other four are sent. The flags are set true only after all five calls, because the
		// uploads read them.
		if(!projectionApplied || !viewModelApplied)
		{
			uploadProjectionViewModel();
			uploadProjectionView();
			uploadViewModel();
			uploadProjection();
			uploadModel();
			projectionApplied = viewModelApplied = true;
		}
		for(int i=0;i<argApplied.length;i++)
		{
			if(!argApplied[i])
			{
				// A handle of -1 means the bound program has no such uniform. The flag is still
				// set so the value is not retried.
				int handle = this.argSlots[i];
				if(handle>=0)
				{
					GLES20.glUniform4fv(handle,1,argValues[i],0);
				}
				argApplied[i] = true;
			}
		}
		if(!colorApplied)
		{
			if(colorUniform>=0)
			{
				GLES20.glUniform4fv(colorUniform,1,colorValue,0);
			}
			colorApplied = true;
		}
		// Runs only after setAddBlend really changes the mode, so repeated draws don't resend
		// glBlendFunc.
		if(!blendApplied)
		{
			if(!addBlend)
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			else
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
			blendApplied = true;
		}
		if(!depthApplied)
		{
			if(topRender)
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			else
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			depthApplied = true;
		}
	}

	/**
	 * Returns the previous texture id so the caller can bind it again afterwards.
	 */
	public int bindTexture(int target, int texture) 
	{
		GLES20.glBindTexture( target, texture );
		final int t = this.currentTexture;
		this.currentTexture = texture;
		return t;
	}

	/**
	 * Reads both sources, compiles each shader and links them, throwing RuntimeException with the
	 * GL info log on a compile or link failure. On success it stores the ids in the Program and
	 * caches its uniform locations.
	 */
	public void createProgram(Program program) 
	{
		String vs = readShaderSource(program.vsFile);
		String fs = readShaderSource(program.fsFile);
		int[] err = new int[1];
		int vertexShader = GLES20.glCreateShader( GLES20.GL_VERTEX_SHADER );
		GLES20.glShaderSource( vertexShader, vs );
		GLES20.glCompileShader( vertexShader );
		GLES20.glGetShaderiv( vertexShader, GLES20.GL_COMPILE_STATUS, err, 0 );
		if(err[0]==GLES20.GL_FALSE)
		{
			throw new RuntimeException("Compile shader error " + program.vsFile + " :" + GLES20.glGetShaderInfoLog( vertexShader ));
		}
		int fragmentShader = GLES20.glCreateShader( GLES20.GL_FRAGMENT_SHADER );
		GLES20.glShaderSource( fragmentShader, fs );
		GLES20.glCompileShader( fragmentShader );
		GLES20.glGetShaderiv( fragmentShader, GLES20.GL_COMPILE_STATUS, err, 0 );
		if(err[0]==GLES20.GL_FALSE)
		{
			throw new RuntimeException("Compile shader error " + program.fsFile + " :" + GLES20.glGetShaderInfoLog( fragmentShader ));
		}
		int programId = GLES20.glCreateProgram();
		GLES20.glAttachShader( programId, vertexShader );
		GLES20.glAttachShader( programId, fragmentShader );
		GLES20.glLinkProgram( programId );
		GLES20.glGetProgramiv( programId, GLES20.GL_LINK_STATUS, err, 0 );
		if(err[0]==GLES20.GL_FALSE)
		{
			throw new RuntimeException("Link program error " + program.vsFile + "/" + program.fsFile + " :" + GLES20.glGetProgramInfoLog( programId ));
		}
		program.vs = vertexShader;
		program.fs = fragmentShader;
		program.program = programId;
		// Locations are queried only after a successful link, since GL gives uniform locations
		// only for a linked program.
		Location l = new Location(programId);
		programLocations.put(new IntObj(programId), l);
	}

	/**
	 * Increments the reference and wraps from 255 to 1, so 0 is never used; a count of 255 becomes
	 * 1. Drawing then writes that value into the stencil buffer, with colour writes off except
	 * alpha. Follow with the mask shape, then startMask, the content and stopMask.
	 */
	public void defineMask() 
	{
		++stencilRef;
		if(stencilRef>255) stencilRef = 1;
		GLES20.glStencilFunc( GLES20.GL_ALWAYS, stencilRef, 255 );
		GLES20.glStencilOp( GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE );
		GLES20.glEnable( GLES20.GL_STENCIL_TEST );
		GLES20.glColorMask(false,false,false,true);
	}

	/**
	 * The lookup uses reusableKey, since IntObj compares by value. The GL objects are deleted and
	 * the Program ids are then zeroed.
	 */
	public void deleteProgram(Program program) 
	{
		programLocations.remove(reusableKey.setValue(program.program));
		GLES20.glDeleteProgram( program.program );
		GLES20.glDeleteShader( program.vs );
		GLES20.glDeleteShader( program.fs );
		program.vs = 0;
		program.fs = 0;
		program.program = 0;
	}
	
	/**
	 * Returns the live array; writing into it without calling setArg leaves the slot marked as
	 * sent.
	 */
	public float[] getArg(int i) 
	{
		return this.argValues[i];
	}

	public float[] getColor() 
	{
		for(int i=0;i<4;i++)
		{
			colorBuffer[i] = colorValue[i];
		}
		return colorBuffer;
	}

	/**
	 * Multiplies the inverted view from setViewMatrix by the view-model matrix into the shared
	 * tempMatrix. The inverse is only as new as the last setViewMatrix call.
	 */
	public Matrix getModelMatrix() 
	{
		matrixPair[1].mult(viewModelMatrix,tempMatrix);
		return tempMatrix;
	}

	public Matrix getProjectionMatrix() 
	{
		return projectionMatrix;
	}
	
	public Matrix getViewMatrix() 
	{
		return viewMatrix;
	}

	public Matrix getViewModelMatrix() 
	{
		return viewModelMatrix;
	}

	public void glActiveTexture(int texture) 
	{
		GLES20.glActiveTexture( texture );
	}

	public void glBindBuffer(int target, int buffer) 
	{
		GLES20.glBindBuffer( target, buffer );
	}

	public void glBlendFunc(int f,int t) 
	{
		GLES20.glBlendFunc( f, t );	
	}

	public void glBufferData(int target, int size,ByteBuffer buffer, int usage) 
	{
		GLES20.glBufferData( target, size, buffer, usage );
	}
	
	public void glClear(int c) 
	{
		GLES20.glClear( c );
	}

	public void glClearColor(float r, float g, float b, float a) 
	{
		GLES20.glClearColor( r, g, b, a );
	}

	public void glColorMask(boolean r,boolean g,boolean b,boolean a) 
	{
		GLES20.glColorMask( r, g, b, a );		
	}

	public void glCompressedTexImage2D(int target, int level, int fmt, int w, int h, int b, int c, ByteBuffer buffer) 
	{
		GLES20.glCompressedTexImage2D( target, level, fmt, w, h, b, c, buffer );
	}

	public void glCullFace(int cullFace) 
	{
		GLES20.glCullFace( cullFace );
	}
	
	public void glDeleteBuffers(int num, int[] arrays, int offset) 
	{
		GLES20.glDeleteBuffers( num, arrays, offset );
	}

	public void glDeleteTextures(int num, int[] arrays, int offset) 
	{
		GLES20.glDeleteTextures( num, arrays, offset );
	}

	public void glDepthMask(boolean b) 
	{
		GLES20.glDepthMask( b );
	}

	public void glDisable(int target) 
	{
		GLES20.glDisable( target );
	}

	public void glDrawArrays(int mode,int first,int count) 
	{
		checkStateApply();
		GLES20.glDrawArrays( mode, first, count );
	}
	
	/**
	 * Unlike glDrawArrays it does not call checkStateApply, so pending uniforms, blend and depth
	 * state are not flushed here.
	 */
	public void glDrawElements(int mode, int count, int type, int offset) 
	{
		GLES20.glDrawElements( mode, count, type, offset );
	}
	
	public void glEnable(int target) 
	{
		GLES20.glEnable( target );
	}

	public void glEnableVertexAttribArray(int index) 
	{
		GLES20.glEnableVertexAttribArray( index );
	}
	
	public void glGenBuffers(int num, int[] arrays, int offset) 
	{
		GLES20.glGenBuffers( num, arrays, offset );
	}

	public void glGenTextures(int num, int[] arrays, int offset) 
	{
		GLES20.glGenTextures( num, arrays, offset );
	}

	public int glGetAttribLocation(int program, String name) 
	{
		return GLES20.glGetAttribLocation( program, name );
	}

	public void glGetIntegerv(int pname, int[] params, int offset) 
	{
		GLES20.glGetIntegerv( pname, params, offset );
	}

	public int glGetUniformLocation(int program, String name) 
	{
		return GLES20.glGetUniformLocation( program, name );
	}
	
	public void glPolygonOffset(float f1,float f2) 
	{
		GLES20.glPolygonOffset( f1, f2 );
	}

	public void glReadPixels(int x, int y, int w, int h, int format, int type, ByteBuffer pixels) 
	{
		GLES20.glReadPixels( x, y, w, h, format, type, pixels );
	}

	public void glTexImage2D(int target, int level,int internal, int w, int h,int border, int fmt, int type, ByteBuffer pixels) 
	{
		GLES20.glTexImage2D( target, level, internal, w, h, border, fmt, type, pixels );
	}

	public void glTexParameterf(int target, int pname, float param) 
	{
		GLES20.glTexParameterf( target, pname, param );
	}

	/**
	 * Binds program 0 for the upload and then binds the old program again. A nonzero program
	 * rebinds through setProgram and marks every uniform pending, so the next draw sends them all.
	 * If no program was set (-1), the restore call does nothing.
	 */
	public void glTexSubImage2D(int target, int level, int xoff, int yoff, int w, int h, int format, int type, ByteBuffer buffer) 
	{
		int p = currentProgram;
		setProgram(0);
		GLES20.glTexSubImage2D( target, level, xoff, yoff, w, h, format, type, buffer );
		setProgram(p);
	}

	public void glUniform1iv(int handle,int count,int[] v, int offset) 
	{
		GLES20.glUniform1iv( handle, count, v, offset );
	}

	public void glUniform4fv(int handle,int count,float[] v, int offset) 
	{
		GLES20.glUniform4fv( handle, count, v, offset );
	}

	public void glUniformMatrix4fv(int handle,int count,boolean b,float[] m, int offset) 
	{
		GLES20.glUniformMatrix4fv( handle, count, b, m, offset );
	}

	/**
	 * Client-memory form; the overload further down takes a byte offset into the bound buffer
	 * object.
	 */
	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, ByteBuffer buffer) 
	{
		GLES20.glVertexAttribPointer( index, size, type, normalized, stride, buffer );
	}

	public boolean isAddBlend()
	{
		return addBlend;
	}

	public boolean isBufferRender() 
	{
		// Reads flag 2 of bufferFlags; any value other than 1 gives false.
		return (bufferFlags[2])==1;
	}

	public boolean isTopRender()
	{
		return topRender;
	}

	/**
	 * Resets to the view matrix, not identity, so later transforms work in camera space.
	 */
	public void loadIdentity() 
	{
		viewModelMatrix.fromMatrix(viewMatrix);
		this.viewModelApplied = false;
	}

	/**
	 * Does nothing when the stack is empty; otherwise it restores the most recently pushed matrix
	 * and marks it pending.
	 */
	public void popMatrix() 
	{
		if(matrixStackDepth>0)
		{
			viewModelMatrix.fromMatrix(matrixStack[--matrixStackDepth]);
			viewModelApplied = false;
		}		
	}

	/**
	 * A push beyond 64 is dropped, so the first pop after a 65th push returns the 64th saved
	 * matrix.
	 */
	public void pushMatrix() 
	{
		if(matrixStackDepth<matrixStack.length)
		{
			matrixStack[matrixStackDepth++].fromMatrix(viewModelMatrix);
		}
	}

	/**
	 * Drops all saved entries without touching the current view-model matrix.
	 */
	public void resetMatrixStack() 
	{
		matrixStackDepth = 0;
	}

	/**
	 * Restores the size saved by changeViewPort; called before any change, it restores 0 by 0, the
	 * array's initial values.
	 */
	public void resetViewPort() 
	{
		this.viewWidth = this.savedViewport[0];
		this.viewHeight = this.savedViewport[1];
		GLES20.glViewport(0,0,viewWidth,viewHeight);
	}

	public void rotate(float a,float x,float y,float z) 
	{
		viewModelMatrix.rotate(a,x,y,z);
		this.viewModelApplied = false;
	}

	public void scale(float x,float y,float z) 
	{
		viewModelMatrix.scale(x,y,z);
		this.viewModelApplied = false;		
	}

	public void setAddBlend(boolean addBlend) 
	{
		if(this.addBlend==addBlend) return;
		this.addBlend = addBlend;
		this.blendApplied = false;
	}

	/**
	 * Skips the copy when v is the stored array itself, as returned by getArg, but always marks
	 * the slot pending. v needs at least four elements, and i must be between 0 and 5.
	 */
	public void setArg(int i, float[] v) 
	{
		if(this.argValues[i]!=v)
		{
			for(int j=0;j<4;j++)
			{
				this.argValues[i][j] = v[j];
			}
		}
		this.argApplied[i] = false;		
	}

	/**
	 * Shifts the viewport so the given point lands at the centre, using integer halves of the
	 * size. With an 800x600 view, x=500 and y=200 give an offset of (100, 100). A point at (0, 0)
	 * leaves the viewport at the origin.
	 */
	public void setCenter(float x, float y) 
	{
		int xOffset = 0;
		int yOffset = 0;
		if(x!=0||y!=0)
		{
			xOffset = (int)(x - (viewWidth/2));
			yOffset = (int)((viewHeight/2) - y);
		}
		GLES20.glViewport(xOffset,yOffset,viewWidth,viewHeight);
	}

	/**
	 * Copies all four components and marks the colour pending on the first difference; an equal
	 * colour leaves the flag alone and avoids an upload.
	 */
	public void setColor(float[] c) 
	{
		for(int i=0;i<4;i++)
		{
			if(this.colorValue[i]!=c[i])
			{
				for(int j=0;j<4;j++)
				{
					this.colorValue[j] = c[j];
				}
				this.colorApplied = false;
				break;
			}
		}
	}

	/**
	 * Negative ids and the current program are ignored, so rebinding the same program does not
	 * re-mark state. Program 0 unbinds and skips the setup below, and a program with no cached
	 * Location keeps the previous handles.
	 */
	public void setProgram(int p) 
	{
		if(p>=0 && currentProgram!=p)
		{
			GLES20.glUseProgram( p );
			currentProgram = p;
			if(p==0) return;
			Location l = programLocations.get(reusableKey.setValue(p));
			if(l!=null) l.restore(this);
			// Units go to the samplers found, in order: if only uni_Texture1 exists, it gets unit
			// 0.
			int unit = 0;
			for(int i=0;i<UNI_Texture.length;i++)
			{
				int slot = textureSlots[i];
				if(slot!=-1)
				{
					GLES20.glUniform1i( slot, unit++ );
				}
			}
			projectionApplied = false;
			viewModelApplied = false;
			colorApplied = false;
			for(int i=0;i<this.argApplied.length;i++) 
			{
				this.argApplied[i] = false;
			}
		}
	}

	public void setTopRender(boolean topRender) 
	{
		if(this.topRender==topRender) return;
		this.topRender = topRender;
		this.depthApplied = false;
	}
	
	/**
	 * Copies the matrix unless it is the same object, then caches projection times view and the
	 * inverse view. The cached product uses the current projection, so it has to be called after
	 * any projection change.
	 */
	public void setViewMatrix(Matrix view)
	{
		if(viewMatrix!=view) viewMatrix.fromMatrix(view);
		projectionMatrix.mult(viewMatrix,matrixPair[0]);
		viewMatrix.invert(matrixPair[1]);
		this.viewModelApplied = false;
	}

	public void setViewModelMatrix(Matrix view)
	{
		if(viewModelMatrix!=view) viewModelMatrix.fromMatrix(view);
		this.viewModelApplied = false;
	}
	
	public void startMask() 
	{
		GLES20.glStencilFunc( GLES20.GL_EQUAL, stencilRef, 255 );
		GLES20.glStencilOp( GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP );
		GLES20.glColorMask(true,true,true,true);
	}

	public void stopMask() 
	{
		GLES20.glDisable( GLES20.GL_STENCIL_TEST );
	}

	public void translate(float x,float y,float z)
	{
		viewModelMatrix.translate(x,y,z);
		this.viewModelApplied = false;
	}
	
	/**
	 * Passes left 0, right viewWidth, bottom viewHeight and top 0, so y grows downward in pixels;
	 * the view becomes identity, but matrixPair keeps its old values until setViewMatrix.
	 */
	public void useOrthoProjection()
	{
		projectionMatrix.fromFrustum(0f, viewWidth, viewHeight, 0f, 1f, -1f, true);
		viewMatrix.loadIdentity();
		projectionApplied = false;
	}

	/**
	 * n is half the frustum height at the near plane and x the matching half-width. With fov 90,
	 * near 1 and an 800x600 view, n is 1 and x is about 1.333. The camera sits at (0, 0, near)
	 * looking at the origin, with y up.
	 */
	public void usePerspectiveProjection(float fov,float near, float far) 
	{
		float n = near * (float)Math.tan( Math.toRadians(fov/2) );
		float x = (float)viewWidth/viewHeight * n;
		projectionMatrix.fromFrustum(-x, x, -n, n, near, far, false);
		viewMatrix.lookAt
		(
			0, 0, near,
			0, 0, 0,
			0, 1, 0
		);
		projectionApplied = false;
	}
	
	/**
	 * This getter and the one below return the live arrays, so Location.restore fills them in
	 * place.
	 */
	public static int[] getTextureSlots(AdaEGL20 a) 
	{
		return a.textureSlots;
	}

	public static int[] getArgSlots(AdaEGL20 a) 
	{
		return a.argSlots;
	}
	
	/**
	 * Sends the cached projection-view product, which reflects only the matrices as of the last
	 * setViewMatrix call.
	 */
	public final void uploadProjectionView() 
	{
		if(projectionViewUniform>=0 && (!projectionApplied || !viewModelApplied))
		{
			matrixPair[0].toFloatArray(matrixBuffer,0,true);
			GLES20.glUniformMatrix4fv(projectionViewUniform,1,false,matrixBuffer,0);
		}
	}

	/**
	 * Recomputes projection times view-model at each upload, so it always uses the current
	 * matrices.
	 */
	public final void uploadProjectionViewModel() 
	{
		if(projectionViewModelUniform>=0 && (!projectionApplied || !viewModelApplied))
		{
			projectionMatrix.mult(viewModelMatrix, tempMatrix);
			tempMatrix.toFloatArray(matrixBuffer,0,true);
			GLES20.glUniformMatrix4fv(projectionViewModelUniform,1,false,matrixBuffer,0);
		}
	}

	public final void uploadViewModel() 
	{
		if(viewModelUniform>=0 && !viewModelApplied)
		{
			viewModelMatrix.toFloatArray(matrixBuffer,0,true);
			GLES20.glUniformMatrix4fv(viewModelUniform,1,false,matrixBuffer,0);
		}
	}
	
	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) 
	{
		GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset );
	}
	
	/**
	 * Reads the whole resource into a byte array and decodes it as UTF-8. Any exception becomes a
	 * RuntimeException naming the resource.
	 */
	public final String readShaderSource(String resource)
	{
		try 
		{
			DataInputStream dis = new DataInputStream(AdaResource.getResourceContent(resource));
			byte[] b = new byte[dis.available()];
			dis.readFully(b);
			dis.close();
			return new String(b,"utf-8");
		} 
		catch (Exception e) 
		{
			throw new RuntimeException("Don't load file "+resource);
		}
	}
	
	public final void uploadProjection() 
	{
		if(projectionUniform>=0 && !projectionApplied)
		{
			projectionMatrix.toFloatArray(matrixBuffer, 0, true);
			GLES20.glUniformMatrix4fv(projectionUniform,1,false,matrixBuffer,0);
		}
	}

	public final void uploadModel() 
	{
		if(modelUniform>=0 && !viewModelApplied)
		{
			matrixPair[1].mult(viewModelMatrix,tempMatrix);
			tempMatrix.toFloatArray(matrixBuffer, 0, true);
			GLES20.glUniformMatrix4fv(modelUniform,1,false,matrixBuffer,0);
		}
	}
	
	/**
	 * These six setters return the handle they store and are called by Location.restore on each
	 * program switch.
	 */
	public static int setProjectionViewModelHandle(AdaEGL20 a, int handle) 
	{
		return a.projectionViewModelUniform = handle;
	}
	
	public static int setProjectionViewHandle(AdaEGL20 a, int handle) 
	{
		return a.projectionViewUniform = handle;
	}

	public static int setViewModelHandle(AdaEGL20 a, int handle) 
	{
		return a.viewModelUniform = handle;
	}
	
	public static int setProjectionHandle(AdaEGL20 a, int handle) 
	{
		return a.projectionUniform = handle;
	}
	
	public static int setModelHandle(AdaEGL20 a, int handle) 
	{
		return a.modelUniform = handle;
	}
	
	public static int setColorHandle(AdaEGL20 a, int handle) 
	{
		return a.colorUniform = handle;
	}	

	/**
	 * Mutable int key whose equals and hashCode depend only on value, so one reused instance can
	 * find entries stored under other instances.
	 */
	public static class IntObj
	{
		public int value;
		public IntObj(int value)
		{
			this.value = value;
		}
		@Override
		public boolean equals(Object obj) 
		{
			return ((IntObj)obj).value == value;
		}
		@Override
		public int hashCode() 
		{
			return value;
		}
		public IntObj setValue(int value)
		{
			this.value = value;
			return this;
		}
	}
	
	/**
	 * Uniform locations for one program, queried once when it is created; GL gives -1 for names
	 * the program lacks.
	 */
	public static class Location 
	{
		public int[] uni_Texture;
		public int[] uni_Arg;
		public int uni_MatrixProjectionViewModel;
		public int uni_MatrixProjectionView;
		public int uni_MatrixViewModel;
		public int uni_MatrixProjection;
		public int uni_MatrixModel;
		public int uni_Color;		
		public Location(int programId) 
		{
			this.uni_Texture = new int[AdaEGL20.UNI_Texture.length];
			this.uni_Arg = new int[AdaEGL20.UNI_Arg.length];
			this.uni_MatrixProjectionViewModel = GLES20.glGetUniformLocation(programId,"uni_MatrixProjectionViewModel");
			this.uni_MatrixProjectionView = GLES20.glGetUniformLocation(programId,"uni_MatrixProjectionView");
			this.uni_MatrixViewModel = GLES20.glGetUniformLocation(programId,"uni_MatrixViewModel");
			this.uni_MatrixProjection = GLES20.glGetUniformLocation(programId,"uni_MatrixProjection");
			this.uni_MatrixModel = GLES20.glGetUniformLocation(programId,"uni_MatrixModel");
			this.uni_Color = GLES20.glGetUniformLocation(programId,"uni_Color");
			for(int i=0;i<uni_Texture.length;i++) 
			{
				uni_Texture[i] = GLES20.glGetUniformLocation(programId,AdaEGL20.UNI_Texture[i]);
			}
			for(int i=0;i<uni_Arg.length;i++) 
			{
				uni_Arg[i] = GLES20.glGetUniformLocation(programId,AdaEGL20.UNI_Arg[i]);
			}
		}
		
		/**
		 * Overwrites the current handles and the slot arrays of gl20 with this program's
		 * locations, replacing those of the previous program.
		 */
		public void restore(AdaEGL20 gl20)
		{	
			int[] t = AdaEGL20.getTextureSlots(gl20);
			int[] a = AdaEGL20.getArgSlots(gl20);
			AdaEGL20.setProjectionViewModelHandle(gl20,uni_MatrixProjectionViewModel);
			AdaEGL20.setProjectionViewHandle(gl20,uni_MatrixProjectionView);
			AdaEGL20.setViewModelHandle(gl20,uni_MatrixViewModel);
			AdaEGL20.setProjectionHandle(gl20,uni_MatrixProjection);
			AdaEGL20.setModelHandle(gl20,uni_MatrixModel);
			AdaEGL20.setColorHandle(gl20,uni_Color);
			for(int i=0;i<uni_Texture.length;i++) 
			{
				t[i] = uni_Texture[i];
			}
			for(int i=0;i<uni_Arg.length;i++) 
			{
				a[i] = uni_Arg[i];
			}
		}
	}
}
