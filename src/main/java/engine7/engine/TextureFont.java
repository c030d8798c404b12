/*
 * Loads an image resource whose header lists source rectangles, quad groups and per-entry
 * transforms, and draws those groups as sprites, nine-panel frames, numbers or text through GL
 * buffers. The constructor reads only the header, estimates sizes and reserves memory. Pixels are
 * read later by loadPixelData into the shared VideoMemory.videoBuffer, which the texture-creation
 * methods consume in order. draw uploads textures, per-rect vertex buffers and the shared index
 * buffer on first use. release queues GL ids in deletedObjects, which releaseTextures deletes on
 * the next ensureLoaded or releaseBuffers call.
 */
package engine7.engine;

import android.opengl.ETC1;
import android.opengl.GLES20;
import engine7.adapter.AdaEGL20;
import engine7.adapter.AdaFont;
import engine7.adapter.AdaResource;
import engine7.common.AppInfo;
import engine7.common.ObjVector;
import engine7.engine.detail.Cacheable;
import engine7.engine.detail.GlyphBounds;
import engine7.engine.detail.RenderState;
import engine7.engine.detail.VideoMemory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public class TextureFont implements Cacheable {

    /**
     * Each rect writes 8 floats (32 bytes), so 8192 bytes hold up to 256 rects.
     */
    public static ByteBuffer vertexScratch;
    /**
     * Same 256-rect limit as vertexScratch, with two floats per vertex for u and v.
     */
    public static ByteBuffer texCoordScratch;
    /**
     * Each entry is {{vertexBuffer, texCoordBuffer}, {texture, secondTexture}}, queued by release
     * and drained by releaseTextures.
     */
    public static ObjVector deletedObjects;
    /**
     * Out-parameter for the glGen calls; its value must be read before the next generate call
     * overwrites it.
     */
    public static int[] glIdScratch;
    /**
     * 2048 bytes hold 1024 shorts, four indices per rect, enough for 256 rects.
     */
    public static ByteBuffer indexBuffer;
    /**
     * Zero means not uploaded; draw uploads the index buffer and releaseBuffers resets this to
     * zero.
     */
    public static int indexBufferId;

    static {
        TextureFont.vertexScratch = AdaFont.allocateNative(8192);
        TextureFont.texCoordScratch = AdaFont.allocateNative(8192);
        TextureFont.deletedObjects = new ObjVector();
        TextureFont.glIdScratch = new int[2];
        TextureFont.indexBuffer = AdaFont.allocateNative(2048);
        // Shared index buffer holding the sequence 0..1023
        for (short i = 0; i < 1024; TextureFont.indexBuffer.putShort(i), ++i) {}
        ((Buffer) TextureFont.indexBuffer).flip();
        TextureFont.indexBufferId = 0;
    }

    /**
     * Four shorts per rect: x, y, width and height in texture pixels; null after release.
     */
    public short[] rects;
    /**
     * Six shorts per group: slot 0 is the float offset of its first entry in quadVertices, slots 3
     * and 4 the slice width and height, and slot 5 the entry count.
     */
    public short[] quads;
    /**
     * Seven floats per entry: rect index (or a negative group reference), x and y offset, x and y
     * scale, rotation, and alpha.
     */
    public float[] quadVertices;
    public int vertexBufferId;
    public int texCoordBufferId;
    /**
     * Types 1 and 3 are RGB and the other types RGBA; compressed types 0 and 2 also get a second
     * texture.
     */
    public int imageType;
    public int width;
    public int height;
    /**
     * Zero means the pixels are not uploaded yet; draw, ensureLoaded and the texture getters
     * upload on demand.
     */
    public int textureId;
    public int secondTextureId;
    public boolean isCompressed;
    public boolean hasMipLevels;
    /**
     * Estimated size reported by getSize; unlike memorySize it includes the pixel estimate.
     */
    public int totalBytes;
    /**
     * Bytes reserved from MemoryManager for the header arrays, handed back by release.
     */
    public int memorySize;
    /**
     * Frame stamped by loadCached; isEvictable allows eviction only after the frame counter has
     * moved past it.
     */
    public int lastUsedFrame;
    public String resourceName;
    /**
     * Bytes left in the resource after the header; loadPixelData uses this count to skip back to
     * the same point.
     */
    public int availableBytes;

    public TextureFont(final String filename) {
        this.imageType = 0;
        this.textureId = 0;
        this.secondTextureId = 0;
        try {
            final DataInputStream dis = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(filename)));
            // Asks for headroom before reading; this call only evicts and never throws.
            MemoryManager.ensureFree(4096);
            final int version = dis.readInt();
            // Only version 110 is accepted; the exception is caught below and rethrown as error
            // code 1.
            if (version != 110) {
                throw new RuntimeException("Image version error " + filename);
            }
            dis.skipBytes(17);
            this.imageType = dis.readShort();
            this.isCompressed = dis.readBoolean();
            this.hasMipLevels = dis.readBoolean();
            final short rectCount = dis.readShort();
            final short quadCount = dis.readShort();
            final short vertexCount = dis.readShort();
            final int quadArraySize = quadCount * 6;
            final int vertexArraySize = vertexCount * 7;
            // Header array bytes are 8 per rect, 12 per group and 28 per entry; e.g. 10 rects, 3
            // groups and 20 entries reserve 80 + 36 + 560 = 676 bytes.
            this.memorySize += rectCount * 8;
            this.memorySize += quadCount * 12;
            this.memorySize += vertexCount * 28;
            this.rects = new short[rectCount * 4];
            for (int i = 0; i < rectCount; ++i) {
                this.rects[i * 4] = dis.readShort();
                this.rects[i * 4 + 1] = dis.readShort();
                this.rects[i * 4 + 2] = dis.readShort();
                this.rects[i * 4 + 3] = dis.readShort();
            }
            this.quads = new short[quadArraySize];
            for (int i = 0; i < quadCount; ++i) {
                this.quads[i * 6] = dis.readShort();
                this.quads[i * 6 + 1] = dis.readShort();
                this.quads[i * 6 + 2] = dis.readShort();
                this.quads[i * 6 + 3] = dis.readShort();
                this.quads[i * 6 + 4] = dis.readShort();
                this.quads[i * 6 + 5] = dis.readShort();
            }
            this.quadVertices = new float[vertexArraySize];
            for (int i = 0; i < vertexCount; ++i) {
                this.quadVertices[i * 7] = dis.readFloat();
                this.quadVertices[i * 7 + 1] = dis.readFloat();
                this.quadVertices[i * 7 + 2] = dis.readFloat();
                this.quadVertices[i * 7 + 3] = dis.readFloat();
                this.quadVertices[i * 7 + 4] = dis.readFloat();
                this.quadVertices[i * 7 + 5] = dis.readFloat();
                this.quadVertices[i * 7 + 6] = dis.readFloat();
            }
            this.totalBytes += this.rects.length / 4 * 48;
            this.width = dis.readInt();
            this.height = dis.readInt();
            int pixelBytes;
            if (this.isCompressed) {
                // Compressed images are estimated at half a byte or one byte per pixel; others at 3
                // or 4 bytes per pixel by type.
                final int divisor = (this.imageType == 1 || this.imageType == 3) ? 2 : 1;
                // Types 0 and 2 count one byte per pixel because uploadTextures creates two
                // half-byte ETC1 textures for them; e.g. a 256x256 image gives 32768 for type 1
                // and 65536 for type 0.
                pixelBytes = this.width * this.height / divisor;
            } else {
                final int channels = (this.imageType == 1 || this.imageType == 3) ? 3 : 4;
                pixelBytes = this.width * this.height * channels;
            }
            if (this.hasMipLevels) {
                // A mip chain adds 35 percent, e.g. 65536 becomes 65536 * 135 / 100 = 88473.
                pixelBytes = pixelBytes * 135 / 100;
            }
            this.totalBytes += pixelBytes;
            // Taken right after width and height are read, so it records how many bytes follow the
            // header.
            this.availableBytes = dis.available();
            dis.close();
            this.resourceName = filename;
            // Reserving only after parsing means a failed read reserves nothing.
            MemoryManager.reserve(this.memorySize);
        } catch (final Exception e) {
            e.printStackTrace(System.out);
            // Any Exception raised while reading above is reported as error code 1.
            throw new ErrorCodeException(1, "Don't load image " + filename);
        }
    }

    /**
     * The returned id must be read before the next call reuses glIdScratch.
     */
    public static int uploadBuffer(final AdaEGL20 gl, final int target, final ByteBuffer data) {
        // glBufferData takes its size from limit(), so the buffer must be flipped before this
        // call.
        gl.glGenBuffers(1, TextureFont.glIdScratch, 0);
        gl.glBindBuffer(target, TextureFont.glIdScratch[0]);
        gl.glBufferData(target, data.limit(), data, GLES20.GL_STATIC_DRAW);
        return TextureFont.glIdScratch[0];
    }

    public static void releaseBuffers(final AdaEGL20 gl) {
        // Resetting the id to zero lets the next draw upload the index buffer again.
        if (TextureFont.indexBufferId != 0) {
            TextureFont.glIdScratch[0] = TextureFont.indexBufferId;
            gl.glDeleteBuffers(1, TextureFont.glIdScratch, 0);
            TextureFont.indexBufferId = 0;
        }
        releaseTextures(gl);
    }

    public static void releaseTextures(final AdaEGL20 gl) {
        for (int i = 0; i < TextureFont.deletedObjects.size(); ++i) {
            final int[][] ids = (int[][]) TextureFont.deletedObjects.get(i);
            // Ids that were never generated are still zero, and GL ignores zero names in delete
            // calls.
            gl.glDeleteBuffers(ids[0].length, ids[0], 0);
            gl.glDeleteTextures(ids[1].length, ids[1], 0);
        }
        TextureFont.deletedObjects.clear();
    }

    public static void reserveIndexBuffer() {
        // Charges the 2048-byte index buffer to video memory.
        VideoMemory.reserve(TextureFont.indexBuffer.capacity());
    }

    public final void uploadTextures(final AdaEGL20 gl) {
        // Must run first, because the create methods read from VideoMemory.videoBuffer as
        // loadPixelData left it.
        this.loadPixelData();
        if (this.isCompressed) {
            this.textureId = this.createCompressedTexture(gl);
            if (this.imageType == 0 || this.imageType == 2) {
                // The second texture reads the data that follows the first, because
                // createCompressedTexture advances the buffer position past what it uploaded.
                this.secondTextureId = this.createCompressedTexture(gl);
            }
        } else {
            this.textureId = this.createTexture(gl);
        }
    }

    public int getHeight() {
        return this.height;
    }

    @Override
    public boolean equals(final Object o) {
        // Compares the hash codes of the resource name and a String argument; any other argument
        // type fails the cast.
        final String name = (String) o;
        return this.resourceName.hashCode() == name.hashCode();
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Uploads ETC1 data, half a byte per pixel, and restores the texture binding that was
     * active before.
     */
    public final int createCompressedTexture(final AdaEGL20 gl) {
        // Types 0 and 1 clamp to edge; other types repeat.
        final int wrapMode = (this.imageType == 1 || this.imageType == 0) ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT;
        // glIdScratch[0] holds the new id until the return below; bindTexture returns the binding
        // that is restored at the end.
        gl.glGenTextures(1, TextureFont.glIdScratch, 0);
        final int previousTexture = gl.bindTexture(GLES20.GL_TEXTURE_2D, TextureFont.glIdScratch[0]);
        if (!this.hasMipLevels) {
            gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapMode);
            gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapMode);
            // A single level takes width * height / 2 bytes, e.g. 8192 for 128x128.
            final int byteCount = this.width * this.height / 2;
            // The position is moved explicitly so that a following texture starts after this one's
            // data.
            final int nextDataOffset = VideoMemory.videoBuffer.position() + byteCount;
            gl.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, ETC1.ETC1_RGB8_OES, this.width, this.height, 0, byteCount, VideoMemory.videoBuffer);
            ((Buffer) VideoMemory.videoBuffer).position(nextDataOffset);
        } else {
            gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
            gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapMode);
            gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapMode);
            // Only width is used, for both dimensions of every level.
            int levelSize = this.width;
            int offset = VideoMemory.videoBuffer.position();
            int mipLevel = 0;
            // Upload each mip level, halving the size until it reaches zero
            while (levelSize > 0) {
                // ETC1 encodes 4x4 blocks, so levels below 4 still take one 8-byte block; e.g.
                // width 64 gives 2048, 512, 128, 32, 8, 8 and 8 bytes over seven levels.
                final int blockDim = Math.max(levelSize, 4);
                final int byteCount = blockDim * blockDim / 2;
                ((Buffer) VideoMemory.videoBuffer).position(offset);
                gl.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, mipLevel, ETC1.ETC1_RGB8_OES, levelSize, levelSize, 0, byteCount, VideoMemory.videoBuffer);
                ++mipLevel;
                levelSize /= 2;
                offset += byteCount;
            }
            ((Buffer) VideoMemory.videoBuffer).position(offset);
        }
        // Restores the earlier binding, so callers see no change in the bound texture.
        gl.bindTexture(GLES20.GL_TEXTURE_2D, previousTexture);
        return TextureFont.glIdScratch[0];
    }

    public TextureFont ensureLoaded(final AdaEGL20 gl) {
        if (this.textureId == 0) {
            // Pending deletions are processed before new data is uploaded.
            releaseTextures(gl);
            this.uploadTextures(gl);
            this.buildBuffers(gl);
        }
        return this;
    }

    public int getSliceY(final int index) {
        // Slot 4 of a group is its slice height and slot 3 its width.
        return this.quads[index * 6 + 4];
    }

    public int getSliceX(final int index) {
        return this.quads[index * 6 + 3];
    }

    /**
     * Uncompressed RGB for types 1 and 3, RGBA otherwise, one unsigned byte per
     * channel.
     */
    public final int createTexture(final AdaEGL20 gl) {
        final int wrapMode = (this.imageType == 1 || this.imageType == 0) ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT;
        // The format also sets the upload stride, so the pixel data must hold 3 or 4 bytes per
        // pixel to match.
        final int pixelFormat = (this.imageType == 1 || this.imageType == 3) ? GLES20.GL_RGB : GLES20.GL_RGBA;
        gl.glGenTextures(1, TextureFont.glIdScratch, 0);
        final int previousTexture = gl.bindTexture(GLES20.GL_TEXTURE_2D, TextureFont.glIdScratch[0]);
        gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapMode);
        gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapMode);
        // Reads from the buffer start, where the flip in loadPixelData left the position.
        gl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, this.width, this.height, 0, pixelFormat, GLES20.GL_UNSIGNED_BYTE, VideoMemory.videoBuffer);
        gl.bindTexture(GLES20.GL_TEXTURE_2D, previousTexture);
        return TextureFont.glIdScratch[0];
    }

    public int getSecondTexture(final AdaEGL20 gl) {
        if (this.textureId == 0) {
            this.uploadTextures(gl);
        }
        // Returns zero when the image has no second texture.
        return this.secondTextureId;
    }

    public int getFirstTexture(final AdaEGL20 gl) {
        if (this.textureId == 0) {
            this.uploadTextures(gl);
        }
        return this.textureId;
    }

    public final boolean loadPixelData() {
        // Caps the bytes copied at 4 per pixel whatever the type; the clear makes the data start
        // at position 0.
        int remaining = this.width * this.height * 4;
        ((Buffer) VideoMemory.videoBuffer).clear();
        // Non-mandatory, so this may evict but never fails.
        MemoryManager.ensureFree(remaining);
        final byte[] copyBuffer = new byte[16384];
        try {
            final DataInputStream dis = new DataInputStream(AdaResource.getResourceContent(this.resourceName));
            // Pixel data sits at the end of the resource, after the header read by the constructor
            dis.skipBytes(dis.available() - this.availableBytes);
            // Four bytes sit between the end of the header and the gzip stream.
            dis.readInt();
            final GZIPInputStream gzipStream = new GZIPInputStream(dis);
            // Reads at most 16 KB at a time and never past the cap.
            int readSize = Math.min(16384, remaining);
            int bytesRead;
            while ((bytesRead = gzipStream.read(copyBuffer, 0, readSize)) > 0) {
                VideoMemory.videoBuffer.put(copyBuffer, 0, bytesRead);
                remaining -= bytesRead;
                readSize = Math.min(16384, remaining);
                // Stops once the cap is met, even if the stream holds more data.
                if (remaining < 1) {
                    break;
                }
            }
            gzipStream.close();
            ((Buffer) VideoMemory.videoBuffer).flip();
            return true;
        } catch (final Exception e) {
            e.printStackTrace(System.out);
            // Read failures are reported as error code 4.
            throw new ErrorCodeException(4, "Don't load image " + this.resourceName);
        }
    }

    /**
     * Groups 0 to 8 form a 3x3 grid in row order: corners are drawn at native size, edges are
     * stretched along one axis and the center along both. The right column reuses the left width,
     * and the bottom row's height comes from group 6.
     */
    public static void drawNinePanel(final AdaEGL20 gl, final TextureFont texture, final float originX, final float originY, final float width, final float height, final int anchor) {
        final int leftW = texture.getSliceX(0);
        final int topH = texture.getSliceY(0);
        final int centerW = texture.getSliceX(1);
        final int edgeH = texture.getSliceY(3);
        final int innerW = texture.getSliceX(4);
        final int innerH = texture.getSliceY(4);
        final int bottomH = texture.getSliceY(6);
        final float drawX = originX + alignOffsetX(anchor, width);
        // The y alignment offset is added in the overlay pass and subtracted otherwise.
        final float drawY = RenderController.isOverlayPass() ? (originY + alignOffsetY(anchor, height)) : (originY - alignOffsetY(anchor, height));
        if (leftW > 0 && topH > 0) {
            texture.drawSlice(gl, 0, drawX, drawY);
            texture.drawSlice(gl, 2, drawX + width - leftW, drawY);
        }
        if (leftW > 0 && bottomH > 0) {
            final float bottomY = drawY + height - bottomH;
            texture.drawSlice(gl, 6, drawX, bottomY);
            texture.drawSlice(gl, 8, drawX + width - leftW, bottomY);
        }
        if (topH > 0 && centerW > 0) {
            gl.pushMatrix();
            gl.translate(leftW + drawX, drawY, 0.0f);
            // Example: width 100, leftW 10 and centerW 8 give a scale of 80 / 8 = 10.
            gl.scale((width - leftW * 2) / centerW, 1.0f, 1.0f);
            texture.drawQuads(gl, 1);
            // X scaling leaves this y translation unaffected, so group 7 lands height - bottomH
            // below the top row.
            gl.translate(0.0f, height - bottomH, 0.0f);
            texture.drawQuads(gl, 7);
            gl.popMatrix();
        }
        if (leftW > 0 && edgeH > 0) {
            gl.pushMatrix();
            gl.translate(drawX, drawY + topH, 0.0f);
            // The vertical edges stretch over the height left between the top and bottom rows.
            gl.scale(1.0f, (height - topH - bottomH) / edgeH, 1.0f);
            texture.drawQuads(gl, 3);
            gl.translate(width - leftW, 0.0f, 0.0f);
            texture.drawQuads(gl, 5);
            gl.popMatrix();
        }
        if (innerW > 0 && innerH > 0) {
            gl.pushMatrix();
            gl.translate(drawX + leftW, drawY + topH, 0.0f);
            gl.scale((width - leftW * 2) / innerW, (height - topH - bottomH) / innerH, 1.0f);
            texture.drawQuads(gl, 4);
            gl.popMatrix();
        }
    }

    public int getRectX(final int index) {
        return this.rects[index * 4];
    }

    public int getRectCount() {
        // Returns 0 after release, since rects is cleared there.
        return (this.rects != null) ? (this.rects.length / 4) : 0;
    }

    @Override
    public int getSize() {
        return this.totalBytes;
    }

    public int getRectY(final int index) {
        return this.rects[index * 4 + 1];
    }

    public int getRectWidth(final int index) {
        return this.rects[index * 4 + 2];
    }

    /**
     * Recursive: an entry may draw another group, each entry inside its own pushed matrix.
     */
    public void drawQuads(final AdaEGL20 gl, final int quadIndex) {
        if (this.quads == null) {
            return;
        }
        // A group index out of range draws nothing.
        if (quadIndex * 6 >= this.quads.length) {
            return;
        }
        final int vertexStart = this.quads[quadIndex * 6];
        // Slot 0 is already a float index; e.g. start 14 with 3 entries gives end 35 and entries
        // at 14, 21 and 28.
        final int vertexEnd = vertexStart + this.quads[quadIndex * 6 + 5] * 7;
        for (int v = vertexStart; v < vertexEnd; v += 7) {
            final int srcRect = (int) this.quadVertices[v];
            final int offsetX = (int) this.quadVertices[v + 1];
            final int offsetY = (int) this.quadVertices[v + 2];
            final float scaleX = this.quadVertices[v + 3];
            final float scaleY = this.quadVertices[v + 4];
            final float rotation = this.quadVertices[v + 5];
            final float alpha = this.quadVertices[v + 6];
            final float[] colorArray = gl.getColor();
            final float originalAlpha = colorArray[3];
            // Entries that would be nearly invisible, by their own alpha or the current color, are
            // skipped before any matrix push.
            if (alpha < 0.01f || originalAlpha < 0.01f) {
                continue;
            }
            if (alpha < 1.0f) {
                // The entry alpha multiplies the current color alpha, which is restored after the
                // entry draws.
                colorArray[3] = alpha * originalAlpha;
                gl.setColor(colorArray);
            }
            gl.pushMatrix();
            // Transforms apply translate, then rotate, then scale, each only when it is not the
            // identity.
            if (offsetX != 0 || offsetY != 0) {
                gl.translate(offsetX, offsetY, 0.0f);
            }
            if (rotation != 0.0f) {
                gl.rotate(rotation, 0.0f, 0.0f, 1.0f);
            }
            if (scaleX != 1.0f || scaleY != 1.0f) {
                gl.scale(scaleX, scaleY, 1.0f);
            }
            // Negative entries refer to another quad group, encoded as -(index + 1)
            if (srcRect < 0) {
                this.drawQuads(gl, -srcRect - 1);
            } else {
                this.draw(gl, srcRect);
            }
            if (alpha < 1.0f) {
                colorArray[3] = originalAlpha;
                gl.setColor(colorArray);
            }
            gl.popMatrix();
        }
    }

    public int getQuadCount() {
        return (this.quads != null) ? (this.quads.length / 6) : 0;
    }

    public static void drawFrame(final AdaEGL20 gl, final TextureFont texture, final int quadIndex, final float originX, final float originY, final float width, final float height, final int anchor) {
        final int quadWidth = texture.getSliceX(quadIndex);
        final int quadHeight = texture.getSliceY(quadIndex);
        // A size below 1 falls back to the group's own slice size, which gives a scale of 1.
        final float scaleW = (width < 1.0f) ? quadWidth : width;
        final float scaleH = (height < 1.0f) ? quadHeight : height;
        final float drawX = originX + alignOffsetX(anchor, scaleW);
        final float drawY = originY + alignOffsetY(anchor, scaleH);
        gl.pushMatrix();
        gl.translate(drawX, drawY, 0.0f);
        gl.scale(scaleW / quadWidth, scaleH / quadHeight, 1.0f);
        texture.drawQuads(gl, quadIndex);
        gl.popMatrix();
    }

    @Override
    public boolean isEvictable() {
        // True once the frame counter has passed the frame stamped by loadCached.
        return this.lastUsedFrame < GsManager.getFrameCount();
    }

    public static TextureFont loadCached(final String resourceName) {
        // Looked up by resource name; both paths stamp the current frame, so a new or reused image
        // is not evictable this frame.
        TextureFont font = (TextureFont) VideoMemory.findEntry(resourceName);
        if (font == null) {
            font = new TextureFont(resourceName);
            font.lastUsedFrame = GsManager.getFrameCount();
            VideoMemory.addEntry(font);
        } else {
            font.lastUsedFrame = GsManager.getFrameCount();
        }
        return font;
    }

    public final void buildBuffers(final AdaEGL20 gl) {
        ((Buffer) TextureFont.vertexScratch).clear();
        ((Buffer) TextureFont.texCoordScratch).clear();
        // Each rect becomes a quad from (0,0) to (width,height) with corners in the order
        // top-left, bottom-left, bottom-right, top-right, matched by the texture coordinates
        // below.
        for (int i = 0; i < this.rects.length; i += 4) {
            final float left = this.rects[i];
            final float top = this.rects[i + 1];
            final float right = this.rects[i + 2];
            final float bottom = this.rects[i + 3];
            TextureFont.vertexScratch.putFloat(0.0f);
            TextureFont.vertexScratch.putFloat(0.0f);
            TextureFont.vertexScratch.putFloat(0.0f);
            TextureFont.vertexScratch.putFloat(bottom);
            TextureFont.vertexScratch.putFloat(right);
            TextureFont.vertexScratch.putFloat(bottom);
            TextureFont.vertexScratch.putFloat(right);
            TextureFont.vertexScratch.putFloat(0.0f);
            // Example: rect 16,32,8,8 on a 64x64 image gives u from 0.25 to 0.375 and v from 0.5
            // to 0.625.
            final float u0 = left / this.width;
            final float v0 = top / this.height;
            final float u2 = (left + right) / this.width;
            final float v2 = (top + bottom) / this.height;
            TextureFont.texCoordScratch.putFloat(u0);
            TextureFont.texCoordScratch.putFloat(v0);
            TextureFont.texCoordScratch.putFloat(u0);
            TextureFont.texCoordScratch.putFloat(v2);
            TextureFont.texCoordScratch.putFloat(u2);
            TextureFont.texCoordScratch.putFloat(v2);
            TextureFont.texCoordScratch.putFloat(u2);
            TextureFont.texCoordScratch.putFloat(v0);
        }
        ((Buffer) TextureFont.vertexScratch).flip();
        ((Buffer) TextureFont.texCoordScratch).flip();
        this.vertexBufferId = uploadBuffer(gl, GLES20.GL_ARRAY_BUFFER, TextureFont.vertexScratch);
        // The first result is already stored before this second call reuses glIdScratch.
        this.texCoordBufferId = uploadBuffer(gl, GLES20.GL_ARRAY_BUFFER, TextureFont.texCoordScratch);
    }

    public int getRectHeight(final int index) {
        return this.rects[index * 4 + 3];
    }

    public void drawNumber(final AdaEGL20 gl, final int value, final int mode, final int spacing, final float originX, final float originY, final int anchor) {
        // digits[0] holds the digit count; the digit characters start at index 2
        final char[] digits = AppInfo.toDigits(value);
        final int digitCount = digits[0];
        // The width counts one extra slot for a negative value; e.g. slice width 10, spacing 2 and
        // -45 give 12 * 3 - 2 = 34.
        final int totalWidth = (this.getSliceX(0) + spacing) * (digitCount + ((value < 0) ? 1 : 0)) - spacing;
        float drawX = originX + alignOffsetX(anchor, totalWidth);
        final float drawY = RenderController.isOverlayPass() ? (originY + alignOffsetY(anchor, this.getSliceY(0))) : (originY - alignOffsetY(anchor, this.getSliceY(0)));
        final int stride = this.getSliceX(0) + spacing;
        if (mode == 1) {
            // Mode 1 draws a sign glyph first: group 10 for a negative value, 11 otherwise.
            this.drawSlice(gl, (value < 0) ? 10 : 11, drawX, drawY);
            drawX += stride;
        }
        for (int i = 0; i < digitCount; ++i, drawX += stride) {
            // Digit characters map to groups 0-9.
            this.drawSlice(gl, digits[i + 2] - 48, drawX, drawY);
        }
    }

    public void drawText(final AdaEGL20 gl, final String text, final int spacing, final float originX, final float originY, final int anchor) {
        if (text == null) {
            return;
        }
        // The highest group index a character may map to.
        final int maxGlyph = this.quads.length / 6 - 1;
        final int length = text.length();
        final int totalWidth = (this.getSliceX(0) + spacing) * length - spacing;
        float drawX = originX + alignOffsetX(anchor, totalWidth);
        final float drawY = RenderController.isOverlayPass() ? (originY + alignOffsetY(anchor, this.getSliceY(0))) : (originY - alignOffsetY(anchor, this.getSliceY(0)));
        final int stride = this.getSliceX(0) + spacing;
        for (int i = 0; i < length; ++i) {
            final char ch = text.charAt(i);
            // Glyphs 0-11 start at '0'; glyph 12 onwards starts at 'a'
            int glyphIndex = ch - '0';
            if (glyphIndex > 11) {
                glyphIndex = ch - 'U';
            }
            // Characters that map outside 0..maxGlyph, such as space or 'A', are skipped without
            // advancing.
            if (glyphIndex >= 0 && glyphIndex <= maxGlyph) {
                this.drawSlice(gl, glyphIndex, drawX, drawY);
                drawX += stride;
            }
        }
    }

    public void drawSlice(final AdaEGL20 gl, final int quadIndex, final float x, final float y) {
        // A matrix is pushed only for a non-zero offset.
        final boolean needsMatrix = x != 0.0f || y != 0.0f;
        if (needsMatrix) {
            gl.pushMatrix();
            gl.translate(x, y, 0.0f);
        }
        if (RenderController.isOpaquePass()) {
            // In the opaque pass the slice is queued with RenderController instead of being drawn.
            RenderController.queueSlice(gl, this, quadIndex);
        } else {
            this.drawQuads(gl, quadIndex);
        }
        if (needsMatrix) {
            gl.popMatrix();
        }
    }

    public void draw(final AdaEGL20 gl, final int quadIndex) {
        final RenderState state = ShaderRegistry.getCurrent();
        if (RenderState.isDrawingDisabled()) {
            return;
        }
        if (this.rects == null) {
            return;
        }
        if (TextureFont.indexBufferId == 0) {
            // The shared index buffer is uploaded once, by whichever image draws first.
            TextureFont.indexBufferId = uploadBuffer(gl, GLES20.GL_ELEMENT_ARRAY_BUFFER, TextureFont.indexBuffer);
        }
        if (this.textureId == 0) {
            this.uploadTextures(gl);
        }
        if (this.vertexBufferId == 0) {
            this.buildBuffers(gl);
        }
        final GlyphBounds data = AppInfo.obtainGlyphBounds();
        data.texture = this.textureId;
        data.secondTexture = this.secondTextureId;
        data.positionBuffer = this.vertexBufferId;
        data.texCoordBuffer = this.texCoordBufferId;
        data.indexBuffer = TextureFont.indexBufferId;
        // Byte offset into the index buffer: each rect has four short indices, 8 bytes, so rect 3
        // starts at byte 24.
        data.indexOffset = quadIndex * 8;
        // The flag tells the state whether a second texture is present; only compressed types 0
        // and 2 set one.
        state.drawIndexedWithMode(gl, data, data.secondTexture > 0);
    }

    @Override
    public void release() {
        // Ids are queued only once, since rects is set to null below and the check fails on a
        // repeat call.
        if (this.rects != null) {
            TextureFont.deletedObjects.appendLast(new int[][]{{this.vertexBufferId, this.texCoordBufferId}, {this.textureId, this.secondTextureId}});
        }
        this.rects = null;
        this.quads = null;
        this.quadVertices = null;
        // Returns the reserved header bytes to the budget; zeroing below keeps a second release
        // from returning them twice.
        MemoryManager.addUsage(this.memorySize);
        this.memorySize = 0;
        this.totalBytes = 0;
    }

    public static float alignOffsetX(final int alignment, final float extent) {
        // Anchors 1, 8 and 5 center horizontally; 2, 3 and 4 shift by the full extent; any other
        // anchor leaves x unchanged.
        if (alignment == 1 || alignment == 8 || alignment == 5) {
            return -extent / 2.0f;
        }
        if (alignment == 2 || alignment == 3 || alignment == 4) {
            return -extent;
        }
        return 0.0f;
    }

    public static float alignOffsetY(final int alignment, final float extent) {
        // Anchors 7, 8 and 3 center vertically and 6, 5 and 4 shift by the full extent; e.g.
        // anchor 4 with extent 100 gives -100 on both axes.
        if (alignment == 7 || alignment == 8 || alignment == 3) {
            return -extent / 2.0f;
        }
        if (alignment == 6 || alignment == 5 || alignment == 4) {
            return -extent;
        }
        return 0.0f;
    }
}
