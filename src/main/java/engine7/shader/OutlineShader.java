/*
 * Draws each batch normally through the parent, then draws the same geometry a second time with an
 * outline program when the batch is opaque and not blended. That second pass culls front faces, so
 * only back faces reach the outline program, with blending switched on. Skinned batches go through
 * drawSkinnedMesh with outline kind 1, and offset batches through drawMesh with kind 2.
 * loadOutlineProgram is the hook a subclass overrides to choose other outline programs.
 */
package engine7.shader;

import android.opengl.GLES20;

import engine7.adapter.AdaEGL20;
import engine7.common.ObjVector;
import engine7.engine.detail.GlyphBounds;

public class OutlineShader extends EffectShader {
    public OutlineShader() { loadEffect(4); }
    public String programName() { return "outline"; }

    public void drawBatch(AdaEGL20 gl, ObjVector gls, boolean isAdditive, boolean isSubstractive, boolean isMultiplicative, boolean keep) {
        super.drawBatch(gl, gls, isAdditive, isSubstractive, isMultiplicative, keep);
        // The outline pass is skipped for additive, subtractive or multiplicative batches, when
        // element 3 of argument 2 is below 1.1920929e-07F (effectively zero), or when colour alpha
        // is under 1.
        if (isAdditive || isSubstractive || isMultiplicative || gl.getArg(2)[3] < 1.1920929e-07F || gl.getColor()[3] < 1) return;

        loadOutlineProgram(gl, 1);
        gl.glEnable(GLES20.GL_CULL_FACE);
        gl.glCullFace(GLES20.GL_FRONT);
        gl.glEnable(GLES20.GL_BLEND);
        for (int i = 0; i < gls.size(); ++i)
            drawSkinnedMesh(gl, (GlyphBounds)gls.get(i));
        // Blend and cull are switched off afterwards whatever their state was before the pass.
        gl.glDisable(GLES20.GL_BLEND);
        gl.glDisable(GLES20.GL_CULL_FACE);
    }

    public void loadOutlineProgram(AdaEGL20 gl, int kind) {
        switch (kind) {
        case 1: useProgram(gl, "skeleton_outline"); break;
        case 2: useProgram(gl, "mesh_outline"); break;
        }
    }

    public final void drawMesh(AdaEGL20 gl, GlyphBounds gb) {
        bindPositionBuffer(gl, gb.positionBuffer, 3);
        bindNormalBuffer(gl, gb.normalBuffer);
        bindIndexBuffer(gl, gb.indexBuffer);
        gl.checkStateApply();
        // Draws indexCount 16-bit indices as triangles, starting at byte offset indexOffset in the
        // bound index buffer, after checkStateApply has run.
        gl.glDrawElements(GLES20.GL_TRIANGLES, gb.indexCount, GLES20.GL_UNSIGNED_SHORT, gb.indexOffset);
    }

    public final void drawSkinnedMesh(AdaEGL20 gl, GlyphBounds gb) {
        // Uploads boneCount 4x4 matrices and boneMapCount ints, both read from index 0 of their
        // arrays, before any buffer is bound.
        gl.glUniformMatrix4fv(skeletonLoc, gb.boneCount, false, gb.boneMatrices, 0);
        gl.glUniform1iv(skeletonMapLoc, gb.boneMapCount, gb.boneMap, 0);
        bindPositionBuffer(gl, gb.positionBuffer, 3);
        bindNormalBuffer(gl, gb.normalBuffer);
        // The bone buffer is compared with and recorded in lastPositionBuffer, so drawing the same
        // buffer again skips the rebind; it feeds boneAttr as four tightly packed floats per
        // vertex.
        if (lastPositionBuffer != gb.boneBuffer) {
            gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, gb.boneBuffer);
            gl.glVertexAttribPointer(boneAttr, 4, GLES20.GL_FLOAT, false, 0, 0);
            lastPositionBuffer = gb.boneBuffer;
        }
        bindIndexBuffer(gl, gb.indexBuffer);
        gl.checkStateApply();
        gl.glDrawElements(GLES20.GL_TRIANGLES, gb.indexCount, GLES20.GL_UNSIGNED_SHORT, gb.indexOffset);
    }

    public void drawBatchWithOffset(AdaEGL20 gl, ObjVector gls, boolean isAdditive, boolean isSubstractive, boolean isMultiplicative, boolean keep) {
        super.drawBatchWithOffset(gl, gls, isAdditive, isSubstractive, isMultiplicative, keep);
        // Same skip rules as drawBatch, but the second pass uses the mesh outline program and
        // unskinned drawing.
        if (isAdditive || isSubstractive || isMultiplicative || gl.getArg(2)[3] < 1.1920929e-07F || gl.getColor()[3] < 1) return;

        loadOutlineProgram(gl, 2);
        gl.glEnable(GLES20.GL_CULL_FACE);
        gl.glCullFace(GLES20.GL_FRONT);
        gl.glEnable(GLES20.GL_BLEND);
        for (int i = 0; i < gls.size(); ++i)
            drawMesh(gl, (GlyphBounds)gls.get(i));
        gl.glDisable(GLES20.GL_BLEND);
        gl.glDisable(GLES20.GL_CULL_FACE);
    }
}
