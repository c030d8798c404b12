/*
 * Checks Matrix and Quaternion math against hand-worked numbers. It covers product order, in-place
 * products, the float-array layout, rotations by Euler angles and by axis and angle, and
 * inversion. assertVec and the tolerance E are shared with ProjectionTest.
 */
package engine7.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatrixTest {
    /**
     * Absolute tolerance for each float compared; ProjectionTest reuses it.
     */
    static final float E = 1e-5f;

    static void assertVec(float x, float y, float z, Vector3 v) {
        assertArrayEquals(new float[] {x, y, z}, new float[] {v.x, v.y, v.z}, E);
    }

    @Test
    public void productAppliesTheRightFactorFirst() {
        Matrix t = new Matrix(), s = new Matrix(), ts = new Matrix();
        t.translate(1, 2, 3);
        s.scale(2, 3, 4);
        // ts = t·s applies the scale first: (1,1,1) scales to (2,3,4), then moves to (3,5,7).
        t.mult(s, ts);
        assertVec(3, 5, 7, ts.transform(new Vector3(1, 1, 1)));
        // With one argument the product goes back into s and still applies t first: (1,1,1) moves
        // to (2,3,4), then scales to (4,9,16).
        s.mult(t);
        assertVec(4, 9, 16, s.transform(new Vector3(1, 1, 1)));
        t.mult(s, s); // out may be the right factor
        // The new s gives (4,9,16), and adding the translation (1,2,3) gives (5,11,19).
        assertVec(5, 11, 19, s.transform(new Vector3(1, 1, 1)));
        float[] gl = new float[18];
        // With true and offset 2, the sixteen values start at index 2 in column order. The
        // translation (1,2,3) therefore lands just before the final 1.
        ts.toFloatArray(gl, 2, true);
        assertArrayEquals(new float[] {0, 0, 2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 4, 0, 1, 2, 3, 1}, gl, E);
        Matrix back = new Matrix();
        back.fromArray(gl, 2, true);
        assertVec(3, 5, 7, back.transform(new Vector3(1, 1, 1)));
    }

    @Test
    public void rotationsAgree() {
        Matrix r = new Matrix();
        // The angle is in degrees, and the axis (0,0,2) need not be unit length to give a quarter
        // turn about z.
        r.rotate(90, 0, 0, 2);
        assertVec(0, 1, 0, r.transform(new Vector3(1, 0, 0)));
        Quaternion q = new Quaternion().fromAngleNormalAxis((float) Math.PI / 2, 0, 0, 1);
        // nlerp halfway from the identity gives a 45 degree turn, so x goes to (√0.5, √0.5, 0).
        new Quaternion().nlerp(q, 0.5f).toRotationMatrix(r);
        float h = (float) Math.sqrt(0.5);
        assertVec(h, h, 0, r.mult(new Vector3(1, 0, 0)));
        r.setRotation(90, 0, 90); // about x first, then about z
        // The x turn takes (0,0,1) to (0,-1,0), and the z turn takes that to (1,0,0).
        assertVec(1, 0, 0, r.mult(new Vector3(0, 0, 1)));
        r.scale(2, 2, 2);
        // A uniform scale leaves the Euler angles read back, in degrees, unchanged.
        assertVec(90, 0, 90, r.getRotation(new Vector3()));
    }

    @Test
    public void inverseUndoesTranslateRotateScale() {
        Matrix m = new Matrix(), inv = new Matrix();
        m.translate(1, 2, 3);
        m.rotate(90, 0, 0, 1);
        m.scale(2, 2, 2);
        // (1,0,0) scales to (2,0,0), turns to (0,2,0) and moves to (1,4,3).
        assertVec(1, 4, 3, m.transform(new Vector3(1, 0, 0)));
        m.invert(inv);
        // The inverse translation is S⁻¹R⁻¹ applied to (-1,-2,-3). The -90 degree turn gives
        // (-2,1,-3), and halving gives (-1,0.5,-1.5).
        assertVec(-1, 0.5f, -1.5f, inv.getTranslation(new Vector3()));
        assertVec(1, 0, 0, inv.transform(new Vector3(1, 4, 3)));
        Matrix p = new Matrix(), q = new Matrix();
        p.fromFrustum(-1, 1, -1, 1, 1, 3, false);
        p.invert(q);
        // A frustum has a perspective row, so its inverse is checked by multiplying back to the
        // identity.
        p.mult(q);
        float[] id = new float[16];
        p.toFloatArray(id, 0, false);
        assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, id, E);
    }
}
