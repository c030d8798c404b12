/*
 * Holds a mutable 3D float vector. Every operation except dot, distance and toString writes
 * through set, so the result lands in this object and the calls chain.
 */
package engine7.ext;

/**
 * A 3D vector. Operations change this vector and return it, so calls chain:
 * result.set(dir).mult(t).add(origin).
 */
public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public Vector3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3 set(Vector3 v) {
        return set(v.x, v.y, v.z);
    }

    public Vector3 add(Vector3 v) {
        return set(x + v.x, y + v.y, z + v.z);
    }

    public Vector3 sub(Vector3 v) {
        return set(x - v.x, y - v.y, z - v.z);
    }

    public Vector3 mult(float s) {
        return set(x * s, y * s, z * s);
    }

    /** Leaves a zero vector unchanged. */
    public Vector3 normalize() {
        // The length comes from the dot product with itself, so (3, 0, 4) has length 5 and becomes
        // (0.6, 0, 0.8).
        float len = (float) Math.sqrt(dot(this));
        return len == 0f ? this : mult(1f / len);
    }

    /** this = this × v */
    public Vector3 cross(Vector3 v) {
        // All three arguments are computed from the old x, y and z before set writes any of them,
        // so (1, 0, 0) × (0, 1, 0) gives (0, 0, 1).
        return set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public float dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public float distance(Vector3 v) {
        float dx = x - v.x, dy = y - v.y, dz = z - v.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
