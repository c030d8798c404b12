/*
 * Registers pickable spheres and boxes while drawing and picks the nearest one under the last
 * touch. register captures each object's model-view, and the first entry after clearPickables also
 * captures the viewport and projection. pick builds a ray per candidate in that candidate's model
 * space and keeps the hit with the smallest view depth. The static scratch vectors and ray are
 * shared, so calls must not overlap.
 */
package engine7.extend;

import android.opengl.GLES20;

import engine7.adapter.AdaEGL20;
import engine7.common.ObjVector;
import engine7.engine.TouchQueue;
import engine7.ext.Matrix;
import engine7.ext.Ray;
import engine7.ext.Vector3;
import engine7.ext.Vector4;

/**
 * Pickable object registry and ray picking.
 */
public class Pickable {
    public static ObjVector pickables = new ObjVector();
    public static Matrix projection = new Matrix();
    public static int[] viewport = new int[4];
    public static Vector3 worldPos = new Vector3();
    public static Vector3 hitPoint = new Vector3();
    public static Vector4 clipPos = new Vector4();
    public static Ray pickRay = new Ray();

    public Vector3 localPos = new Vector3();
    public Matrix modelView = new Matrix();

    public float halfDepth;
    public float halfHeight;
    public int key;
    public float radius;
    public int shapeType;
    public Vector3 offset = new Vector3();

    public Pickable(int key, float x, float y, float z, float radius, float height, float width) {
        this.key = key;
        this.offset.set(x, y, z);
        this.radius = radius;
        // For boxes, radius is the x half-extent, height the y and width the z, in the order
        // collideWith takes them.
        this.halfHeight = height;
        this.halfDepth = width;
        this.shapeType = 1;
    }

    public Pickable(int key, float x, float y, float z, float radius) {
        this.key = key;
        this.offset.set(x, y, z);
        this.radius = radius;
        this.shapeType = 0;
    }

    public static Pickable pick() {
        Pickable best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < pickables.size(); i++) {
            Pickable candidate = (Pickable) pickables.get(i);
            pickRay.fromScreen(projection, candidate.modelView, viewport, TouchQueue.getLastX(), TouchQueue.getLastY());
            float distance = candidate.rayDistance(pickRay);
            // Zero means a miss, so a hit at depth exactly 0 is ignored too; on ties the earlier
            // entry is kept.
            if (distance > 0.0f && distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    public static void clearPickables() {
        pickables.clear();
    }

    public void register(AdaEGL20 gl, float x, float y, float z) {
        if (pickables.size() == 0) {
            gl.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
            projection.fromMatrix(gl.getProjectionMatrix());
        }
        this.modelView.fromMatrix(gl.getViewModelMatrix());
        this.localPos.set(x, y, z);
        pickables.append(this);
    }

    public final float rayDistance(Ray ray) {
        // Returns 0 for a miss; otherwise it returns the depth of the hit point, which is found in
        // model space around localPos plus offset.
        worldPos.set(this.localPos).add(offset);
        if (shapeType == 1) {
            if (ray.collideWith(worldPos, radius, halfHeight, halfDepth, hitPoint) > 0) {
                return viewDepth(hitPoint);
            }
        } else if (ray.collideWith(worldPos, radius, hitPoint) > 0) {
            return viewDepth(hitPoint);
        }
        return 0.0f;
    }

    public final float viewDepth(Vector3 point) {
        clipPos.set(point.x, point.y, point.z, 1.0f);
        this.modelView.mult(clipPos);
        // The hit is moved into view space with the stored model-view, and the absolute z is its
        // depth along the view axis.
        return Math.abs(clipPos.z);
    }
}
