/*
 * Draws glyph and mesh geometry through GL ES 2.0 and caches the bound program, buffers and
 * textures so that redundant GL calls are skipped. Every draw method first picks a program through
 * useShaderForKind and useProgram. useProgram links a Program the first time it is used, looks up
 * its uniform and attribute locations (cached per GL program id), copies them into this object and
 * sets every last-bound cache back to -1. The bind helpers then compare against those caches
 * before binding. The static setArg helpers write shader arguments into the adapter's arrays, and
 * the second slot of argument 3 is later read by drawBatchWithOffset.
 */
package engine7.engine.detail;

import android.opengl.GLES20;

import engine7.adapter.AdaEGL20;
import engine7.common.HashMap;
import engine7.common.ObjVector;
import engine7.engine.ErrorCodeException;
import engine7.ext.Program;

import java.nio.ByteBuffer;

public abstract class RenderState {
    /**
     * The flag is static, so it is shared by every RenderState instance.
     */
    public static boolean drawingDisabled = false;

    public int skeletonMapLoc;
    public int skeletonLoc;
    public int particleLoc;
    public int cameraEyeLoc;
    public int positionAttr;
    public int textureAttr;
    public int boneAttr;
    public int normalAttr;
    /**
     * Maps a ProgramKey holding a GL program id to the ProgramLocations looked up for that
     * program.
     */
    public HashMap programCache = new HashMap();
    /**
     * This key is reused for every lookup to avoid allocating. Because withValue mutates it, it is
     * never stored as a map key.
     */
    public ProgramKey probeKey = new ProgramKey(0);
    public HashMap programs = new HashMap();
    /**
     * An empty name means no program is current, so the next useProgram call goes through the full
     * bind path.
     */
    public String currentProgramName = "";
    /**
     * Each field holds the GL name bound last, and -1 forces the next bind. The position buffer is
     * cached in lastBoneBuffer and the bone buffer in lastPositionBuffer, so changes must keep
     * that pairing.
     */
    public int lastTexture = -1;
    public int lastSecondTexture = -1;
    public int lastNormalBuffer = -1;
    public int lastPositionBuffer = -1;
    public int lastBoneBuffer = -1;
    public int lastTexCoordBuffer = -1;
    public int lastIndexBuffer = -1;

    public static void setDrawingDisabled(boolean on) {
        drawingDisabled = on;
    }

    public static boolean isDrawingDisabled() {
        return drawingDisabled;
    }

    public void clearProgramName() {
        currentProgramName = "";
    }

    /**
     * Needs a skinning program already current, as drawBatch arranges. It uploads gs.boneCount 4x4
     * matrices and the bone map, then binds 3-component positions, 2-component texture coordinates
     * and a 4-float bone attribute before drawing indexCount indices.
     */
    public void drawIndexed(AdaEGL20 egl, GlyphBounds gs) {
        egl.glUniformMatrix4fv(skeletonLoc, gs.boneCount, false, gs.boneMatrices, 0);
        egl.glUniform1iv(skeletonMapLoc, gs.boneMapCount, gs.boneMap, 0);
        bindPositionBuffer(egl, gs.positionBuffer, 3);
        bindTexCoordBuffer(egl, gs.texCoordBuffer);
        // glVertexAttribPointer captures whichever GL_ARRAY_BUFFER is bound when it is called, so
        // each attribute needs its own bind-then-pointer step.
        if (lastPositionBuffer != gs.boneBuffer) {
            egl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, gs.boneBuffer);
            egl.glVertexAttribPointer(boneAttr, 4, GLES20.GL_FLOAT, false, 0, 0);
            lastPositionBuffer = gs.boneBuffer;
        }
        bindIndexBuffer(egl, gs.indexBuffer);
        bindTextures(egl, gs.texture, gs.secondTexture);
        egl.checkStateApply();
        egl.glDrawElements(GLES20.GL_TRIANGLES, gs.indexCount, GLES20.GL_UNSIGNED_SHORT, gs.indexOffset);
    }

    /**
     * Draws 2D positions without indices using quadrangle1, and uses indexCount as the vertex
     * count.
     */
    public void draw(AdaEGL20 egl, GlyphBounds gs) {
        useShaderForKind(egl, 6, true);
        bindPositionBuffer(egl, gs.positionBuffer, 2);
        bindTexCoordBuffer(egl, gs.texCoordBuffer);
        // The element buffer is unbound and its cache set to -1, so the next indexed draw binds
        // its buffer again.
        egl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        lastIndexBuffer = -1;
        bindTextures(egl, gs.texture, 0);
        egl.checkStateApply();
        egl.glDrawArrays(GLES20.GL_TRIANGLES, 0, gs.indexCount);
    }

    public static void setArg0Vec3(AdaEGL20 egl, float x, float y, float z) {
        float[] as = egl.getArg(0);
        as[0] = x;
        as[1] = y;
        as[2] = z;
        egl.setArg(0, as);
    }

    public static float[] getArg1(AdaEGL20 egl) {
        return egl.getArg(1);
    }

    /**
     * Always draws 4 indices as a triangle fan, one quad. indexCount is not used.
     */
    public void drawIndexedFan(AdaEGL20 egl, GlyphBounds gs) {
        bindPositionBuffer(egl, gs.positionBuffer, 2);
        bindTexCoordBuffer(egl, gs.texCoordBuffer);
        bindIndexBuffer(egl, gs.indexBuffer);
        bindTextures(egl, gs.texture, gs.secondTexture);
        egl.checkStateApply();
        egl.glDrawElements(GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, gs.indexOffset);
    }

    /**
     * Uses the skeleton program. When quad2 is set, back faces are culled for the batch and
     * culling is switched off again afterwards.
     */
    public void drawBatch(AdaEGL20 egl, ObjVector v, boolean quad1, boolean quad2, boolean dither, boolean colorShade) {
        useShaderForKind(egl, 1, colorShade);
        if (quad2) {
            egl.glEnable(GLES20.GL_CULL_FACE);
            egl.glCullFace(GLES20.GL_BACK);
        }
        // With neither flag set and a current alpha below 1, a first pass writes only the alpha
        // channel for every glyph, and the full-color pass follows.
        if (!quad1 && !quad2 && egl.getColor()[3] < 1.0F) {
            egl.glColorMask(false, false, false, true);
            for (int i = 0; i < v.size(); i++) {
                drawIndexed(egl, (GlyphBounds)v.get(i));
            }
            egl.glColorMask(true, true, true, true);
        }
        for (int i = 0; i < v.size(); i++) {
            drawIndexed(egl, (GlyphBounds)v.get(i));
        }
        if (quad2) {
            egl.glDisable(GLES20.GL_CULL_FACE);
        }
    }

    /**
     * setArg is called only when a component actually changed.
     */
    public static void setArg1Vec2(AdaEGL20 egl, float sx, float sy) {
        float[] as = egl.getArg(1);
        if (as[0] != sx || as[1] != sy) {
            as[0] = sx;
            as[1] = sy;
            egl.setArg(1, as);
        }
    }

    public void bindTexCoordBuffer(AdaEGL20 egl, int texBuff) {
        if (lastTexCoordBuffer != texBuff) {
            egl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texBuff);
            egl.glVertexAttribPointer(textureAttr, 2, GLES20.GL_FLOAT, false, 0, 0);
            lastTexCoordBuffer = texBuff;
        }
    }

    /**
     * The alpha argument comes first in the parameter list but is stored last, giving the order r,
     * g, b, a.
     */
    public static void setArg2Vec4(AdaEGL20 egl, float a, float r, float g, float b) {
        float[] as = egl.getArg(2);
        as[0] = r;
        as[1] = g;
        as[2] = b;
        as[3] = a;
        egl.setArg(2, as);
    }

    /**
     * The second slot holds brightness minus depth. For example, depth 0.25 and brightness 1.0
     * give [1.0, 0.75]. drawBatchWithOffset reads that slot to decide on the lightmap program.
     */
    public static void setArg34(AdaEGL20 egl, float depth, float brightness, float r, float g, float b) {
        float[] f1 = egl.getArg(3);
        f1[0] = brightness;
        f1[1] = brightness - depth;
        egl.setArg(3, f1);

        float[] f2 = egl.getArg(4);
        f2[0] = r;
        f2[1] = g;
        f2[2] = b;
        f2[3] = 1.0F;
        egl.setArg(4, f2);
    }

    /**
     * Uploads two vec4 values per particle and draws six vertices (two triangles) per particle, so
     * 10 particles send 20 vec4 values and draw 60 vertices.
     */
    public void drawParticles(AdaEGL20 egl, GlyphBounds gs) {
        egl.glUniform4fv(particleLoc, gs.particleCount * 2, gs.particleData, 0);
        bindPositionBuffer(egl, gs.positionBuffer, 3);
        bindTexCoordBuffer(egl, gs.texCoordBuffer);
        bindTextures(egl, gs.texture, gs.secondTexture);
        egl.checkStateApply();
        egl.glDrawArrays(GLES20.GL_TRIANGLES, 0, gs.particleCount * 6);
    }

    public void bindNormalBuffer(AdaEGL20 egl, int normBuff) {
        if (lastNormalBuffer != normBuff) {
            egl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, normBuff);
            egl.glVertexAttribPointer(normalAttr, 3, GLES20.GL_FLOAT, false, 0, 0);
            lastNormalBuffer = normBuff;
        }
    }

    /**
     * Only registers the sources. The GL program is created the first time useProgram selects this
     * name.
     */
    public void addProgram(String name, String vertSource, String fragSource) {
        Program p = new Program(programName(), name, vertSource, fragSource);
        programs.put(name, p);
    }

    /**
     * Programs that were never selected still hold id 0 and are skipped.
     */
    public void deletePrograms(AdaEGL20 egl) {
        HashMap.HashIterator it = programs.values();
        while (it.hasNext()) {
            Program p = (Program)it.next();
            if (p.program != 0) {
                egl.deleteProgram(p);
            }
        }
    }

    /**
     * Both units are rebound when either texture changed. A tex1 of 0 leaves unit 1 untouched.
     */
    public void bindTextures(AdaEGL20 egl, int tex0, int tex1) {
        if (lastTexture != tex0 || lastSecondTexture != tex1) {
            egl.glActiveTexture(GLES20.GL_TEXTURE0);
            egl.bindTexture(GLES20.GL_TEXTURE_2D, tex0);
            if (tex1 != 0) {
                egl.glActiveTexture(GLES20.GL_TEXTURE1);
                egl.bindTexture(GLES20.GL_TEXTURE_2D, tex1);
            }
            lastTexture = tex0;
            lastSecondTexture = tex1;
        }
    }

    public void useProgram(AdaEGL20 egl, String progName) {
        // The names are compared by hashCode, and a match returns early without touching any
        // cache.
        if (currentProgramName != null && currentProgramName.hashCode() == progName.hashCode()) {
            return;
        }
        currentProgramName = progName;
        Program prog = (Program)programs.get(currentProgramName);
        if (prog == null) {
            // The message carries both the subclass's programName and the requested name.
            throw new ErrorCodeException(2, "Invalid program name " + programName() + ":" + progName);
        }
        if (prog.program == 0) {
            egl.createProgram(prog);
        }
        int progId = prog.program;
        egl.setProgram(progId);

        // The probe key avoids an allocation on every switch. Only a miss stores a freshly created
        // key, because the probe is mutated on the next call.
        ProgramKey key = probeKey.withValue(progId);
        ProgramLocations locations = (ProgramLocations)programCache.get(key);
        if (locations == null) {
            locations = new ProgramLocations(egl, progId);
            programCache.put(new ProgramKey(progId), locations);
        }
        locations.applyTo(this);

        // The attribute locations now belong to the new program, so every buffer and texture must
        // be bound again.
        lastTexture = -1;
        lastNormalBuffer = -1;
        lastPositionBuffer = -1;
        lastBoneBuffer = -1;
        lastTexCoordBuffer = -1;
        lastIndexBuffer = -1;
    }

    public void drawBatchWithOffset(AdaEGL20 egl, ObjVector v, boolean isTransparent, boolean withCulling, boolean withOffset, boolean colorShade) {
        useShaderForKind(egl, 2, colorShade);

        // The polygon offset applies only when all three flags are set. Its negative factor and
        // units move depth values toward the viewer, so these faces pass depth tests over coplanar
        // geometry.
        boolean useOffset = isTransparent && withCulling && withOffset;
        if (useOffset) {
            egl.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
            egl.glPolygonOffset(-0.25F, -5.0F);
            float[] colors = egl.getArg(3);
            // The slot checked is brightness minus depth from setArg34. A value at or above this
            // small positive threshold switches to the lightmap program, which replaces the mesh
            // program picked above and resets the caches again.
            if (colors[1] >= 1.1920929E-7F) {
                useProgram(egl, "lightmap");
            }
        }
        if (withCulling) {
            egl.glEnable(GLES20.GL_CULL_FACE);
            egl.glCullFace(GLES20.GL_BACK);
        }
        // This is the same alpha-only pre-pass as in drawBatch, used when the batch is neither
        // transparent nor culled and the current alpha is below 1.
        if (!isTransparent && !withCulling) {
            float[] color = egl.getColor();
            if (color[3] < 1.0F) {
                egl.glColorMask(false, false, false, true);
                for (int i = 0; i < v.size(); i++) {
                    drawElements(egl, (GlyphBounds)v.get(i));
                }
                egl.glColorMask(true, true, true, true);
            }
        }
        for (int i = 0; i < v.size(); i++) {
            drawElements(egl, (GlyphBounds)v.get(i));
        }
        if (withCulling) {
            egl.glDisable(GLES20.GL_CULL_FACE);
        }
        if (useOffset) {
            egl.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
        }
    }

    public void drawIndexedWithMode(AdaEGL20 egl, GlyphBounds gs, boolean colorShade) {
        useShaderForKind(egl, 3, colorShade);
        drawIndexedFan(egl, gs);
    }

    public void drawBatches(AdaEGL20 egl, ObjVector v, int mode, boolean colorShade) {
        // Mode 0 selects the particle0x programs, and any other mode selects particle1x.
        int shaderKind = mode == 0 ? 4 : 5;
        useShaderForKind(egl, shaderKind, colorShade);
        for (int i = 0; i < v.size(); i++) {
            drawParticles(egl, (GlyphBounds)v.get(i));
        }
    }

    /**
     * Draws 2D vertices straight from a client-side buffer with the shape program.
     */
    public void drawFromBuffer(AdaEGL20 egl, ByteBuffer buf, int mode, int first, int count) {
        useShaderForKind(egl, 7, true);
        // Binding buffer 0 makes the pointer below refer to client memory instead of a GL buffer.
        egl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        egl.glVertexAttribPointer(positionAttr, 2, GLES20.GL_FLOAT, false, 0, buf);
        // The position cache is cleared so that the next bindPositionBuffer call binds a real
        // buffer again.
        lastBoneBuffer = -1;
        egl.glDrawArrays(mode, first, count);
    }

    public abstract String programName();

    /**
     * Kinds 1 to 5 choose the variant ending in 2 when colorShade is set and the one ending in 1
     * otherwise. Kinds 6 and 7 ignore colorShade, and any other kind throws.
     */
    public void useShaderForKind(AdaEGL20 egl, int kind, boolean colorShade) {
        String program;
        switch (kind) {
            case 1:
                program = colorShade ? "skeleton2" : "skeleton1";
                useProgram(egl, program);
                return;
            case 2:
                program = colorShade ? "mesh2" : "mesh1";
                useProgram(egl, program);
                return;
            case 3:
                program = colorShade ? "quadrangle2" : "quadrangle1";
                useProgram(egl, program);
                return;
            case 4:
                program = colorShade ? "particle02" : "particle01";
                useProgram(egl, program);
                return;
            case 5:
                program = colorShade ? "particle12" : "particle11";
                useProgram(egl, program);
                return;
            case 6:
                program = "quadrangle1";
                useProgram(egl, program);
                return;
            case 7:
                program = "shape";
                useProgram(egl, program);
                return;
        }

        throw new RuntimeException();
    }

    /**
     * This is the same as drawIndexed but without bone uniforms or a bone attribute.
     */
    public void drawElements(AdaEGL20 egl, GlyphBounds gs) {
        bindPositionBuffer(egl, gs.positionBuffer, 3);
        bindTexCoordBuffer(egl, gs.texCoordBuffer);
        bindIndexBuffer(egl, gs.indexBuffer);
        bindTextures(egl, gs.texture, gs.secondTexture);
        egl.checkStateApply();
        egl.glDrawElements(GLES20.GL_TRIANGLES, gs.indexCount, GLES20.GL_UNSIGNED_SHORT, gs.indexOffset);
    }

    /**
     * The stride argument is the component count per vertex (2 or 3). The byte stride is 0, which
     * means tightly packed data.
     */
    public void bindPositionBuffer(AdaEGL20 egl, int posBuff, int stride) {
        if (lastBoneBuffer != posBuff) {
            egl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, posBuff);
            egl.glVertexAttribPointer(positionAttr, stride, GLES20.GL_FLOAT, false, 0, 0);
            lastBoneBuffer = posBuff;
        }
    }

    public void bindIndexBuffer(AdaEGL20 egl, int indBuff) {
        if (lastIndexBuffer != indBuff) {
            egl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indBuff);
            lastIndexBuffer = indBuff;
        }
    }

    /**
     * A mutable key whose hash is the program id itself. Equality also compares only that id.
     */
    public static class ProgramKey {
        public int value;

        public ProgramKey(int value) {
            this.value = value;
        }

        public ProgramKey withValue(int value) {
            this.value = value;
            return this;
        }

        @Override
        public boolean equals(Object obj) {
            return ((ProgramKey)obj).value == value;
        }

        @Override
        public int hashCode() {
            return value;
        }
    }

    /**
     * Built once per program id, on its first use. The constructor also enables every attribute
     * array the shader declares, while -1 marks an attribute the shader lacks and leaves it
     * disabled.
     */
    public class ProgramLocations {
        public int skeletonMapLoc;
        public int skeletonLoc;
        public int particleLoc;
        public int cameraEyeLoc;
        public int positionAttr;
        public int normalAttr;
        public int textureAttr;
        public int boneAttr;

        public ProgramLocations(AdaEGL20 egl, int progId) {
            skeletonMapLoc = egl.glGetUniformLocation(progId, "uni_SkeletonMap");
            skeletonLoc = egl.glGetUniformLocation(progId, "uni_Skeleton");
            particleLoc = egl.glGetUniformLocation(progId, "uni_Particle");
            cameraEyeLoc = egl.glGetUniformLocation(progId, "uni_CameraEye");
            positionAttr = egl.glGetAttribLocation(progId, "att_Position");
            if (positionAttr != -1) {
                egl.glEnableVertexAttribArray(positionAttr);
            }
            normalAttr = egl.glGetAttribLocation(progId, "att_Normal");
            if (normalAttr != -1) {
                egl.glEnableVertexAttribArray(normalAttr);
            }
            textureAttr = egl.glGetAttribLocation(progId, "att_Texture");
            if (textureAttr != -1) {
                egl.glEnableVertexAttribArray(textureAttr);
            }
            boneAttr = egl.glGetAttribLocation(progId, "att_Bone");
            if (boneAttr != -1) {
                egl.glEnableVertexAttribArray(boneAttr);
            }
        }

        /**
         * Copies the cached locations into the state's fields, which the draw and bind methods
         * read.
         */
        public void applyTo(RenderState rs) {
            rs.skeletonMapLoc = skeletonMapLoc;
            rs.skeletonLoc = skeletonLoc;
            rs.particleLoc = particleLoc;
            rs.cameraEyeLoc = cameraEyeLoc;
            rs.positionAttr = positionAttr;
            rs.normalAttr = normalAttr;
            rs.textureAttr = textureAttr;
            rs.boneAttr = boneAttr;
        }
    }
}
