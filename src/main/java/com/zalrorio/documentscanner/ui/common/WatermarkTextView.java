/*
 * Shows a bitmap letterboxed inside the view and lets the user place one line of watermark text
 * over it. The text sits in a padded box (cropRect) centred on a pivot. onDraw rotates the canvas
 * about that pivot by rotateAngle before drawing the box and text, while the reset-icon handle
 * (controlRect) is drawn upright. Touch input is split on ACTION_DOWN: a press on the handle
 * rotates the text, and a press inside the rotated box drags it. The view size and the bitmap can
 * arrive in either order, and layout waits until both are known; after that, changes rebuild the
 * box from the pivot through calculateTextBound.
 */
package com.zalrorio.documentscanner.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zalrorio.documentscanner.R;

public class WatermarkTextView extends View {

    private final static String TAG = "CropView";

    /**
     * Drawing helper - Paints, Rects, etc...
     */
    private Paint cropRectPaint;
    private Paint cropRectPaint2;
    private Paint uncropAreaPaint;
    private Paint cropRectClearPaint;
    private Paint cropAnchorPaint;
    private Paint cropAnchorPaint2;

    private Paint watermarkPaint;

    /**
     * Where the bitmap is drawn, in view pixels; it is also the area the text box may be dragged
     * within and the reference for crop().
     */
    private Rect imageRect;
    /**
     * Unrotated box around the watermark text, in view pixels; calculateTextBound rebuilds it from
     * the text bounds and centres it on pivotX/pivotY.
     */
    private Rect cropRect;
    /**
     * Handle square, drawn and hit-tested without rotation; it follows the finger while rotating
     * and keeps its offset from the box while dragging.
     */
    private Rect controlRect;

    private Bitmap controlBitmap;

    /**
     * System display density, used to turn the dp sizes below into pixels.
     */
    private float density;
    private int controlRectSize = 48;

    /**
     * Crop & image properties
     */
    private float outputAspect;
    private boolean imageReady = false;
    /**
     * Degrees, clockwise on screen as canvas.rotate takes them; it accumulates without wrapping.
     */
    private float rotateAngle = 0;
    /**
     * In pixels, since Paint.setTextSize takes pixels.
     */
    private float textSize = 72;
    private float textWidth;

    /**
     * Constraints - set when the view size changes
     */
    private final int cropAnchorSizeDp = 8;
    private final int cropBoundWidthDp = 1;
    /**
     * Usable drawing area: the view size minus one anchor radius on each side, set in
     * initDimensions.
     */
    private int viewDislayWidth;
    private int viewDisplayHeight;
    /**
     * Top-left corner of that usable area inside the view.
     */
    private int viewBoundLeft;
    private int viewBoundTop;
    private Bitmap bitmap;
    private int cropWidth;
    private int cropHeight;

    /**
     * Touch helper
     */
    private int cropAnchorRadius;
    private int cropAnchorRadius2;
    private boolean resizing;
    private boolean moving;
    /**
     * Position of the previous touch event; move and resize work from the delta against it.
     */
    private float lastX;
    private float lastY;
    private int touchAnchor = -1;
    /**
     * Centre of the text box and the point the canvas rotates around; each layout starts it at the
     * image centre.
     */
    private int pivotX;
    private int pivotY;

    /**
     * Status
     */
    private boolean viewReady = false;

    /**
     * Must not be null, since calculateTextBound reads its length.
     */
    private String watermarkText = " ";

    public WatermarkTextView(Context context) {
        super(context);
        init();
    }

    public WatermarkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WatermarkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero size comes before the view is laid out, so layout waits for a real size.
        // initDimensions shrinks the fresh width and height assigned here, so repeated size
        // changes do not shrink them twice.
        if (width != 0 && height != 0) {
            viewReady = true;
            viewDisplayHeight = height;
            viewDislayWidth = width;
            initDimensions();
        }
    }

    private void init() {
        controlBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.signature_ic_reset);

        density = Resources.getSystem().getDisplayMetrics().density;

        // Init rects
        imageRect = new Rect();
        cropRect = new Rect();
        controlRect = new Rect();

        // Init paints - it can be customized on demand
        cropRectPaint = new Paint();
        cropRectPaint.setColor(Color.WHITE);
        cropRectPaint.setStyle(Paint.Style.STROKE);
        // Thin white border drawn over the red one, which is twice as wide, so about half a dp of
        // red shows on each side of the white line.
        cropRectPaint.setStrokeWidth(cropBoundWidthDp * density);

        // Init paints - it can be customized on demand
        cropRectPaint2 = new Paint();
        cropRectPaint2.setColor(Color.RED);
        cropRectPaint2.setStyle(Paint.Style.STROKE);
        cropRectPaint2.setStrokeWidth(2 * cropBoundWidthDp * density);

        uncropAreaPaint = new Paint();
        uncropAreaPaint.setColor(Color.BLACK);
        uncropAreaPaint.setAlpha(150);
        uncropAreaPaint.setStyle(Paint.Style.FILL);

        cropRectClearPaint = new Paint();
        cropRectClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        cropAnchorPaint = new Paint();
        cropAnchorPaint.setColor(Color.WHITE);

        cropAnchorPaint2 = new Paint();
        cropAnchorPaint2.setColor(Color.RED);

        // Initialize size of the anchor.
        cropAnchorRadius = (int) (cropAnchorSizeDp * density);
        cropAnchorRadius2 = (int) ((cropAnchorSizeDp + 1) * density);

        watermarkPaint = new Paint();
        // Centre alignment makes the x passed to drawText the middle of the text; the y stays the
        // baseline.
        watermarkPaint.setTextAlign(Paint.Align.CENTER);

    }


    private void initDimensions() {

        // Leaves one anchor radius free on every side, so the area starts at (cropAnchorRadius,
        // cropAnchorRadius).
        viewDislayWidth -= cropAnchorRadius * 2;
        viewDisplayHeight -= cropAnchorRadius * 2;

        viewBoundLeft = cropAnchorRadius;
        viewBoundTop = cropAnchorRadius;

        outputAspect = 1 / 1.f;

        if (outputAspect > 1) {
            outputAspect = 1 / outputAspect;
        }

        // If the bitmap came first, its layout was deferred until now.
        if (imageReady)
            initDrawArea();
    }

    private void initDrawArea() {
        // Fits the bitmap inside the usable area, keeping its aspect ratio. Example: area 1000x800
        // (aspect 1.25) and bitmap 2000x1000 (aspect 2): the image is wider, so it takes the full
        // width and a height of 800*1.25/2 = 500, centred vertically by (800-500)/2 = 150 plus
        // viewBoundTop.
        float imageAspect = bitmap.getWidth() * 1.f / bitmap.getHeight();
        float viewAspect = viewDislayWidth * 1.f / viewDisplayHeight;

        if (imageAspect > viewAspect) {
            int cropHeight = (int) (viewDisplayHeight * (viewAspect / imageAspect));
            imageRect.set(0, 0, viewDislayWidth, cropHeight);
            imageRect.offset(viewBoundLeft, viewBoundTop + (viewDisplayHeight - cropHeight) / 2);
        } else {
            int cropWidth = (int) (viewDislayWidth * (imageAspect / viewAspect));
            imageRect.set(0, 0, cropWidth, viewDisplayHeight);
            imageRect.offset(viewBoundLeft + (viewDislayWidth - cropWidth) / 2, viewBoundTop);
        }

        // Each new layout puts the text back at the centre of the image and drops an earlier drag;
        // rotateAngle is kept.
        this.pivotX = imageRect.centerX();
        this.pivotY = imageRect.centerY();

        // The box must exist before the handle, which is placed at its top-right corner.
        this.calculateTextBound();
        this.initControlPoint();
        invalidate();
    }


    /**
     * Actual output.
     *
     * @return the crop area in bitmap coordinates
     */
    public Rect crop() {
        // Maps the box from view pixels to bitmap pixels by its offset and size relative to
        // imageRect. Example: imageRect (0,150)-(1000,650) over a 2000x1000 bitmap and cropRect
        // (400,350)-(600,450) give x = 400/1000*2000 = 800, y = 200/500*1000 = 400, w = 400, h =
        // 200. The box is taken unrotated, and the result is not clamped to the bitmap.
        int x = (int) ((cropRect.left * 1f - imageRect.left) / imageRect.width() * bitmap.getWidth());
        int y = (int) ((cropRect.top * 1f - imageRect.top) / imageRect.height() * bitmap.getHeight());
        int w = (int) (cropRect.width() * 1f / imageRect.width() * bitmap.getWidth());
        int h = (int) (cropRect.height() * 1f / imageRect.height() * bitmap.getHeight());
        return new Rect(x, y, x + w, y + h);
    }


    /**
     * Event process
     *
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        // Touches are ignored until both the size and the bitmap are known, because the pivot and
        // the rects are not laid out before that.
        if (!viewReady || !imageReady)
            return false;

        // getAction is not masked, so a second finger's pointer down and up events, which carry an
        // index, match no branch and return false.
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // Start touching

            // Initialize params
            lastX = event.getX();
            lastY = event.getY();
            // The handle is tested first, so where it overlaps the box a press rotates rather than
            // drags.
            resizing = isResizing((int) lastX, (int) lastY);
            if (!resizing)
                moving = isMoving((int) lastX, (int) lastY);

            // Returning true on down is what lets the view receive the following move and up
            // events.
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            // Finish touching
            resizing = false;
            // The flags set on down last only until the finger lifts.
            moving = false;
            touchAnchor = -1;
            return false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Do proper action
            if (!moving && !resizing) {
                if (isMoving((int) event.getX(), (int) event.getY())) {
                    resizing = true;
                }
            }

            if (moving) move(event);
            if (resizing) resize(event);

            // Stored after applying, so the next move measures its delta from this event.
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }

        return false;
    }


    /**
     * Perform move crop area
     *
     * @param ev
     */
    private void move(MotionEvent ev) {
        // Only the box's centre moves: the pivot shifts by the finger delta and calculateTextBound
        // rebuilds cropRect around it. Deltas are cut to whole pixels, so steps under a pixel per
        // event are lost. Each axis is checked on its own against imageRect, so the box still
        // slides along an edge; e.g. with imageRect.left 0, cropRect.left 5 and dx -10, left would
        // be -5, so the horizontal step is dropped while the vertical one applies.
        int dx = (int) (ev.getX() - lastX);
        int dy = (int) (ev.getY() - lastY);
        int left = cropRect.left + dx;
        int right = cropRect.right + dx;
        int top = cropRect.top + dy;
        int bottom = cropRect.bottom + dy;
        if (left < imageRect.left || right > imageRect.right) {
            left = cropRect.left;
            right = cropRect.right;
        }
        if (top < imageRect.top || bottom > imageRect.bottom) {
            top = cropRect.top;
            bottom = cropRect.bottom;
        }

        this.pivotX = (left + right) / 2;
        this.pivotY = (top + bottom) / 2;

        // The handle moves by the step actually applied, so it keeps its place beside the box.
        this.controlRect.offset(left - cropRect.left, top - cropRect.top);

        this.calculateTextBound();
        invalidate();
    }

    /**
     * Rotate the watermark around the pivot following the gesture
     *
     * @param ev : to get handling gesture position
     */
    private void resize(MotionEvent ev) {

        float cropRectDistance = calculateDistance(this.pivotX, this.pivotY, ev.getX(), ev.getY());
        float cropAnchorDistance = calculateDistance(this.pivotX, this.pivotY, this.controlRect.centerX(), this.controlRect.centerY());

        // The angle turns by as much as the finger turns around the pivot. The redraw comes from
        // calculateTextBound.
        float angleDelta = calculateAngle(this.pivotX, this.pivotY, ev.getX(), ev.getY())
                - calculateAngle(this.pivotX, this.pivotY, lastX, lastY);
        // NaN comes when a point lies on the pivot itself (0/0 inside calculateAngle); such a step
        // leaves the angle unchanged. Crossing the line straight below the pivot makes the
        // difference jump by 360, a full turn that looks the same.
        if (!Float.isNaN(angleDelta))
            this.rotateAngle += angleDelta;

        // The handle follows the finger, staying under it instead of circling the pivot.
        this.controlRect.offset((int) (ev.getX() - lastX), (int) (ev.getY() - lastY));

        // Rotation leaves the box size and centre unchanged; this call recomputes them and
        // triggers the redraw.
        calculateTextBound();

    }

    private void resizeTopLeft(int dx, int dy, boolean useDy) {

        int top = cropRect.top + (useDy ? dy : (int) (dx / outputAspect));
        int left = cropRect.left + (useDy ? (int) (dy * outputAspect) : dx);

        if (top < imageRect.top || left < imageRect.left || left > cropRect.right - cropAnchorRadius * 2 || top > cropRect.bottom - cropAnchorRadius * 2) {
            resizing = false;
            return;
        }
        cropRect.set(left, top, cropRect.right, cropRect.bottom);

    }

    private void resizeTopRight(int dx, int dy, boolean useDy) {

        int top = cropRect.top + (useDy ? dy : (int) (-dx / outputAspect));
        int right = cropRect.right + (useDy ? (int) (-dy * outputAspect) : dx);
        if (right > imageRect.right || top < imageRect.top || cropRect.right < cropRect.left + cropAnchorRadius * 2 || right < cropRect.left + cropAnchorRadius * 2) {
            resizing = false;
            return;
        }
        cropRect.set(cropRect.left, top, right, cropRect.bottom);

    }

    private void resizeBottomRight(int dx, int dy, boolean useDy) {

        int bottom = cropRect.bottom + (useDy ? dy : (int) (dx / outputAspect));
        int right = cropRect.right + (useDy ? (int) (dy * outputAspect) : dx);
        if (right > imageRect.right || bottom > imageRect.bottom || right < cropRect.left + cropAnchorRadius * 2 || bottom < cropRect.top + cropAnchorRadius * 2) {
            resizing = false;
            return;
        }
        cropRect.set(cropRect.left, cropRect.top, right, bottom);

    }

    private void resizeBottomLeft(int dx, int dy, boolean useDy) {

        int bottom = cropRect.bottom + (useDy ? dy : (int) (-dx / outputAspect));
        int left = cropRect.left + (useDy ? (int) (-dy * outputAspect) : dx);
        if (left < imageRect.left || bottom > imageRect.bottom || left > cropRect.right - cropAnchorRadius * 2 || bottom < cropRect.top + cropAnchorRadius * 2) {
            resizing = false;
            return;
        }
        cropRect.set(left, cropRect.top, cropRect.right, bottom);

    }

    /**
     * Check if the touch is on the control point
     *
     * @param x : touch x
     * @param y : touch y
     * @return true if the control point is touched
     */
    private boolean isResizing(int x, int y) {
        return this.controlRect.contains(x, y);
    }

    /**
     * Check if the touch is inside the crop area
     *
     * @param x
     * @param y
     * @return true if the crop area is touched
     */
    private boolean isMoving(int x, int y) {
        // The touch is turned back by the rotation so it can be checked against the unrotated box.
        double rad = Math.toRadians(-rotateAngle);
        float relX = x - pivotX;
        float relY = y - pivotY;
        // Example: rotateAngle 90 and a touch 10 px below the pivot: rad is -π/2, so rx = pivotX +
        // 10 and ry = pivotY, the point that the 90° canvas rotation draws 10 px below the pivot.
        int rx = (int) (pivotX + relX * Math.cos(rad) - relY * Math.sin(rad));
        int ry = (int) (pivotY + relX * Math.sin(rad) + relY * Math.cos(rad));
        if (cropRect.contains(rx, ry))
            return true;
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw background
        canvas.drawColor(Color.BLACK);
        // Without a bitmap, only the black background and the handle are drawn.
        if (viewReady && imageReady) {
            drawImage(canvas);
            // save and restore confine the rotation to the box and text, so the handle drawn after
            // them stays upright.
            canvas.save();
            canvas.rotate(rotateAngle, pivotX, pivotY);
            drawCropRect(canvas);
            drawWatermarkText(canvas);

            canvas.restore();
        }


        // Outside the readiness check; until initControlPoint runs, controlRect is empty and
        // nothing shows.
        this.drawControlRect(canvas);
    }

    /**
     * Draw source image on canvas with destination rectangle
     *
     */
    private void drawImage(Canvas canvas) {
        // The null source rect draws the whole bitmap, scaled into imageRect.
        canvas.drawBitmap(bitmap, null, imageRect, null);
    }

    /**
     * Draw crop overlay
     *
     * @param canvas
     */
    private void drawCropRect(Canvas canvas) {
        // Red goes first at double width and white over it, giving a white line edged in red.
        canvas.drawRect(cropRect, cropRectPaint2);
        canvas.drawRect(cropRect, cropRectPaint);
    }

    private void drawWatermarkText(Canvas canvas) {
        // The y passed is the baseline, so the glyphs rise above the box centre.
        canvas.drawText(watermarkText, cropRect.centerX(), cropRect.centerY(), watermarkPaint);
    }

    private void drawControlRect(Canvas canvas) {
        canvas.drawBitmap(controlBitmap, null, controlRect, null);
    }

    /**
     * Uncrop area overlay.
     *
     * @param canvas
     */
    private void drawUncropArea(Canvas canvas) {
        canvas.save();
        canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
        canvas.drawPaint(uncropAreaPaint);
        canvas.restore();
    }

    /**
     * Public API
     */

    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap is ignored and keeps any earlier one.
        if (bitmap != null) {
            this.bitmap = bitmap;
            // Layout runs before imageReady is updated; if the size is not known yet,
            // onSizeChanged does it later through initDimensions.
            if (viewReady) initDrawArea();
            // A bitmap with no pixels leaves imageReady false, so nothing is drawn and touches are
            // ignored.
            imageReady = this.bitmap.getHeight() > 0 && this.bitmap.getWidth() > 0;
        }
    }

    public void setWatermarkText(String text) {
        // The box is resized for the new text and re-centred on the current pivot; before the
        // first layout the pivot is (0,0).
        this.watermarkText = text;
        calculateTextBound();
    }

    public void setWatermarkTextColor(int color) {
        // Only the colour changes and the box size does not depend on it, so a redraw is enough.
        this.watermarkPaint.setColor(color);
        invalidate();
    }


    private float calculateDistance(float x1, float y1, float x2, float y2) {
        float xDx = x2 - x1;
        float xDy = y2 - y1;
        return (float) Math.sqrt(xDx * xDx + xDy * xDy);
    }

    /**
     * Calculate the angle between two points(x1, y1) & (x2, y2)
     */
    private float calculateAngle(float x1, float y1, float x2, float y2) {

        // atan of the slope spans only -90 to 90 degrees; for points left of (x1, y1), 180 is
        // subtracted, so results run from above -270 up to 90. A vertical pair divides by zero in
        // float, giving ±infinity and ±90 degrees. Example: a point straight to the left gives
        // atan(-0) = -0, then -180.
        double angleRad = Math.atan((y2 - y1) / (x2 - x1));
        float angleDegree = (float) Math.toDegrees(angleRad);

        Log.d(TAG, "calculateAngle: RAD " + angleRad);

        // Check in third & fourth area
        if (x2 < x1) {
            angleDegree -= 180;
        }
        return angleDegree;
    }

    private void updateWatermark() {
        calculateTextBound();
    }

    private void calculateTextBound() {
        watermarkPaint.setTextSize(textSize);
        // getTextBounds writes into cropRect and overwrites the old box; only its width and height
        // are used below.
        watermarkPaint.getTextBounds(watermarkText, 0, watermarkText.length(), cropRect);

        textWidth = cropRect.width() / 2;

        // Pads the bounds by cropAnchorRadius on each side, then centres the box on the pivot.
        // Example at density 2 (radius 16): text bounds of 200x50 become 232x82, and with the
        // pivot at (500,400) the box is (384,359)-(616,441).
        int textLeft = cropRect.left - (cropAnchorRadius);
        int textTop = cropRect.top - (cropAnchorRadius);
        int textRight = cropRect.right + (cropAnchorRadius);
        int textBottom = cropRect.bottom + (cropAnchorRadius);

        cropRect.set(textLeft, textTop, textRight, textBottom);

        int left = pivotX - cropRect.width() / 2;
        int top = pivotY - (cropRect.height() / 2);
        int right = pivotX + (cropRect.width() / 2);
        int bottom = pivotY + (cropRect.height() / 2);

        cropRect.set(left, top, right, bottom);

        // Callers such as setWatermarkText rely on this call for the redraw.
        invalidate();
    }

    private void initControlPoint() {

        int left = 0;
        int top = 0;
        // The handle is a square four anchor radii wide (64 px at density 2), with its bottom-left
        // corner on the box's top-right corner.
        int right = cropAnchorRadius * 4;
        int bottom = cropAnchorRadius * 4;

        controlRect.set(left, top, right, bottom);

        // Placed only during layout; later text changes resize the box but leave the handle where
        // it is.
        controlRect.offset(cropRect.right, cropRect.top - controlRect.height());
    }
}
