package engine7.ext;

/**
 * A 4x4 matrix for column vectors: mRC is row R, column C, a point maps to M * (x, y, z, 1) and
 * the translation sits in m03, m13, m23. GL receives it column-major (toFloatArray with true).
 * Angles are in degrees.
 */
public class Matrix {
    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    public float m30, m31, m32, m33;

    public Matrix() {
        loadIdentity();
    }

    /** Sets all 16 elements, given row by row. */
    private Matrix set(float a00, float a01, float a02, float a03, float a10, float a11, float a12, float a13,
            float a20, float a21, float a22, float a23, float a30, float a31, float a32, float a33) {
        m00 = a00; m01 = a01; m02 = a02; m03 = a03;
        m10 = a10; m11 = a11; m12 = a12; m13 = a13;
        m20 = a20; m21 = a21; m22 = a22; m23 = a23;
        m30 = a30; m31 = a31; m32 = a32; m33 = a33;
        return this;
    }

    public void fromMatrix(Matrix m) {
        set(m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13,
                m.m20, m.m21, m.m22, m.m23, m.m30, m.m31, m.m32, m.m33);
    }

    public void loadIdentity() {
        set(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
    }

    /** out = this * b; out may be this or b. */
    public void mult(Matrix b, Matrix out) {
        out.set(m00 * b.m00 + m01 * b.m10 + m02 * b.m20 + m03 * b.m30,
                m00 * b.m01 + m01 * b.m11 + m02 * b.m21 + m03 * b.m31,
                m00 * b.m02 + m01 * b.m12 + m02 * b.m22 + m03 * b.m32,
                m00 * b.m03 + m01 * b.m13 + m02 * b.m23 + m03 * b.m33,
                m10 * b.m00 + m11 * b.m10 + m12 * b.m20 + m13 * b.m30,
                m10 * b.m01 + m11 * b.m11 + m12 * b.m21 + m13 * b.m31,
                m10 * b.m02 + m11 * b.m12 + m12 * b.m22 + m13 * b.m32,
                m10 * b.m03 + m11 * b.m13 + m12 * b.m23 + m13 * b.m33,
                m20 * b.m00 + m21 * b.m10 + m22 * b.m20 + m23 * b.m30,
                m20 * b.m01 + m21 * b.m11 + m22 * b.m21 + m23 * b.m31,
                m20 * b.m02 + m21 * b.m12 + m22 * b.m22 + m23 * b.m32,
                m20 * b.m03 + m21 * b.m13 + m22 * b.m23 + m23 * b.m33,
                m30 * b.m00 + m31 * b.m10 + m32 * b.m20 + m33 * b.m30,
                m30 * b.m01 + m31 * b.m11 + m32 * b.m21 + m33 * b.m31,
                m30 * b.m02 + m31 * b.m12 + m32 * b.m22 + m33 * b.m32,
                m30 * b.m03 + m31 * b.m13 + m32 * b.m23 + m33 * b.m33);
    }

    /** this = this * b */
    public void mult(Matrix b) {
        mult(b, this);
    }

    /** Turns the direction v by the upper 3x3 part, in place. */
    public Vector3 mult(Vector3 v) {
        return v.set(m00 * v.x + m01 * v.y + m02 * v.z, m10 * v.x + m11 * v.y + m12 * v.z,
                m20 * v.x + m21 * v.y + m22 * v.z);
    }

    /** Maps the point v through rows 0 to 2, in place; row 3 is not read. */
    public Vector3 transform(Vector3 v) {
        return v.set(m00 * v.x + m01 * v.y + m02 * v.z + m03, m10 * v.x + m11 * v.y + m12 * v.z + m13,
                m20 * v.x + m21 * v.y + m22 * v.z + m23);
    }

    public void mult(Vector4 v) {
        v.set(m00 * v.x + m01 * v.y + m02 * v.z + m03 * v.w, m10 * v.x + m11 * v.y + m12 * v.z + m13 * v.w,
                m20 * v.x + m21 * v.y + m22 * v.z + m23 * v.w, m30 * v.x + m31 * v.y + m32 * v.z + m33 * v.w);
    }

    public Matrix invert() {
        invert(this);
        return this;
    }

    /** out = inverse of this, from the 2x2 minors of rows 0-1 (s) and rows 2-3 (c). */
    public void invert(Matrix out) {
        float s0 = m00 * m11 - m10 * m01, s1 = m00 * m12 - m10 * m02, s2 = m00 * m13 - m10 * m03;
        float s3 = m01 * m12 - m11 * m02, s4 = m01 * m13 - m11 * m03, s5 = m02 * m13 - m12 * m03;
        float c5 = m22 * m33 - m32 * m23, c4 = m21 * m33 - m31 * m23, c3 = m21 * m32 - m31 * m22;
        float c2 = m20 * m33 - m30 * m23, c1 = m20 * m32 - m30 * m22, c0 = m20 * m31 - m30 * m21;
        float d = 1f / (s0 * c5 - s1 * c4 + s2 * c3 + s3 * c2 - s4 * c1 + s5 * c0);
        out.set((m11 * c5 - m12 * c4 + m13 * c3) * d, (-m01 * c5 + m02 * c4 - m03 * c3) * d,
                (m31 * s5 - m32 * s4 + m33 * s3) * d, (-m21 * s5 + m22 * s4 - m23 * s3) * d,
                (-m10 * c5 + m12 * c2 - m13 * c1) * d, (m00 * c5 - m02 * c2 + m03 * c1) * d,
                (-m30 * s5 + m32 * s2 - m33 * s1) * d, (m20 * s5 - m22 * s2 + m23 * s1) * d,
                (m10 * c4 - m11 * c2 + m13 * c0) * d, (-m00 * c4 + m01 * c2 - m03 * c0) * d,
                (m30 * s4 - m31 * s2 + m33 * s0) * d, (-m20 * s4 + m21 * s2 - m23 * s0) * d,
                (-m10 * c3 + m11 * c1 - m12 * c0) * d, (m00 * c3 - m01 * c1 + m02 * c0) * d,
                (-m30 * s3 + m31 * s1 - m32 * s0) * d, (m20 * s3 - m21 * s1 + m22 * s0) * d);
    }

    /** this = this * T(x, y, z), like glTranslatef. */
    public void translate(float x, float y, float z) {
        m03 += m00 * x + m01 * y + m02 * z;
        m13 += m10 * x + m11 * y + m12 * z;
        m23 += m20 * x + m21 * y + m22 * z;
        m33 += m30 * x + m31 * y + m32 * z;
    }

    /** this = this * R, R turning by angle degrees about (x, y, z), like glRotatef. */
    public void rotate(float angle, float x, float y, float z) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len != 0f) {
            x /= len;
            y /= len;
            z /= len;
        }
        double r = Math.toRadians(angle);
        float c = (float) Math.cos(r), s = (float) Math.sin(r), t = 1f - c;
        multRotation(x * x * t + c, x * y * t - z * s, x * z * t + y * s, y * x * t + z * s, y * y * t + c,
                y * z * t - x * s, z * x * t - y * s, z * y * t + x * s, z * z * t + c);
    }

    /** this = this * R for the rotation R given row by row. */
    private void multRotation(float r00, float r01, float r02, float r10, float r11, float r12, float r20, float r21,
            float r22) {
        float a = m00, b = m01, c = m02;
        m00 = a * r00 + b * r10 + c * r20; m01 = a * r01 + b * r11 + c * r21; m02 = a * r02 + b * r12 + c * r22;
        a = m10; b = m11; c = m12;
        m10 = a * r00 + b * r10 + c * r20; m11 = a * r01 + b * r11 + c * r21; m12 = a * r02 + b * r12 + c * r22;
        a = m20; b = m21; c = m22;
        m20 = a * r00 + b * r10 + c * r20; m21 = a * r01 + b * r11 + c * r21; m22 = a * r02 + b * r12 + c * r22;
        a = m30; b = m31; c = m32;
        m30 = a * r00 + b * r10 + c * r20; m31 = a * r01 + b * r11 + c * r21; m32 = a * r02 + b * r12 + c * r22;
    }

    /** this = this * S(x, y, z), like glScalef. */
    public void scale(float x, float y, float z) {
        m00 *= x; m10 *= x; m20 *= x; m30 *= x;
        m01 *= y; m11 *= y; m21 *= y; m31 *= y;
        m02 *= z; m12 *= z; m22 *= z; m32 *= z;
    }

    /** Sets this to glOrtho (ortho) or glFrustum of the given box. */
    public void fromFrustum(float l, float r, float b, float t, float n, float f, boolean ortho) {
        if (ortho) {
            set(2 / (r - l), 0, 0, -(r + l) / (r - l), 0, 2 / (t - b), 0, -(t + b) / (t - b),
                    0, 0, -2 / (f - n), -(f + n) / (f - n), 0, 0, 0, 1);
        } else {
            set(2 * n / (r - l), 0, (r + l) / (r - l), 0, 0, 2 * n / (t - b), (t + b) / (t - b), 0,
                    0, 0, -(f + n) / (f - n), -2 * f * n / (f - n), 0, 0, -1, 0);
        }
    }

    /** Sets this to the view matrix of an eye at e looking at c with up u, like gluLookAt. */
    public void lookAt(float ex, float ey, float ez, float cx, float cy, float cz, float ux, float uy, float uz) {
        float fx = cx - ex, fy = cy - ey, fz = cz - ez;
        float n = (float) (1 / Math.sqrt(fx * fx + fy * fy + fz * fz));
        fx *= n; fy *= n; fz *= n;
        // side = forward x up, then up = side x forward
        float sx = fy * uz - fz * uy, sy = fz * ux - fx * uz, sz = fx * uy - fy * ux;
        n = (float) (1 / Math.sqrt(sx * sx + sy * sy + sz * sz));
        sx *= n; sy *= n; sz *= n;
        ux = sy * fz - sz * fy; uy = sz * fx - sx * fz; uz = sx * fy - sy * fx;
        set(sx, sy, sz, -(sx * ex + sy * ey + sz * ez), ux, uy, uz, -(ux * ex + uy * ey + uz * ez),
                -fx, -fy, -fz, fx * ex + fy * ey + fz * ez, 0, 0, 0, 1);
    }

    public void setTranslation(float x, float y, float z) {
        m03 = x;
        m13 = y;
        m23 = z;
    }

    /** Sets the upper 3x3 part to the rotation of the unit quaternion q. */
    public void setRotation(Quaternion q) {
        float x = q.x, y = q.y, z = q.z, w = q.w;
        m00 = 1 - 2 * (y * y + z * z); m01 = 2 * (x * y - z * w); m02 = 2 * (x * z + y * w);
        m10 = 2 * (x * y + z * w); m11 = 1 - 2 * (x * x + z * z); m12 = 2 * (y * z - x * w);
        m20 = 2 * (x * z - y * w); m21 = 2 * (y * z + x * w); m22 = 1 - 2 * (x * x + y * y);
    }

    /** Sets the upper 3x3 part to Rz * Ry * Rx: degrees about x first, then y, then z. */
    public void setRotation(float ax, float ay, float az) {
        double x = Math.toRadians(ax), y = Math.toRadians(ay), z = Math.toRadians(az);
        float cx = (float) Math.cos(x), sx = (float) Math.sin(x), cy = (float) Math.cos(y);
        float sy = (float) Math.sin(y), cz = (float) Math.cos(z), sz = (float) Math.sin(z);
        m00 = cz * cy; m01 = cz * sy * sx - sz * cx; m02 = cz * sy * cx + sz * sx;
        m10 = sz * cy; m11 = sz * sy * sx + cz * cx; m12 = sz * sy * cx - cz * sx;
        m20 = -sy; m21 = cy * sx; m22 = cy * cx;
    }

    /** The angles setRotation(float, float, float) takes, read back with the scale divided out. */
    public Vector3 getRotation(Vector3 out) {
        getScale(out);
        float sx = out.x, sy = out.y, sz = out.z;
        return out.set((float) Math.toDegrees(Math.atan2(m21 / sy, m22 / sz)),
                (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, -m20 / sx)))),
                (float) Math.toDegrees(Math.atan2(m10 / sx, m00 / sx)));
    }

    /** Lengths of columns 0 to 2. */
    public Vector3 getScale(Vector3 out) {
        return out.set((float) Math.sqrt(m00 * m00 + m10 * m10 + m20 * m20),
                (float) Math.sqrt(m01 * m01 + m11 * m11 + m21 * m21),
                (float) Math.sqrt(m02 * m02 + m12 * m12 + m22 * m22));
    }

    public Vector3 getScale() {
        return getScale(new Vector3());
    }

    public Vector3 getTranslation(Vector3 out) {
        return out.set(m03, m13, m23);
    }

    /** colMajor: dst[off + 4 * column + row]; otherwise row by row. */
    public void toFloatArray(float[] dst, int off, boolean colMajor) {
        int r = colMajor ? 1 : 4, c = colMajor ? 4 : 1;
        dst[off] = m00; dst[off + c] = m01; dst[off + 2 * c] = m02; dst[off + 3 * c] = m03;
        off += r;
        dst[off] = m10; dst[off + c] = m11; dst[off + 2 * c] = m12; dst[off + 3 * c] = m13;
        off += r;
        dst[off] = m20; dst[off + c] = m21; dst[off + 2 * c] = m22; dst[off + 3 * c] = m23;
        off += r;
        dst[off] = m30; dst[off + c] = m31; dst[off + 2 * c] = m32; dst[off + 3 * c] = m33;
    }

    /** Reads what toFloatArray writes. */
    public void fromArray(float[] src, int off, boolean colMajor) {
        int r = colMajor ? 1 : 4, c = colMajor ? 4 : 1;
        set(src[off], src[off + c], src[off + 2 * c], src[off + 3 * c],
                src[off + r], src[off + r + c], src[off + r + 2 * c], src[off + r + 3 * c],
                src[off + 2 * r], src[off + 2 * r + c], src[off + 2 * r + 2 * c], src[off + 2 * r + 3 * c],
                src[off + 3 * r], src[off + 3 * r + c], src[off + 3 * r + 2 * c], src[off + 3 * r + 3 * c]);
    }
}
