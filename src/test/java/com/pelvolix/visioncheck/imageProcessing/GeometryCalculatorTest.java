/*
 * Checks GeometryCalculator as a pinhole camera with its principal point at the pixel origin and a
 * focal length in pixels. The tests cover the angle between two pixel rays, placing a pixel at a
 * distance along its ray, meeting a plane, and get3Points solving three frame marks from their
 * pixels and known spacings. Every check builds a new calculator through camera(), so no state
 * carries between assertions.
 */
package com.pelvolix.visioncheck.imageProcessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryCalculatorTest {

    private static GeometryCalculator camera(float focal) {
        GeometryCalculator calculator = new GeometryCalculator();
        calculator.init(new PointF(0, 0), focal);
        return calculator;
    }

    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertEquals(x, v.x, 1e-3);
        assertEquals(y, v.y, 1e-3);
        assertEquals(z, v.z, 1e-3);
    }

    @Test
    public void raysAnglesAndPlaneIntersections() {
        // With focal 100, pixel (100, 0) has ray (100, 0, 100), which is 45 degrees off the axis
        // ray of pixel (0, 0).
        assertEquals(45, Math.toDegrees(camera(100).calculateAngleOfPixels(new PointF(0, 0), new PointF(100, 0))), 1e-6);
        // The 10 is a length along the ray: (3, 0, 4) normalised is (0.6, 0, 0.8), and times 10
        // that gives (6, 0, 8).
        assertVector(6, 0, 8, camera(4).getRealWorldCoordinates(new PointF(3, 0), 10));
        // A zero focal length returns the shared ZERO instance itself.
        assertSame(Vector3.ZERO, camera(0).getRealWorldCoordinates(new PointF(0, 0), 10));

        Vector3 normal = new Vector3(0, 0, 1);
        // Ray (3, 0, 4) reaches the plane z = 10 at the scale 10 / 4, which gives (7.5, 0, 10).
        assertVector(7.5f, 0, 10, camera(4).getIntersection(normal, new Vector3(0, 0, 10), new PointF(3, 0)));
        assertVector(3, 4, 10, camera(4).getIntersection(normal, new Vector3(0, 0, 10),
                new Vector3(0, 0, 0), new Vector3(0.3f, 0.4f, 1)));
        // None of the calls above has altered the shared ZERO constant.
        assertVector(0, 0, 0, Vector3.ZERO);
    }

    @Test
    public void threeFrameMarksGetTheirRealDistances() {
        // The marks are symmetric, so the middle one stands sqrt(65.304² - 64.5²) ≈ 10.216 nearer
        // than the outer two.
        Vector3[] marks = camera(500).get3Points(new PointF(-64.5f, 0), new PointF(0, 0),
                new PointF(64.5f, 0), 65.304, 65.304, 129);
        assertEquals(129, marks[2].subtract(marks[0]).length(), 0.5);
        assertEquals(65.304, marks[1].subtract(marks[0]).length(), 0.5);
        assertEquals(65.304, marks[2].subtract(marks[1]).length(), 0.5);
        assertTrue("the middle mark is nearer", marks[1].z < marks[0].z);

        // The same frame 50 mm right of the axis at 250 mm: its marks are found where they are.
        marks = camera(500).get3Points(new PointF(-29, 0), new PointF(104.260414f, 0),
                new PointF(229, 0), 65.304, 65.304, 129);
        // At depth 250 with focal 500, pixel -29 maps to x -14.5 and pixel 229 maps to 114.5. The
        // middle mark is 10.216 nearer, at 239.784, where pixel 104.26 maps to x 50.
        assertVector(-14.5f, 0, 250, marks[0]);
        assertVector(50, 0, 239.784f, marks[1]);
        assertVector(114.5f, 0, 250, marks[2]);
    }
}
