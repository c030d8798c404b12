package engine7.ext;

/**
 * A homogeneous 4D point.
 */
public class Vector4 {
    public float x;
    public float y;
    public float z;
    public float w;

    public Vector4 set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Vector4 sub(Vector4 v) {
        return set(x - v.x, y - v.y, z - v.z, w - v.w);
    }

    /** Divides by w, so w becomes 1. */
    public Vector4 scalar() {
        return set(x / w, y / w, z / w, 1f);
    }
}
