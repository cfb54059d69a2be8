package com.pelvolix.visioncheck.pattern;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Keeps the pattern view drawing while the practice screen shows: every frame redraws it.
 */
public class AccormAnimation extends Animation {
    private final PatternView patternView;
    private long seconds;

    public AccormAnimation(PatternView patternView) {
        this.patternView = patternView;
    }

    /** The time the screen started the animation, in milliseconds. */
    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        patternView.reDraw();
    }
}
