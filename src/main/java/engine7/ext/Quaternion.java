package engine7.ext;

/**
 * A rotation quaternion, w last: set(0, 0, 0, 1) is no rotation.
 */
public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public Quaternion set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Quaternion set(Quaternion q) {
        return set(q.x, q.y, q.z, q.w);
    }

    /**
     * this = normalize(this * (1 - t) + q * t), taking q's sign that lies on this side, so t = 0
     * keeps this and t = 1 gives q.
     */
    public Quaternion nlerp(Quaternion q, float t) {
        float s = 1f - t;
        if (x * q.x + y * q.y + z * q.z + w * q.w < 0f) {
            t = -t;
        }
        set(x * s + q.x * t, y * s + q.y * t, z * s + q.z * t, w * s + q.w * t);
        float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        return len == 0f ? this : set(x / len, y / len, z / len, w / len);
    }

    /** angle in radians about the unit axis (ax, ay, az). */
    public Quaternion fromAngleNormalAxis(float angle, float ax, float ay, float az) {
        float s = (float) Math.sin(angle / 2);
        return set(ax * s, ay * s, az * s, (float) Math.cos(angle / 2));
    }

    public void toRotationMatrix(Matrix out) {
        out.loadIdentity();
        out.setRotation(this);
    }
}
