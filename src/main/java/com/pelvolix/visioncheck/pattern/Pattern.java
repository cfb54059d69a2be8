package com.pelvolix.visioncheck.pattern;

import com.pelvolix.visioncheck.global.SingletonDataHolder;

/**
 * The pair of lines that the remote moves. The distance between them is in pixels and starts at
 * the far end of the device's range, the same range the practice screens limit the moves to.
 */
public class Pattern {
    private int distance;
    private boolean rightEye;
    private int pattenIndex = 0;

    public Pattern(int deviceId) {
        switch (deviceId) {
            case 2:
                distance = 227 + 183;
                break;
            case 3:
                distance = SingletonDataHolder.maxDistance;
                break;
            case 4:
                distance = 130 + 10;
                break;
            default:
                distance = 270 + 60;
                break;
        }
    }

    public int getDistance() {
        return distance;
    }

    public void moveCloser(int pixels) {
        distance -= pixels;
    }

    public void moveFurther(int pixels) {
        distance += pixels;
    }

    /** true: the goal is the right eye. */
    public void setWhichEye(boolean rightEye) {
        this.rightEye = rightEye;
    }

    public boolean isRightEye() {
        return rightEye;
    }

    public int getPattenIndex() {
        return pattenIndex;
    }
}
