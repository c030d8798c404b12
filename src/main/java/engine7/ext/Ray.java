/*
 * Casts rays for picking: fromScreen unprojects a screen point into a normalized ray, and the
 * collideWith overloads intersect it with a sphere or an axis-aligned box. Each overload writes
 * the hit into the caller's vector and returns 0 for a miss, or 1 or 2 for a hit. The box test
 * narrows a range of ray parameters with one clipRange call per face. The static scratch objects
 * are shared by every Ray, so calls must not overlap across threads.
 */
package engine7.ext;

/**
 * 3D ray casting utilities for picking and collision detection.
 */
public final class Ray {
    public Vector3 direction = new Vector3(0f, 0f, 1f);
    public Vector3 origin = new Vector3();

    public static Vector3[] scratchVectors = new Vector3[5];
    public static Vector4[] clipPoints = new Vector4[2];
    public static int[] viewport = new int[4];
    public static Matrix invViewProj = new Matrix();

    static {
        for (int i = 0; i < scratchVectors.length; i++) {
            scratchVectors[i] = new Vector3();
        }
        for (int i = 0; i < clipPoints.length; i++) {
            clipPoints[i] = new Vector4();
        }
    }

    /**
     * Narrows range [entry, exit] by one face constraint denom * t >= numer: a positive denom
     * raises entry, a negative one lowers exit, and false means the range became empty. A zero
     * denom means the ray is parallel to the face, and it passes only when numer <= 0.
     */
    public final boolean clipRange(float denom, float numer, float[] range) {
        if (denom > 0.0f) {
            float t = numer / denom;
            if (t > range[1]) {
                return false;
            }
            if (t > range[0]) {
                range[0] = t;
            }
            return true;
        }
        if (denom < 0.0f) {
            float t = numer / denom;
            if (t < range[0]) {
                return false;
            }
            if (t < range[1]) {
                range[1] = t;
            }
            return true;
        }
        return numer <= 0.0;
    }

    public int collideWith(Vector3 center, float radius, Vector3 result) {
        Vector3 delta = scratchVectors[0].set(this.origin).sub(center);
        // Zero or below means the origin is inside the sphere, so the far root of the quadratic is
        // the exit point; both roots assume a unit direction.
        float dist = delta.dot(delta) - radius * radius;
        if (dist <= 0.0) {
            float proj = this.direction.dot(delta);
            float t = (float) Math.sqrt(proj * proj - dist) - proj;
            result.set(this.direction).mult(t).add(this.origin);
            return 1;
        }

        float proj = this.direction.dot(delta);
        if (proj >= 0.0) {
            return 0;
        }

        double rem = proj * proj - dist;
        if (rem < 0.0) {
            return 0;
        }
        // Example: origin (0,0,-10), direction +z, centre 0 and radius 2 give dist 96, proj -10,
        // rem 4 and t 8, so the hit is (0,0,-2); rem under 1e-4 counts as a tangent touch.
        if (rem >= 1.0E-4F) {
            float t = -proj - (float) Math.sqrt(rem);
            result.set(this.direction).mult(t).add(this.origin);
            return 2;
        }
        result.set(this.direction).mult(-proj).add(this.origin);
        return 1;
    }

    public int collideWith(Vector3 center, float halfXPlus, float radius, float halfZ, Vector3 result) {
        Vector3 delta = scratchVectors[0].set(this.origin).sub(center);
        // Extents along x, y and z are halfXPlus, radius and halfZ. Example: origin (0,0,-10)
        // heading +z at a unit box yields range [9, 11], hit (0,0,-1) and result 2.
        float[] range = new float[]{0.0f, Float.POSITIVE_INFINITY};
        float lo = range[0];
        float hi = range[1];
        if (!clipRange(this.direction.x, -delta.x - halfXPlus, range)) {
            return 0;
        }
        if (!clipRange(-this.direction.x, delta.x - halfXPlus, range)) {
            return 0;
        }
        if (!clipRange(this.direction.y, -delta.y - radius, range)) {
            return 0;
        }
        if (!clipRange(-this.direction.y, delta.y - radius, range)) {
            return 0;
        }
        if (!clipRange(this.direction.z, -delta.z - halfZ, range)) {
            return 0;
        }
        if (!clipRange(-this.direction.z, delta.z - halfZ, range)) {
            return 0;
        }
        // If neither bound moved, the ray counts as a miss.
        if (range[0] == lo && range[1] == hi) {
            return 0;
        }
        result.set(this.direction).mult(range[0]).add(this.origin);
        return range[1] > range[0] ? 2 : 1;
    }

    public void fromScreen(Matrix projection, Matrix modelView, int[] viewport, float screenX, float screenY) {
        projection.mult(modelView, invViewProj);
        invViewProj.invert();
        // Screen y grows downward, so it is flipped against the viewport height before mapping to
        // -1..1. Example: viewport (0,0,800,600) and touch (400,300) map to x 0 and y 0.
        float winY = viewport[3] - screenY;
        clipPoints[0].x = 2 * (screenX - viewport[0]) / viewport[2] - 1f;
        clipPoints[0].y = 2 * (winY - viewport[1]) / viewport[3] - 1f;
        clipPoints[0].z = -1f;
        clipPoints[0].w = 1f;
        clipPoints[1].x = clipPoints[0].x;
        clipPoints[1].y = clipPoints[0].y;
        clipPoints[1].z = 1f;
        clipPoints[1].w = 1f;
        invViewProj.mult(clipPoints[0]);
        clipPoints[0].scalar();
        invViewProj.mult(clipPoints[1]);
        clipPoints[1].scalar();
        // The near point (z -1) becomes the origin, and far minus near, normalized, becomes the
        // direction.
        clipPoints[1].sub(clipPoints[0]);
        this.origin.set(clipPoints[0].x, clipPoints[0].y, clipPoints[0].z);
        this.direction.set(clipPoints[1].x, clipPoints[1].y, clipPoints[1].z);
        this.direction.normalize();
    }

    @Override
    public String toString() {
        return "Ray [Origin: " + this.origin + ", Direction: " + this.direction + "]";
    }
}
