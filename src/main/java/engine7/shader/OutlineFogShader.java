/*
 * Adds fog variants to the outline shader, which has already loaded rows 1 and 4 before this
 * constructor loads row 6. When component 1 of argument 3 is at least 1.1920929e-07F (not
 * effectively zero) and the frame is not an overlay pass, programs with a _fog suffix replace the
 * parent's; otherwise the parent chooses.
 */
package engine7.shader;

import engine7.adapter.AdaEGL20;
import engine7.engine.RenderController;

public class OutlineFogShader extends OutlineShader {
    public OutlineFogShader() { loadEffect(6); }
    public String programName() { return "outline_fog"; }

    public void loadOutlineProgram(AdaEGL20 gl, int kind) {
        if (gl.getArg(3)[1] < 1.1920929e-07F || RenderController.isOverlayPass()) {
            super.loadOutlineProgram(gl, kind);
            return;
        }
        // Kinds other than 1 and 2 select no program here.
        switch (kind) {
        case 1: useProgram(gl, "skeleton_outline_fog"); break;
        case 2: useProgram(gl, "mesh_outline_fog"); break;
        }
    }

    public void useShaderForKind(AdaEGL20 gl, int kind, boolean uv_mutli) {
        if (gl.getArg(3)[1] < 1.1920929e-07F || RenderController.isOverlayPass())
            super.useShaderForKind(gl, kind, uv_mutli);
        else switch (kind) {
        // uv_mutli picks the "2" program over the "1" program; e.g. kind 2 with uv_mutli set gives
        // "mesh2_fog", and kinds outside 1 to 3 fall back to the parent.
        case 1: useProgram(gl, uv_mutli ? "skeleton2_fog" : "skeleton1_fog"); break;
        case 2: useProgram(gl, uv_mutli ? "mesh2_fog" : "mesh1_fog"); break;
        case 3: useProgram(gl, uv_mutli ? "quadrangle2_fog" : "quadrangle1_fog"); break;
        default: super.useShaderForKind(gl, kind, uv_mutli);
        }
    }
}
