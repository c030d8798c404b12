/*
 * Renders glyphs on demand with an Android Paint into a one-cell bitmap and copies each into a
 * cell of a shared GL luminance-alpha texture, with an LRU list and a character-keyed map
 * recording which character owns which cell. Per-glyph metrics come from a range table and scaled
 * Data records read in the constructor. buildDrawData lays out a string as two triangles per
 * visible character, uploads vertex and texture-coordinate buffers, and caches the handles by
 * string or character. Evicting cells, or using enough characters, sets dirty, and checkStrMap
 * then deletes every cached record so strings are rebuilt against the current cells. setupGlyphUv
 * runs lazily on the first cacheGlyph.
 */
package engine7.adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;

import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class AdaFont {

	// Entry of the LRU list of glyphs held in the texture
	public class Node {

		/**
		 * prev points toward the most recent end of the list, next toward the least recent end.
		 */
		public Node prev, next;
		/**
		 * ch is the character; id is its cell index, which also selects its u,v pair in glyphUv.
		 */
		public int ch, id;

		public Node(int ch, int id) {
			this.ch = ch;
			this.id = id;
		}

		@Override
		public boolean equals(Object object) {
			return ch == ((Node)object).ch;
		}
	}

	/**
	 * hashCode is the character itself, so keyHolder can be reset and reused for lookups without
	 * allocating; entries stored in the maps get their own instance, since a shared key changed
	 * after insertion could no longer be found.
	 */
	public class CharKey {

		public int ch;

		public CharKey(int ch) {
			this.ch = ch;
		}

		public CharKey() {}

		@Override
		public boolean equals(Object object) {
			return object instanceof CharKey && ch == ((CharKey)object).ch;
		}

		@Override
		public int hashCode() {
			return ch;
		}

		public CharKey setKey(int ch) {
			this.ch = ch;
			return this;
		}
	}

	public class Data {

		public float cw, dx, by;
		public float dw, dh;
		public float tw, th;

		/**
		 * Reads seven values per record in a fixed order and scales them from font units to pixels
		 * by fontSize.
		 */
		public Data(DataInputStream in, int fontSize, float pW, float pH) {
			try {
				in.readBoolean();
				in.readFloat();
				cw = in.readFloat();
				dw = in.readFloat();
				dh = in.readFloat();
				by = in.readFloat();
				dx = in.readFloat();
				// Sizes round up and gain 4 pixels, the 2-pixel margin on each side of a cell; for
				// example dw 0.6 at fontSize 20 gives ceil(12)+4 = 16, and on a 512-wide texture
				// tw = 16/512 = 0.03125.
				dw = (float)Math.ceil(dw*fontSize) + 4;
				dh = (float)Math.ceil(dh*fontSize) + 4;
				tw = dw/pW;
				th = dh/pH;
				// Offsets snap to whole pixels, while the advance cw stays fractional.
				dx = (float)Math.floor(dx*fontSize);
				by = (float)Math.ceil(by*fontSize);
				cw *= fontSize;
			} catch (Throwable e) { throw rethrow(e); }
		}

		// Rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Shared by every instance and direct in native order so GL can read them. Each visible
	 * character adds 12 floats (48 bytes), so 24*1024 bytes holds 512 characters per string;
	 * texBuffer holds one cell at 2 bytes per pixel, so cellSize may be at most 45.
	 */
	public static ByteBuffer vertexBuffer      = allocateNative(24*1024),
	                         texCoordBuffer    = allocateNative(24*1024),
	                         texBuffer         = ByteBuffer.allocate(4096);
	public static int[]      rowPixels         = new int[64],
	                         pixels            = new int[136*136],
	                         scratchInt        = new int[1];

	public char[]                   charBuf       = new char[1];
	public HashMap<CharKey, Node>   nodeMap       = new HashMap<>();
	/**
	 * Values are the 4-int records from buildDrawData, keyed by the String or by a CharKey.
	 */
	public HashMap<Object, int[]>   drawDataCache = new HashMap<>();
	public CharKey                  keyHolder     = new CharKey();
	public int[]                    rangeTable;
	public Data[]                   glyphData;
	public Paint                    paint;
	public Canvas                   canvas;
	public Bitmap                   bitmap;

	/**
	 * cellSize is fontSize plus the 4-pixel margin; usedCount counts visible characters laid out
	 * since the last flush and is compared with flushThreshold; freeSlots is a stack of unused
	 * cell ids with freeCount as its height.
	 */
	public int   cellSize, texWidth, texHeight, cellCount, flushThreshold, usedCount,
	             textureId, freeCount;
	public int[] freeSlots;
	public float[] glyphUv;
	public Node mostRecent, leastRecent;

	public boolean dirty;

	/**
	 * w and h are the texture size in pixels; any failure reading the definition file becomes a
	 * RuntimeException.
	 */
	public AdaFont(int fontSize, int w, int h, int threshold) {
		Typeface tf = Typeface.createFromAsset(AdaResource.getContext().getAssets(), "font.bin");
		try {
			DataInputStream fontDef = new DataInputStream(AdaResource.getResourceContent("font.def"));
			rangeTable = new int[fontDef.readInt()];
			for (int i=0; i<rangeTable.length; i++)
				rangeTable[i] = fontDef.readInt();
			glyphData = new Data[fontDef.readInt()];
			for (int i=0; i<glyphData.length; i++)
				glyphData[i] = new Data(fontDef, fontSize, w, h);
			fontDef.close();
		} catch (Exception e) {
			throw new RuntimeException("Don't load font.dat");
		}
		cellSize   = fontSize + 4;
		texWidth   = w;
		texHeight  = h;
		// The texture is a grid of whole cells, for example fontSize 20 gives cellSize 24 and a
		// 512x512 texture holds 21*21 = 441 cells.
		cellCount  = (w/cellSize) * (h/cellSize);
		// Only the alpha channel of this bitmap is read back.
		bitmap     = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_4444);
		canvas     = new Canvas(bitmap);
		paint      = new Paint();
		paint.setTypeface(tf);
		paint.setTextSize(fontSize);
		paint.setAntiAlias(true);
		paint.setColor(0xFFFFFFFF);
		freeSlots = new int[cellCount];
		// Filled in descending order so the first pop, freeSlots[cellCount-1], yields cell 0.
		for (int i=0; i<cellCount; i++)
			freeSlots[i] = cellCount - i - 1;
		freeCount      = cellCount;
		flushThreshold = threshold;
	}

	public static ByteBuffer allocateNative(int size) {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);
		byteBuffer.order(ByteOrder.nativeOrder());
		return byteBuffer;
	}

	/**
	 * Sends bytes 0 up to limit, so data must already be flipped; the new buffer stays bound to
	 * target.
	 */
	public static int uploadBuffer(AdaEGL20 gl, int target, ByteBuffer data) {
		gl.glGenBuffers(1, scratchInt, 0);
		gl.glBindBuffer(target, scratchInt[0]);
		gl.glBufferData(target, data.limit(), data, GLES20.GL_STATIC_DRAW);
		return scratchInt[0];
	}

	/**
	 * Stores the top-left u,v of each cell in row-major order, the same order cacheGlyph uses to
	 * place cells.
	 */
	public final void setupGlyphUv(AdaEGL20 gl) {
		int colCount = texWidth / cellSize;
		textureId = createTexture(gl);
		glyphUv   = new float[cellCount * 2];
		for (int i=0, idx=0; i<cellCount; i++) {
			int sX = i % colCount,
				sY = i / colCount;
			// For example cellSize 24 on a 512-wide texture gives 21 columns, so cell 22 is at
			// column 1, row 1, and u = 24/512 = 0.046875.
			glyphUv[idx++] = (sX * cellSize) / (float)texWidth;
			glyphUv[idx++] = (sY * cellSize) / (float)texHeight;
		}
	}

	public final void clearDrawCache(AdaEGL20 gl) {
		for (int[] pair : drawDataCache.values())
			gl.glDeleteBuffers(2, pair, 1);
		drawDataCache.clear();
	}

	// Range table entries are triples: first char, end char (exclusive), glyph offset
	public final Data getGlyphData(int ch) {
		int idx = 0;
		while (idx < rangeTable.length) {
			int startChar = rangeTable[idx++],
				endChar   = rangeTable[idx++];
			if (ch >= startChar && ch < endChar)
				return glyphData[ch - startChar + rangeTable[idx] + 1];
			idx++;
		}
		return glyphData[0];
	}

	/**
	 * Spaces advance the cursor and control characters below 32 are skipped, neither emitting a
	 * quad; the result is [texture id, vertex buffer, texcoord buffer, vertex count].
	 */
	public final int[] buildDrawData(AdaEGL20 gl, String text, Object cacheKey) {
		int strLen      = text.length(),
			skippedChar = 0;
		// Integer division happens before the float conversion, so fontSize 21 gives (25-4)/2 =
		// 10, not 10.5.
		float spaceAdvance = (cellSize - 4)/2,
			  cursor     = 0f,
			  y, top, bottom, left, right;
		((Buffer)vertexBuffer).clear();
		((Buffer)texCoordBuffer).clear();
		for (int c=0; c<strLen; c++) {
			char ch = text.charAt(c);
			if (ch == ' ') {
				cursor += spaceAdvance;
				skippedChar++;
				continue;
			}
			if (ch < 32) {
				skippedChar++;
				continue;
			}
			// May evict other glyphs and set dirty; strings cached earlier keep their old
			// coordinates until checkStrMap flushes them.
			int cellId = cacheGlyph(gl, ch);
			Data data = getGlyphData(ch);
			// Every glyph is drawn 2+by pixels below its cell top, so this offset puts all
			// baselines at glyph record 0's baseline.
			y      = glyphData[0].by - data.by;
			// The -2 cancels the margin and dx cancels the 2 - dx draw offset in cacheGlyph, so
			// the pen origin lands exactly at cursor.
			left   = cursor + data.dx - 2;
			top    = y - 2;
			right  = left + data.dw;
			bottom = top + data.dh;
			cellId *= 2;
			float u1 = glyphUv[cellId++],
				  v1 = glyphUv[cellId],
				  u2 = u1 + data.tw,
				  v2 = v1 + data.th;
			// Two triangles, (left,top)(left,bottom)(right,bottom) and
			// (left,top)(right,bottom)(right,top), with texture coordinates in the same order.
			vertexBuffer.putFloat(left);
			vertexBuffer.putFloat(top);
			vertexBuffer.putFloat(left);
			vertexBuffer.putFloat(bottom);
			vertexBuffer.putFloat(right);
			vertexBuffer.putFloat(bottom);
			vertexBuffer.putFloat(left);
			vertexBuffer.putFloat(top);
			vertexBuffer.putFloat(right);
			vertexBuffer.putFloat(bottom);
			vertexBuffer.putFloat(right);
			vertexBuffer.putFloat(top);
			texCoordBuffer.putFloat(u1);
			texCoordBuffer.putFloat(v1);
			texCoordBuffer.putFloat(u1);
			texCoordBuffer.putFloat(v2);
			texCoordBuffer.putFloat(u2);
			texCoordBuffer.putFloat(v2);
			texCoordBuffer.putFloat(u1);
			texCoordBuffer.putFloat(v1);
			texCoordBuffer.putFloat(u2);
			texCoordBuffer.putFloat(v2);
			texCoordBuffer.putFloat(u2);
			texCoordBuffer.putFloat(v1);
			cursor += data.cw;
		}
		((Buffer)vertexBuffer).flip();
		((Buffer)texCoordBuffer).flip();
		int[] result = new int[4];
		int realChar = strLen-skippedChar;
		result[0] = textureId;
		result[1] = uploadBuffer(gl, GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		result[2] = uploadBuffer(gl, GLES20.GL_ARRAY_BUFFER, texCoordBuffer);
		// Six vertices per visible character, for example "A B\n" has 2 visible characters, giving
		// 12.
		result[3] = realChar * 6;
		// Checked before this string is counted, so with threshold 100 and usedCount 95, a
		// 10-character string leaves dirty clear and the next call sets it.
		if (usedCount >= flushThreshold)
			dirty = true;
		drawDataCache.put(cacheKey, result);
		usedCount += realChar;
		return result;
	}

	public final int createTexture(AdaEGL20 gl) {
		gl.glGenTextures(1, scratchInt, 0);
		// The previously bound texture is restored afterwards.
		int before  = gl.bindTexture(GLES20.GL_TEXTURE_2D, scratchInt[0]);
		gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// A zero-filled direct buffer gives every unused cell zero alpha.
		gl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, texWidth, texHeight, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, allocateNative(texWidth * texHeight * 2));
		gl.bindTexture(GLES20.GL_TEXTURE_2D, before);
		return scratchInt[0];
	}

	/**
	 * Pushes at the most-recent end; the node must not already be linked.
	 */
	public final void addNode(Node node) {
		if (mostRecent != null) {
			node.next = mostRecent;
			mostRecent.prev = node;
			mostRecent = node;
		} else
			leastRecent = mostRecent = node;
		nodeMap.put(new CharKey(node.ch), node);
	}

	/**
	 * Pops the least-recent node; the list must be non-empty.
	 */
	public final Node removeLast() {
		Node node = leastRecent;
		if (node != mostRecent) {
			leastRecent = node.prev;
			leastRecent.next = null;
		} else
			mostRecent = leastRecent = null;
		nodeMap.remove(keyHolder.setKey(node.ch));
		return node;
	}

	// Moves a cached glyph to the front of the LRU list
	public final Node touchNode(int ch) {
		Node node = nodeMap.get(keyHolder.setKey(ch));
		// Returns null when the character is not cached; the tail has no next node, so it is
		// unlinked by moving leastRecent instead.
		if (node != null && node != mostRecent) {
			if (node != leastRecent) {
				node.prev.next = node.next;
				node.next.prev = node.prev;
			} else {
				leastRecent = leastRecent.prev;
				leastRecent.next = null;
			}
			node.prev = null;
			node.next = mostRecent;
			mostRecent.prev = node;
			mostRecent = node;
		}
		return node;
	}

	/**
	 * Returns the cell id holding ch, drawing and uploading it on a miss.
	 */
	public final int cacheGlyph(AdaEGL20 gl, int ch) {
		if (textureId == 0)
			setupGlyphUv(gl);
		Node node = touchNode(ch);
		if (node != null)
			return node.id;
		// Texture full: evict a quarter of the least recently used glyphs
		if (nodeMap.size() == cellCount) {
			// With 441 cells this frees 441>>2 = 110 cells, leaving 331 cached glyphs; dirty is
			// set because cached strings may point into the reused cells.
			while (nodeMap.size() > cellCount - (cellCount>>2))
				freeSlots[freeCount++] = removeLast().id;
			dirty = true;
		}
		Node added;
		addNode(added = new Node(ch, freeSlots[--freeCount]));
		// Overwrites the whole cell from pixels so the previous glyph does not remain; pixels must
		// have at least cellSize*cellSize entries.
		bitmap.setPixels(pixels, 0, cellSize, 0, 0, cellSize, cellSize);
		charBuf[0] = (char)ch;
		Data gData = getGlyphData(ch);
		canvas.drawText(charBuf, 0, 1, 2 - gData.dx, 2 + gData.by, paint);
		((Buffer)texBuffer).clear();
		for (int y=0; y<cellSize; y++) {
			bitmap.getPixels(rowPixels, 0, cellSize, 0, y, cellSize, 1);
			for (int x=0; x<cellSize; x++) {
				int alpha = (rowPixels[x] & 0xFF000000) >>> 24;
				// The luminance byte is always 0xFF and the alpha byte is the glyph coverage, so
				// the texture is white with 2 bytes per pixel.
				texBuffer.put((byte)-1);
				texBuffer.put((byte)alpha);
			}
		}
		((Buffer)texBuffer).flip();
		int colCount = texWidth / cellSize;
		int id       = added.id;
		int before   = gl.bindTexture(GLES20.GL_TEXTURE_2D, textureId);
		// Cell position is row-major by id, matching setupGlyphUv.
		gl.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, (id % colCount) * cellSize, (id / colCount) * cellSize, cellSize, cellSize, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, texBuffer);
		if (before != textureId)
			gl.bindTexture(GLES20.GL_TEXTURE_2D, before);
		return added.id;
	}

	/**
	 * When dirty, resets the count and deletes all cached draw data so later getDrawData calls
	 * rebuild.
	 */
	public void checkStrMap(AdaEGL20 gl) {
		if (!dirty)
			return;
		usedCount = 0;
		dirty     = false;
		clearDrawCache(gl);
	}

	/**
	 * Restores the LRU list and free stack to their initial state; textureId 0 makes the next
	 * cacheGlyph create a new texture and UV table.
	 */
	public void clearTexture(AdaEGL20 gl) {
		if (textureId != 0) {
			scratchInt[0] = textureId;
			gl.glDeleteTextures(1, scratchInt, 0);
			textureId = 0;
		}
		nodeMap.clear();
		mostRecent = leastRecent = null;
		for (int i=0; i<cellCount; i++)
			freeSlots[i] = cellCount - i - 1;
		freeCount = cellCount;
		dirty = true;
		checkStrMap(gl);
	}

	public int[] getDrawData(AdaEGL20 gl, int ch) {
		// Looks up with the shared keyHolder; a miss is stored under a new CharKey.
		int[] result = drawDataCache.get(keyHolder.setKey(ch));
		return result == null ? buildDrawData(gl, String.valueOf(ch), new CharKey(ch)) : result;
	}

	public int[] getDrawData(AdaEGL20 gl, String str) {
		int[] result = drawDataCache.get(str);
		// Equal strings share one cached record.
		return result == null ? buildDrawData(gl, str, str) : result;
	}

	public float charWidth(int ch) {
		// Advance in pixels, unrounded.
		return getGlyphData(ch).cw;
	}
}
