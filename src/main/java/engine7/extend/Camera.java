/*
 * Holds a look-at camera (eye, target, up, field of view, near and far planes) and turns it into
 * matrices. computeProjection writes a frustum combined with the look-at matrix into a caller's
 * matrix. applyToGl pushes the same setup into the GL adapter and refreshes the static sway. Both
 * overwrite the shared static lookMatrix. toScriptArray and loadFromScript move nine of the values
 * to and from a script array, leaving up untouched.
 */
package engine7.extend;

import engine7.adapter.AdaEGL20;
import engine7.common.ObjVector;
import engine7.engine.detail.RenderState;
import engine7.engine.detail.ScriptObj;
import engine7.ext.Matrix;
import engine7.ext.Vector3;

/**
 * Camera controller for perspective rendering and clip management.
 */
public class Camera {
    public static Matrix lookMatrix = new Matrix();
    /**
     * Set by setSway from the scaled field of view; fovScale multiplies fov wherever fov is used.
     */
    public static float sway = 0.0F;
    public static float fovScale = 1.0F;
    public float farPlane;
    public float fov;
    public Vector3 up = new Vector3();
    public Vector3 eye = new Vector3();
    public Vector3 target = new Vector3();
    public float nearPlane;

    public Camera() {
        this.resetCamera();
    }

    public static float getSway() {
        return sway;
    }

    public static void setFovScale(float scale) {
        fovScale = scale;
    }

    public static void setSway(float fov) {
        // Example: an effective fov of 35 gives sin(17.5°) ≈ 0.3007, so sway ≈ 0.0003.
        sway = (float) Math.sin(Math.toRadians(fov / 2.0F)) / 1000.0F;
    }

    public void applyTo(SpriteAnimation spriteAnimation) {
        spriteAnimation.player().applyPose(this, spriteAnimation.frame, spriteAnimation.elapsed);
    }

    public void resetCamera() {
        this.eye.set(0.0F, 0.0F, 10.0F);
        this.target.set(0.0F, 0.0F, 0.0F);
        this.up.set(0.0F, 1.0F, 0.0F);
        this.fov = 35.0F;
        this.nearPlane = 10.0F;
        this.farPlane = 10000.0F;
    }

    public ObjVector toScriptArray() {
        ObjVector result = new ObjVector();
        // The order is fov, near, far, eye xyz, then target xyz, each cast to int, so fractions
        // are lost on a round trip through loadFromScript.
        result.append(new ScriptObj((int) this.fov));
        result.append(new ScriptObj((int) this.nearPlane));
        result.append(new ScriptObj((int) this.farPlane));
        result.append(new ScriptObj((int) this.eye.x));
        result.append(new ScriptObj((int) this.eye.y));
        result.append(new ScriptObj((int) this.eye.z));
        result.append(new ScriptObj((int) this.target.x));
        result.append(new ScriptObj((int) this.target.y));
        result.append(new ScriptObj((int) this.target.z));
        return result;
    }

    public void setLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ) {
        this.eye.set(eyeX, eyeY, eyeZ);
        this.target.set(centerX, centerY, centerZ);
    }

    public void setRange(float near, float far) {
        this.nearPlane = near;
        this.farPlane = far;
    }

    public void setFov(float fov) {
        this.fov = fov;
    }

    public void computeProjection(Matrix outProjection, float width, float height) {
        lookMatrix.lookAt(this.eye.x, this.eye.y, this.eye.z,
                this.target.x, this.target.y, this.target.z,
                this.up.x, this.up.y, this.up.z);
        // Near-plane half-height comes from the scaled fov, and the half-width follows from the
        // aspect ratio. Example: fov 35, near 10 and 800x600 give halfHeight ≈ 3.15 and halfWidth
        // ≈ 4.20; a zero height divides by zero.
        float halfHeight = this.nearPlane * (float) Math.tan(Math.toRadians(this.fov * fovScale / 2.0F));
        float halfWidth = width / height * halfHeight;
        outProjection.fromFrustum(-halfWidth, halfWidth, -halfHeight, halfHeight, this.nearPlane, this.farPlane, false);
        outProjection.mult(lookMatrix);
    }

    public void applyToGl(AdaEGL20 gl) {
        gl.usePerspectiveProjection(this.fov * fovScale, this.nearPlane, this.farPlane);
        RenderState.setArg0Vec3(gl, this.eye.x, this.eye.y, this.eye.z);
        lookMatrix.lookAt(this.eye.x, this.eye.y, this.eye.z,
                this.target.x, this.target.y, this.target.z,
                this.up.x, this.up.y, this.up.z);
        gl.setViewMatrix(lookMatrix);
        gl.loadIdentity();
        // Sway is refreshed from the same scaled fov that the projection used.
        setSway(this.fov * fovScale);
    }

    public void loadFromScript(ScriptObj script) {
        ObjVector values = script.getAry();
        // Indices mirror toScriptArray: 3 to 8 feed the look-at, 1 and 2 the range, and 0 the fov;
        // up is never read.
        setLookAt(((ScriptObj) values.get(3)).getNum(),
                ((ScriptObj) values.get(4)).getNum(),
                ((ScriptObj) values.get(5)).getNum(),
                ((ScriptObj) values.get(6)).getNum(),
                ((ScriptObj) values.get(7)).getNum(),
                ((ScriptObj) values.get(8)).getNum());
        setRange(((ScriptObj) values.get(1)).getNum(), ((ScriptObj) values.get(2)).getNum());
        setFov(((ScriptObj) values.get(0)).getNum());
    }
}
