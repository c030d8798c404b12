package engine7.engine.detail;

import engine7.adapter.AdaEGL20;
import engine7.adapter.AdaResource;
import engine7.common.AppInfo;
import engine7.common.NumVector;
import engine7.common.ObjVector;
import engine7.engine.ErrorCodeException;
import engine7.engine.GsManager;
import engine7.engine.MemoryManager;
import engine7.engine.RenderController;
import engine7.engine.ResourceModule;
import engine7.engine.ShaderRegistry;
import engine7.engine.TextureFont;
import engine7.extend.BaseEffect;
import engine7.extend.NavMesh;
import engine7.ext.Matrix;
import engine7.ext.Vector3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

/**
 * Mesh loaded from a version-120 resource, either a NavMesh or geometry. For geometry, the
 * constructor keeps only the header and part table. Vertex data is read from the file again,
 * decoded and uploaded to GL buffers on first draw.
 */
public class Mesh implements Cacheable {
    /**
     * Values of the OpenGL ES enums of the same names.
     */
    private static final int GL_ONE = 1;
    private static final int GL_SRC_COLOR = 768;
    private static final int GL_SRC_ALPHA = 770;
    private static final int GL_ONE_MINUS_SRC_ALPHA = 771;
    private static final int GL_DST_COLOR = 774;
    private static final int GL_BLEND = 3042;
    private static final int GL_ARRAY_BUFFER = 34962;

    public static ObjVector batch = new ObjVector();
    public static Vector3 tempCenter = new Vector3();
    // Buffer ids of released meshes, deleted later on the GL thread
    public static ObjVector deletedBuffers = new ObjVector();
    public String resourceName;
    public int[] triangles;
    public short[] boneData;
    public int[][] boneMap;
    public boolean hasNormals;
    public boolean hasColors;
    public boolean hasBlend;
    public int payloadOffset;
    public int lastUsedFrame;
    public int cpuBytes;

    public Vector3 center;
    public float radius;
    public boolean hasJoints;
    public NavMesh extension;

    public int indexBuffer;
    public int vertexBuffer;
    public int normalBuffer;
    public int uvBuffer;
    public int colorBuffer;
    public int memBytes;

    public Mesh(String resource) {
        // The resource stream is closed on every way out, a failed read included.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(resource)))) {
            MemoryManager.ensureFree(in.available() * 2);
            if (in.readInt() != 120) throw new RuntimeException("Mesh version error " + resource);
            // A NavMesh returns early: no geometry fields are set and nothing is reserved.
            if (in.readBoolean()) {
                extension = new NavMesh(in);
                memBytes = extension.getMemorySize();
                in.close();
                this.resourceName = resource;
                return;
            } else {
                hasNormals = in.readBoolean();
                hasColors = in.readBoolean();
                hasBlend = in.readBoolean();
                center = new Vector3(in.readFloat(), in.readFloat(), in.readFloat());
                radius = in.readFloat();
                // Geometry is read later from this position when the buffers are uploaded
                payloadOffset = in.available();
                // The counts below are skipped by their packed sizes: 6 bytes per vertex, 3 per
                // normal, 4 per UV, 4 per color and 6 per index triple. cpuBytes counts them at
                // their decoded float or int sizes.
                float[] xyzOData = new float[3];
                float[] xyzSData = new float[3];
                for (int i = 0; i < 3; i++) {
                    xyzOData[i] = in.readFloat();
                    xyzSData[i] = in.readFloat();
                }
                int vertexCount = in.readInt();
                cpuBytes += vertexCount * 3 * 4;
                in.skipBytes(vertexCount * 6);
                int normalCount = in.readInt();
                cpuBytes += normalCount * 3 * 4;
                in.skipBytes(normalCount * 3);
                float[] uvOData = new float[2];
                float[] uvSData = new float[2];
                for (int i = 0; i < 2; i++) {
                    uvOData[i] = in.readFloat();
                    uvSData[i] = in.readFloat();
                }
                int uvCount = in.readInt();
                cpuBytes += uvCount * 2 * 4;
                in.skipBytes(uvCount * 4);
                int colorCount = in.readInt();
                cpuBytes += colorCount * 4 * 4;
                in.skipBytes(colorCount * 4);
                int indexCount = in.readInt();
                cpuBytes += indexCount * 3 * 4;
                in.skipBytes(indexCount * 6);

                // Each part is three ints (label index, first triangle, triangle count) followed
                // by a short-prefixed list of bone indices stored as signed bytes.
                int partCount = in.readInt();
                triangles = new int[partCount * 3];
                boneMap = new int[partCount][];
                hasJoints = colorCount > 0;
                for (int n = 0; n < triangles.length; ) {
                    for (int i = 0; i < 3; i++)
                        triangles[n++] = in.readInt();
                    int boneCount = in.readShort();
                    int boneArray[] = new int[boneCount];
                    for (int i = 0; i < boneCount; i++)
                        boneArray[i] = in.readByte();
                    // n has already moved past the three ints, so n / 3 - 1 is the current part.
                    boneMap[(n / 3) - 1] = boneArray;
                }
                memBytes += triangles.length * 2;
                int vertexBoneCount = in.readInt();
                boneData = new short[vertexBoneCount];
                for (int n = 0; n < boneData.length; n++)
                    boneData[n] = in.readShort();
                memBytes += boneData.length * 2;
            }
            in.close();
            this.resourceName = resource;
            MemoryManager.reserve(memBytes);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new ErrorCodeException(1, "Don't load " + resource);
        }
    }

    public static void drawCurrent(AdaEGL20 gl, float offset) {
        // Labels are drawn only in the opaque pass and only when a current label is set.
        if (!RenderController.isOpaquePass()) return;
        String fntName = RenderController.getCurrentLabel();
        if (fntName == null) return;
        TextureFont font = TextureFont.loadCached(fntName);
        gl.pushMatrix();
        // offset is divided by the rect width of glyph 0. The push/pop pair restores the matrix
        // after prepareLabel.
        if (AppInfo.prepareLabel(gl, offset / font.getRectWidth(0), RenderController.getCurrentLayer() + 1)) {
            font = TextureFont.loadCached(fntName);
            RenderController.queueSlice(gl, font, 0);
        }
        gl.popMatrix();
    }

    public static void flushBuffers(AdaEGL20 gl) {
        deleteBuffers(gl);
    }

    public static void deleteBuffers(AdaEGL20 gl) {
        // Arrays may hold 0 for absent normal or color buffers, and glDeleteBuffers ignores 0.
        for (int i = 0; i < deletedBuffers.size(); i++) {
            int buffers[] = (int[]) deletedBuffers.get(i);
            gl.glDeleteBuffers(buffers.length, buffers, 0);
        }
        deletedBuffers.clear();
    }

    public NavMesh getExtension() {
        return extension;
    }

    public boolean hasNormals() {
        return hasNormals;
    }

    /**
     * this.boneData is the short table from the file. The boneData parameter is the pose block,
     * which is null for unskinned draws.
     */
    public void render(AdaEGL20 gl, FloatBlockPool boneData, String[] labels) {
        float[] color = gl.getColor();
        if (color[3] < 0.01f) return;
        if (!isInView(gl, boneData)) return;
        // Translucent meshes, and lit meshes without colors or blend, are queued. The rest draw
        // now, in the multiplicative pass when normals, colors and blend are all present.
        if (color[3] < 1f || (hasNormals && !hasColors && !hasBlend))
            RenderController.queueMesh(gl, this, boneData, labels);
        else {
            drawMesh(gl, boneData, labels, hasNormals && hasColors && hasBlend);
            // Non-empty bone data must hold at least 8 entries. The label offset is twice the
            // larger of entries 5 and 7, so 3 and 8 give 16.
            if (boneData == null && this.boneData.length > 0) {
                int boneIndex = this.boneData[5];
                if (this.boneData[7] > boneIndex) boneIndex = this.boneData[7];
                drawCurrent(gl, (boneIndex * 2));
            }

        }
    }

    @Override
    public int getSize() {
        return cpuBytes;
    }

    public static Mesh getMesh(String mesh) {
        // Every lookup stamps the current frame, so a mesh used this frame is not evictable.
        Mesh m = (Mesh) VideoMemory.findEntry(mesh);
        if (m == null) {
            m = new Mesh(mesh);
            m.lastUsedFrame = GsManager.getFrameCount();
            VideoMemory.addEntry(m);
        } else
            m.lastUsedFrame = GsManager.getFrameCount();
        return m;
    }

    @Override
    public boolean equals(Object o) {
        String s = (String) o;
        return resourceName.hashCode() == s.hashCode();
    }

    @Override
    public boolean isEvictable() {
        return lastUsedFrame < GsManager.getFrameCount();
    }

    public final void uploadBuffers(AdaEGL20 gl) {
        // The resource stream is closed on every way out, a failed read included.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(resourceName)))) {
            MemoryManager.ensureFree(in.available() * 2);
            // Font textures and other graphics are released before any buffer is created.
            TextureFont.releaseTextures(gl);
            ResourceModule.releaseGraphics(gl);
            // Positions the stream where the constructor recorded payloadOffset.
            in.skipBytes(in.available() - payloadOffset);
            float[] xyzOData = new float[3];
            float[] xyzSData = new float[3];
            for (int i = 0; i < 3; i++) {
                xyzOData[i] = in.readFloat();
                xyzSData[i] = in.readFloat();
            }
            int vertexCount = in.readInt();
            VideoMemory.videoBuffer.clear();
            for (int i = 0; i < vertexCount; i++)
                for (int d = 0; d < 3; d++) {
                    // Each axis is dequantized as origin + scale × short: origin 1.0, scale 0.01
                    // and 250 give 3.5.
                    float value = xyzOData[d] + (xyzSData[d] * in.readShort());
                    VideoMemory.videoBuffer.putFloat(value);
                }
            VideoMemory.videoBuffer.flip();
            vertexBuffer = TextureFont.uploadBuffer(gl, GL_ARRAY_BUFFER, VideoMemory.videoBuffer);

            int normalCount = in.readInt();
            VideoMemory.videoBuffer.clear();
            for (int i = 0; i < normalCount; i++)
                for (int d = 0; d < 3; d++) {
                    // Normal components are signed bytes times 1/128, so 64 gives 0.5 and -128
                    // gives -1.0.
                    float value = in.readByte() * 0.0078125f;
                    VideoMemory.videoBuffer.putFloat(value);
                }
            VideoMemory.videoBuffer.flip();
            // Normal and color buffers are created only when data is present. Otherwise their ids
            // stay 0.
            if (VideoMemory.videoBuffer.limit() > 0)
                normalBuffer = TextureFont.uploadBuffer(gl, GL_ARRAY_BUFFER, VideoMemory.videoBuffer);

            float[] uvOData = new float[2];
            float[] uvSData = new float[2];
            for (int i = 0; i < 2; i++) {
                uvOData[i] = in.readFloat();
                uvSData[i] = in.readFloat();
            }

            int uvCount = in.readInt();
            VideoMemory.videoBuffer.clear();
            for (int i = 0; i < uvCount; i++)
                for (int d = 0; d < 2; d++) {
                    float value = uvOData[d] + (uvSData[d] * in.readShort());
                    VideoMemory.videoBuffer.putFloat(value);
                }
            VideoMemory.videoBuffer.flip();
            uvBuffer = TextureFont.uploadBuffer(gl, GL_ARRAY_BUFFER, VideoMemory.videoBuffer);

            int colorCount = in.readInt();
            VideoMemory.videoBuffer.clear();
            for (int i = 0; i < colorCount; i++)
                for (int d = 0; d < 4; d++) {
                    float value = in.readByte();
                    // Components 1 and 3 are scaled by 0.01, while components 0 and 2 keep the raw
                    // byte. (5, 50, -3, 100) becomes (5, 0.5, -3, 1.0).
                    if ((d & 0x01) == 1)
                        value *= 0.01f;
                    VideoMemory.videoBuffer.putFloat(value);
                }
            VideoMemory.videoBuffer.flip();
            if (VideoMemory.videoBuffer.limit() > 0)
                colorBuffer = TextureFont.uploadBuffer(gl, GL_ARRAY_BUFFER, VideoMemory.videoBuffer);

            int indexCount = in.readInt();
            VideoMemory.videoBuffer.clear();
            for (int i = 0; i < indexCount; i++)
                for (int d = 0; d < 3; d++) {
                    // Indices stay shorts, three per triangle, so one triangle takes 6 bytes.
                    // fillBatch uses that factor for indexOffset.
                    VideoMemory.videoBuffer.putShort(in.readShort());
                }
            VideoMemory.videoBuffer.flip();
            indexBuffer = TextureFont.uploadBuffer(gl, GL_ARRAY_BUFFER, VideoMemory.videoBuffer);
            in.close();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new ErrorCodeException(1, "Don't load " + resourceName);
        }
    }

    public boolean isInView(AdaEGL20 gl, FloatBlockPool boneData) {
        Matrix mvp = gl.getViewModelMatrix();
        // The bounding radius is scaled by the length of the matrix column (m01, m11, m21), so a
        // uniform scale of 2 doubles it.
        float radiusMul = (float) Math.sqrt(mvp.m01 * mvp.m01 + mvp.m11 * mvp.m11 + mvp.m21 * mvp.m21);
        // tempCenter is shared scratch, so center itself is never modified.
        mvp.transform(tempCenter.set(center));
        return RenderController.isVisible(tempCenter, radius * radiusMul);
    }

    public void writeBoneData(NumVector target) {
        if (boneData.length < 1) return;
        BaseEffect.appendFrame(target, boneData, 0, 7);
    }

    public void drawMesh(AdaEGL20 gl, FloatBlockPool boneData, String[] labels, boolean multiPass) {
        RenderState shader = ShaderRegistry.getCurrent();
        // Returns before any GL state is touched.
        if (RenderState.isDrawingDisabled()) return;
        boolean isAddBlend = gl.isAddBlend();
        if (multiPass) {
            // DST_COLOR, SRC_COLOR blending gives 2 × src × dst. Depth writes are off so this pass
            // leaves the depth buffer unchanged.
            gl.glBlendFunc(GL_DST_COLOR, GL_SRC_COLOR);
            gl.setAddBlend(false);
            gl.glEnable(GL_BLEND);
            gl.glDepthMask(false);
        }
        boolean isTextureKnown = fillBatch(gl, boneData, labels);
        if (boneData == null)
            shader.drawBatchWithOffset(gl, batch, hasNormals, hasColors, hasBlend, isTextureKnown);
        else
            shader.drawBatch(gl, batch, hasNormals, hasColors, hasBlend, isTextureKnown);
        if (multiPass) {
            // The blend function is restored from the add-blend flag, but blending is always
            // disabled and depth writes always re-enabled afterward.
            if (!isAddBlend)
                gl.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
            else
                gl.glBlendFunc(GL_SRC_ALPHA, GL_ONE);
            gl.setAddBlend(isAddBlend);
            gl.glDisable(GL_BLEND);
            gl.glDepthMask(true);
        }
    }

    public final boolean fillBatch(AdaEGL20 gl, FloatBlockPool boneData, String[] labels) {
        int triCount = triangles.length / 3;
        batch.clear();
        // Buffers are uploaded lazily on the first draw.
        if (vertexBuffer == 0) uploadBuffers(gl);
        boolean isTextureKnown = false;
        for (int i = 0; i < triCount; i++) {
            // One batch entry per part.
            GlyphBounds mb = AppInfo.obtainGlyphBounds();
            batch.append(mb);
            int triIndex = i * 3;
            // Part (2, 10, 4) draws labels[2] from byte offset 60 with 12 indices.
            int indexOffset = triangles[triIndex + 1] * 6;
            int indexCount = triangles[triIndex + 2] * 3;
            TextureFont fnt = TextureFont.loadCached(labels[triangles[triIndex]]);
            mb.texture = fnt.getFirstTexture(gl);
            mb.secondTexture = fnt.getSecondTexture(gl);
            if (boneData != null) {
                int[] bones = boneMap[i];
                System.arraycopy(bones, 0, mb.boneMap, 0, bones.length);
                mb.boneMapCount = bones.length;
                int validCount = 0;
                for (int n = 0; n < bones.length; n++)
                    if (bones[n] >= 0) {
                        // Copies the n-th 4×4 matrix of the pose block into the slot named by the
                        // bone index, skipping negative indices. Bones {3, -1, 0} fill slot 3 from
                        // matrix 0 and slot 0 from matrix 2, giving a count of 2. A 1024-float
                        // block holds 64 matrices.
                        System.arraycopy(boneData.getValues(), n * 16, mb.boneMatrices, bones[n] * 16, 16);
                        validCount++;
                    }
                mb.boneCount = validCount;
            }
            mb.positionBuffer = vertexBuffer;
            mb.normalBuffer = normalBuffer;
            mb.texCoordBuffer = uvBuffer;
            mb.boneBuffer = colorBuffer;
            mb.indexBuffer = indexBuffer;
            mb.indexOffset = indexOffset;
            mb.indexCount = indexCount;
        }
        // Taken from the first part only.
        if (((GlyphBounds) batch.get(0)).secondTexture > 0) isTextureKnown = true;
        return isTextureKnown;
    }

    @Override
    public void release() {
        // Deletion needs the GL thread, so ids are only queued here for deleteBuffers.
        if (vertexBuffer != 0)
            deletedBuffers.appendLast(new int[]{vertexBuffer, normalBuffer, uvBuffer, colorBuffer, indexBuffer});
        extension = null;
        triangles = null;
        boneMap = null;
        // Afterwards getSize returns 0.
        MemoryManager.addUsage(memBytes);
        memBytes = 0;
        cpuBytes = 0;
    }
}
