package com.pelvolix.visioncheck.pdcheck.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The photo view. While a marker is selected it also shows, in a circle at its top left corner,
 * the photo around the marker magnified, with the marker drawn on it. Positions are in photo
 * coordinates: the photo is shown unscaled from the view's top left.
 */
public class ImageMagnifier extends ImageView {
    private static final float ZOOM = 2f;
    private static final float RADIUS = 60f;
    private static final float MARGIN = 8f;
    /** CalculatorFragment's heightOffset: a dragged marker is centred this far above the finger. */
    private static final float DRAG_OFFSET_DP = 103f;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ImageView marker;
    private float centerX;
    private float centerY;

    public ImageMagnifier(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
        borderPaint.setColor(Color.WHITE);
    }

    /** Starts magnifying at the marker, whose top left corner is at (x, y). */
    public void onClickEvent(ImageView marker, float x, float y) {
        this.marker = marker;
        updatePos(x + marker.getWidth() / 2, y + marker.getHeight() / 2);
    }

    /** Follows a drag of the marker to where the fragment puts its centre, less the photo's offset. */
    public void onTouchEvent(ImageView marker, MotionEvent event, PointF photoOffset) {
        this.marker = marker;
        float dragOffset = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DRAG_OFFSET_DP, getResources().getDisplayMetrics());
        updatePos(event.getRawX() - photoOffset.x, event.getRawY() - dragOffset - photoOffset.y);
    }

    /** Moves the magnified circle's centre to (x, y). */
    public void updatePos(float x, float y) {
        centerX = x;
        centerY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (marker == null || !(getDrawable() instanceof BitmapDrawable)) {
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        float circleX = MARGIN + RADIUS;
        float circleY = MARGIN + RADIUS;
        Path circle = new Path();
        circle.addCircle(circleX, circleY, RADIUS, Path.Direction.CW);

        canvas.save();
        canvas.clipPath(circle);
        canvas.drawColor(Color.BLACK);
        canvas.translate(circleX - centerX * ZOOM, circleY - centerY * ZOOM);
        canvas.scale(ZOOM, ZOOM);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Drawable markerDrawable = marker.getDrawable();
        if (markerDrawable != null) {
            int halfWidth = marker.getWidth() / 2;
            int halfHeight = marker.getHeight() / 2;
            Drawable copy = markerDrawable.getConstantState().newDrawable().mutate();
            copy.setBounds((int) centerX - halfWidth, (int) centerY - halfHeight,
                    (int) centerX + halfWidth, (int) centerY + halfHeight);
            copy.draw(canvas);
        }
        canvas.restore();
        canvas.drawCircle(circleX, circleY, RADIUS, borderPaint);
    }
}
