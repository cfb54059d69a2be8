/*
 * Recovers camera-space 3D positions of marker pixels with a pinhole model: the image plane lies
 * focalPixelLength pixels in front of the camera centre, screenOrigin is the principal point and z
 * runs along the optical axis. init must run first, since every method reads both fields.
 * calculateAngleOfPixels gives the angle between two pixels' viewing rays. get3CollinearPoints and
 * get3Points turn those angles, plus known real distances between three anchors, into distances
 * along each ray, and getRealWorldCoordinates converts such a distance into a 3D point. The
 * getIntersection overloads intersect a ray with a plane given by a normal and a point.
 */
package com.pelvolix.visioncheck.imageProcessing;

import android.graphics.PointF;
import android.util.Log;

public class GeometryCalculator {
    float focalPixelLength;
    PointF screenOrigin;

    public void init(PointF screenOrigin, float focalPixelLength) {
        Log.d("", "screenOrigin :" + screenOrigin.toString() + "focalPixelLength =" + focalPixelLength);
        this.screenOrigin = screenOrigin;
        this.focalPixelLength = focalPixelLength;
    }

    /**
     * Each ray from the camera centre to a pixel has length sqrt(dx²+dy²+f²), and d3 is the gap
     * between the two pixels on the image plane. The law of cosines then gives the angle at the
     * centre in radians. For example, with f=100, origin (0,0) and pixels (100,0),(-100,0):
     * d1=d2≈141.4 and d3=200, so the cosine is 0 and the angle is π/2.
     */
    public double calculateAngleOfPixels(PointF pixel1, PointF pixel2) {
        double d= focalPixelLength;
        double dx1 = screenOrigin.x - pixel1.x;
        double dy1 = screenOrigin.y - pixel1.y;
        double d1 = Math.sqrt( dx1*dx1 + d*d + dy1*dy1 );
        double dx2 = screenOrigin.x - pixel2.x;
        double dy2 = screenOrigin.y - pixel2.y;
        double d2 = Math.sqrt( d*d + dx2*dx2 + dy2*dy2 );
        double dx3 = pixel1.x - pixel2.x;
        double dy3 = pixel1.y - pixel2.y;
        double d3 = Math.sqrt( dx3*dx3 + dy3*dy3 );
        return Math.acos((d1*d1+d2*d2-d3*d3) / (2*d1*d2));
    }

    /**
     * Scales the pixel's viewing direction to unit length and then by d, so the result lies at
     * distance d from the camera centre. For example, with f=100, a pixel at the origin and d=5,
     * the result is (0,0,5).
     */
    public Vector3 getRealWorldCoordinates(PointF pixel, double d) {
        double dx = pixel.x - screenOrigin.x;
        double dy = pixel.y - screenOrigin.y;
        double dz = focalPixelLength;
        double dp = Math.sqrt((dx*dx)+(dy*dy)+(dz*dz));
        // dp is zero only when focalPixelLength is zero and the pixel sits on screenOrigin.
        if (dp == 0) {
            return Vector3.ZERO;
        } else {
            double d_norm = d / dp;
            return new Vector3((float)(d_norm * dx), (float)(d_norm * dy), (float)(d_norm * dz));
        }
    }

    /**
     * The ray ratios below hold when M lies midway along a straight L–R segment of real length
     * dLR.
     */
    public Vector3[] get3CollinearPoints(PointF anchorL, PointF anchorM, PointF anchorR, double dLR) {
        Vector3[] realCoordinates = new Vector3[3];
        realCoordinates[0] = Vector3.ZERO;
        realCoordinates[1] = Vector3.ZERO;
        realCoordinates[2] = Vector3.ZERO;

        // project the middle anchor onto the line between the left and right anchors
        float alpha = (anchorM.x - anchorL.x) / (anchorR.x - anchorL.x);
        // Writes into the caller's anchorM object, so its y value is changed after the call.
        anchorM.y = anchorL.y + alpha * (anchorR.y - anchorL.y);

        double thetaLM = calculateAngleOfPixels(anchorL, anchorM);
        double thetaRM = calculateAngleOfPixels(anchorR, anchorM);
        // If either angle is near zero, the three ray distances cannot be separated, so the
        // all-zero array is returned.
        if (thetaLM < 1e-8 || thetaRM < 1e-8) return realCoordinates;

        // a and c are CL and CR for CM=1. Because M is the midpoint, triangles CLM and CMR have
        // equal area, which gives CL/CR = sin(thetaRM)/sin(thetaLM).
        double a = 2*Math.sin(thetaRM) / Math.sin(thetaRM+thetaLM);
        double c = 2*Math.sin(thetaLM) / Math.sin(thetaRM+thetaLM);
        // This is dLR² divided by the squared L–R length at unit scale. For example, with both
        // angles 30° and dLR=2: a=c≈1.1547, the denominator is 1.3333, the ratio is 3 and CM=√3,
        // so CL=2.
        double stretchRatio = dLR*dLR / (a*a + c*c - 2*a*c*Math.cos(thetaRM+thetaLM));
        if (stretchRatio < 0.00000001) return realCoordinates;

        stretchRatio = Math.sqrt(stretchRatio);
        realCoordinates[0] = getRealWorldCoordinates(anchorL, a * stretchRatio);
        realCoordinates[1] = getRealWorldCoordinates(anchorM, stretchRatio);
        realCoordinates[2] = getRealWorldCoordinates(anchorR, c * stretchRatio);

        return realCoordinates;
    }


    /**
     * Searches for the middle ray distance dM at which the L and R distances implied by dLM and
     * dRM also reproduce dLR. It first scans 100 to 1000 in steps of 1, then repeatedly narrows
     * the window to ±delta around the best dM while shrinking the step tenfold.
     */
    public Vector3[] get3Points(PointF anchorL, PointF anchorM, PointF anchorR, double dLM, double dRM, double dLR) {

        Log.d("", "left anchor screen position =" + anchorL.toString());
        Log.d("", "middle anchor screen position =" + anchorM.toString());
        Log.d("", "right anchor screen position =" + anchorR.toString());


        Vector3[] realCoordinates = new Vector3[3];
        realCoordinates[0] = Vector3.ZERO;
        realCoordinates[1] = Vector3.ZERO;
        realCoordinates[2] = Vector3.ZERO;

        double thetaRM = calculateAngleOfPixels(anchorR, anchorM);
        double thetaLM = calculateAngleOfPixels(anchorL, anchorM);
        double thetaLR = calculateAngleOfPixels(anchorL, anchorR);

        double x = 100;
        double res = 99999;
        double dM=0;
        double dL=0;
        double dR=0;
        double baseline = 1000;
        double delta = 1;
        Vector3 planeLM = Vector3.ZERO;
        Vector3 planeRM = Vector3.ZERO;
        Vector3 planeLR = Vector3.ZERO;

        // scan the middle distance with a step that shrinks tenfold around the best match
        while (delta > 0.00001) {

            // These are the two roots of dL² − 2·x·cos(thetaLM)·dL + x² − dLM² = 0, the law of
            // cosines in triangle C-M-L with CM=x; dR is found the same way.
            double c = x*Math.cos(thetaLM);
            double dL_1 = c + Math.sqrt((dLM*dLM) - (x*x*Math.sin(thetaLM)*Math.sin(thetaLM)));
            double dL_2 = c - Math.sqrt((dLM*dLM) - (x*x*Math.sin(thetaLM)*Math.sin(thetaLM)));
            double dR_1 = x*Math.cos(thetaRM) + Math.sqrt((dRM*dRM) - (x*x*Math.sin(thetaRM)*Math.sin(thetaRM)));
            double dR_2 = x*Math.cos(thetaRM) - Math.sqrt((dRM*dRM) - (x*x*Math.sin(thetaRM)*Math.sin(thetaRM)));

            // This residual measures how far the chosen dL and dR miss the law of cosines for the
            // L–R side.
            double check1 = Math.abs(Math.cos(thetaLR)*(2*dL_1*dR_1) - (dL_1*dL_1 + dR_1*dR_1 - dLR*dLR));

            // check sign
            Vector3 m1 = getRealWorldCoordinates(anchorL, dL_1).add(getRealWorldCoordinates(anchorR, dR_1)).multiply(0.5f);

            // A candidate is kept only if M is closer to the camera in z than the midpoint of L
            // and R. If a square root above was of a negative value, the NaN makes the comparison
            // false, so that candidate is skipped.
            if (check1 < res && getRealWorldCoordinates(anchorM, x).z < m1.z) {
                res = check1;
                dM = x;
                dL = dL_1;
                dR = dR_1;
            }

            double check2 = Math.abs(Math.cos(thetaLR)*(2*dL_2*dR_1) - (dL_2*dL_2 + dR_1*dR_1 - dLR*dLR));

            // check sign
            Vector3 m2 = getRealWorldCoordinates(anchorL, dL_2).add(getRealWorldCoordinates(anchorR, dR_1)).multiply(0.5f);

            if (check2 < res && getRealWorldCoordinates(anchorM, x).z < m2.z) {
                dL = dL_2;
                dR = dR_1;
                dM = x;
                res = check2;
            }

            double check3 = Math.abs(Math.cos(thetaLR)*(2*dL_1*dR_2) - (dL_1*dL_1 + dR_2*dR_2 - dLR*dLR));
            Vector3 m3 = getRealWorldCoordinates(anchorL, dL_1).add(getRealWorldCoordinates(anchorR, dR_2)).multiply(0.5f);

            if (check3 < res && getRealWorldCoordinates(anchorM, x).z < m3.z) {
                dL = dL_1;
                dR = dR_2;
                dM = x;
                res = check3;
            }

            double check4 = Math.abs(Math.cos(thetaLR)*(2*dL_2*dR_2) - (dL_2*dL_2 + dR_2*dR_2 - dLR*dLR));
            Vector3 m4 = getRealWorldCoordinates(anchorL, dL_2).add(getRealWorldCoordinates(anchorR, dR_2)).multiply(0.5f);

            if (check4 < res && getRealWorldCoordinates(anchorM, x).z < m4.z) {
                dL = dL_2;
                dR = dR_2;
                dM = x;
                res = check4;
            }

            // The new window is ±old delta around the best dM, scanned with the new step, which
            // gives about 20 steps per refinement pass.
            x += delta;
            if (x >= baseline) {
                x = dM - delta;
                baseline = dM + delta;
                delta = delta*0.1;
            }
        }

        // If no candidate was ever accepted, dL, dM and dR stay 0, and each point is scaled to
        // distance 0.
        realCoordinates[0] = getRealWorldCoordinates(anchorL, dL);
        realCoordinates[1] = getRealWorldCoordinates(anchorM, dM);
        realCoordinates[2] = getRealWorldCoordinates(anchorR, dR);
        return realCoordinates;
    }

    /**
     * Intersects the pixel's viewing ray with the plane through my_p0 with normal my_norm. The ray
     * is scaled by t = (p0·n)/(ray·n), with vector multiply used as a scalar product as the
     * division requires.
     */
    public Vector3 getIntersection(Vector3 my_norm, Vector3 my_p0, PointF p_screen){
        Vector3 ray = new Vector3(p_screen.x - screenOrigin.x, p_screen.y - screenOrigin.y, focalPixelLength);
        ray.normalize();
        return ray.multiply(my_p0.multiply(my_norm) / ray.multiply(my_norm));
    }

    /**
     * Intersects the line from p_origin through p1 with the same kind of plane, measuring t from
     * p_origin.
     */
    public Vector3 getIntersection(Vector3 my_norm, Vector3 my_p0, Vector3 p_origin, Vector3 p1) {
        Vector3 p0 = my_p0.subtract(p_origin);
        Vector3 u = p1.subtract(p_origin);
        u.normalize();
        return p_origin.add(u.multiply(p0.multiply(my_norm)/ u.multiply(my_norm)));
    }
}
