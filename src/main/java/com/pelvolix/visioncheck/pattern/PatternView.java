package com.pelvolix.visioncheck.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws its Pattern: two vertical lines, centred, the pattern's distance apart. The line before
 * the goal eye is white, the other grey.
 */
public class PatternView extends View {
    private final Paint goalPaint = new Paint();
    private final Paint otherPaint = new Paint();
    private int deviceId;
    private Pattern pattern = new Pattern(0);

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        goalPaint.setColor(Color.WHITE);
        goalPaint.setStrokeWidth(4);
        otherPaint.setColor(Color.GRAY);
        otherPaint.setStrokeWidth(4);
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
        pattern = new Pattern(deviceId);
    }

    /** Puts the lines back at the start of the device's range and draws them. */
    public void start() {
        pattern = new Pattern(deviceId);
        reDraw();
    }

    public Pattern getPatternInstance() {
        return pattern;
    }

    public void reDraw() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centre = getWidth() / 2f;
        float half = pattern.getDistance() / 2f;
        canvas.drawLine(centre - half, 0, centre - half, getHeight(), pattern.isRightEye() ? otherPaint : goalPaint);
        canvas.drawLine(centre + half, 0, centre + half, getHeight(), pattern.isRightEye() ? goalPaint : otherPaint);
    }
}
