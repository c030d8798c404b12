/*
 * Checks the view and projection matrices by sending points through them and comparing with
 * numbers worked by hand. The same is done for a Ray cast from a screen pixel and for a Frustum
 * built from a combined matrix. assertVec and E come from MatrixTest.
 */
package engine7.ext;

import static engine7.ext.MatrixTest.assertVec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Look-at and frustum matrices, and the Ray and Frustum built on them. */
public class ProjectionTest {
    static final float E = MatrixTest.E;

    /**
     * Multiplies the point with w = 1 and then divides by the resulting w. The depths -1 and 1
     * checked below only come out after that divide.
     */
    static Vector4 project(Matrix m, float x, float y, float z) {
        Vector4 v = new Vector4().set(x, y, z, 1);
        m.mult(v);
        return v.scalar();
    }

    @Test
    public void lookAtPutsTheTargetOnNegativeZ() {
        Matrix view = new Matrix();
        view.lookAt(2, 0, 0, 5, 0, 0, 0, 1, 0);
        // The eye at x=2 looks toward x=5, so the target 3 units ahead sits at z=-3.
        assertVec(0, 0, -3, view.transform(new Vector3(5, 0, 0)));
        assertVec(1, 0, -3, view.transform(new Vector3(5, 0, 1))); // right of a camera facing +x is +z
        assertVec(0, 1, -3, view.transform(new Vector3(5, 1, 0)));
    }

    @Test
    public void frustumMapsNearAndFarToUnitDepth() {
        Matrix p = new Matrix();
        p.fromFrustum(-1, 1, -1, 1, 1, 3, false);
        // With near 1 and far 3, z=-1 gives clip z -1 over w 1, and z=-3 gives clip z 3 over w 3;
        // both divide to the unit depths.
        assertEquals(-1, project(p, 0, 0, -1).z, E);
        assertEquals(1, project(p, 0, 0, -3).z, E);
        // At depth 2 the half-width is 2, so x=2 lies on the right edge.
        assertEquals(1, project(p, 2, 0, -2).x, E);
        // With near 1 and far -1 the depth row is the identity, so z passes through unchanged. x
        // 800 maps to 2·800/800 − 1 = 1, and y 600, given as the bottom, maps to -1.
        p.fromFrustum(0, 800, 600, 0, 1, -1, true); // screen space, z kept
        Vector4 corner = project(p, 800, 600, 5);
        assertEquals(1, corner.x, E);
        assertEquals(-1, corner.y, E);
        assertEquals(5, corner.z, E);
    }

    @Test
    public void rayFromScreenHitsAndMisses() {
        Matrix p = new Matrix();
        p.fromFrustum(-1, 1, -1, 1, 1, 3, false);
        Ray ray = new Ray();
        // The viewport centre (400,300) gives a ray that starts on the near plane and points
        // straight down -z.
        ray.fromScreen(p, new Matrix(), new int[] {0, 0, 800, 600}, 400, 300);
        assertVec(0, 0, -1, ray.origin);
        assertVec(0, 0, -1, ray.direction);
        Vector3 hit = new Vector3();
        // The sphere of radius 0.5 about z=-2 is first met at z=-1.5, and 2 is returned for this
        // hit.
        assertEquals(2, ray.collideWith(new Vector3(0, 0, -2), 0.5f, hit));
        assertVec(0, 0, -1.5f, hit);
        // With radii 0.5, 0.5 and 0.25, the ellipsoid's near side along z is at -1.75.
        assertEquals(2, ray.collideWith(new Vector3(0, 0, -2), 0.5f, 0.5f, 0.25f, hit));
        assertVec(0, 0, -1.75f, hit);
        // Pixel (0,0) is a corner, so the ray leans away from the axis and misses both shapes.
        ray.fromScreen(p, new Matrix(), new int[] {0, 0, 800, 600}, 0, 0);
        assertEquals(0, ray.collideWith(new Vector3(0, 0, -2), 0.5f, hit));
        assertEquals(0, ray.collideWith(new Vector3(0, 0, -2), 0.5f, 0.5f, 0.25f, hit));
    }

    @Test
    public void frustumHoldsSpheresBetweenItsPlanes() {
        Matrix view = new Matrix(), pv = new Matrix();
        view.lookAt(0, 0, 5, 0, 0, 0, 0, 1, 0);
        pv.fromFrustum(-1, 1, -1, 1, 1, 3, false);
        pv.mult(view);
        Frustum f = new Frustum();
        // The camera sits at z=5 facing -z, so near is at world z=4 and far at z=2. The half-width
        // equals the distance from the camera.
        f.fromMatrix(pv);
        assertTrue(f.check(new Vector3(0, 0, 3), 0.1f));
        // At z=3 the right plane is at x=2, so the centre at 2.3 is 0.3/√2 ≈ 0.21 outside it. That
        // is less than 0.5 but more than 0.1.
        assertTrue(f.check(new Vector3(2.3f, 0, 3), 0.5f)); // overlaps the right plane
        assertFalse(f.check(new Vector3(2.3f, 0, 3), 0.1f));
        assertFalse(f.check(new Vector3(0, 0, 4.5f), 0.1f)); // before the near plane
        assertFalse(f.check(new Vector3(0, 0, 1.5f), 0.1f)); // past the far plane
    }
}
