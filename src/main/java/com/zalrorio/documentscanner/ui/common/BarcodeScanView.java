/*
 * A custom View that draws a barcode scan frame: four corner bitmaps, a translucent gray rectangle
 * covering the area below a moving line, and an orange line that sweeps up and down inside the
 * frame. The constructor loads the bitmaps and paints. onSizeChanged with a non-zero size creates
 * the paths and starts a 2 s endlessly reversing animator. Each animator frame stores its value in
 * mAnimatedOverlayValue and invalidates, and onDraw reads it to place the rectangle and the line.
 * Attach and detach restart and cancel the animator.
 */
package com.zalrorio.documentscanner.ui.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.Utils;

public class BarcodeScanView extends View {

    /**
     * Fraction of the scan travel: 0 puts the line at the frame top, 1 at the frame bottom.
     */
    public float mAnimatedOverlayValue = 0f;
    private Path overlayScanPath;
    private Paint mOverlayPaint;
    private Bitmap mTopLeftCornerBitmap;
    private Bitmap mTopRightCornerBitmap;
    private Bitmap mBottomRightCornerBitmap;
    private Bitmap mBottomLeftCornerBitmap;
    private ValueAnimator mScanAnimator;
    private Path mScanLine;
    private Paint mScanLinePaint;
    /**
     * The 3dp line thickness in pixels, used as the stroke width.
     */
    private final float mScanLineHeight;
    private static final int COLOR_OVERLAY = Color.parseColor("#80696969");
    private static final int COLOR_SCAN_LINE = Color.parseColor("#FF6B03");


    public BarcodeScanView(Context context) {
        super(context);
        mScanLineHeight = Utils.convertDpToPixel(3f, context);
        init();
    }

    public BarcodeScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScanLineHeight = Utils.convertDpToPixel(3f, context);
        init();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With a zero size there is nothing to frame, so the paths and the animator are not set
        // up.
        if (w == 0 || h == 0) {
            return;
        }
        // Each real size change recreates the paths and restarts the animation.
        initComponents(w, h);
    }

    private void init() {
        createPaints();
        initData();
    }

    private void initData() {
        mTopLeftCornerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.line_bottom_top_left);
        mTopRightCornerBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.line_bottom_top_right);
        mBottomRightCornerBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.line_bottom_right);
        mBottomLeftCornerBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.line_bottom_left);
    }

    private void createPaints() {
        mScanLinePaint = new Paint();
        mScanLinePaint.setColor(COLOR_SCAN_LINE);
        mScanLinePaint.setStrokeWidth(mScanLineHeight);
        mScanLinePaint.setStyle(Paint.Style.STROKE);

        mOverlayPaint = new Paint();
        mOverlayPaint.setColor(COLOR_OVERLAY);;
    }

    private void initComponents(int w, int h) {
        overlayScanPath = new Path();
        mScanLine = new Path();
        startScanAnimator();
    }

    private void drawOverlay(Canvas canvas) {
        overlayScanPath.reset();
        // The frame is inset by 40% of the corner bitmaps. Example: 50x50 bitmaps in a 400x300
        // view give left 20, top 20, right 380, bottom 280.
        float top = mTopLeftCornerBitmap.getHeight() * 0.4f;
        float left = mTopLeftCornerBitmap.getWidth() * 0.4f;
        float right = getWidth() - mBottomLeftCornerBitmap.getWidth() * 0.4f;
        float bottom = getHeight() - mBottomLeftCornerBitmap.getHeight() * 0.4f;

        // Continuing the example, a value of 0.5 gives topAnimated = 20 + 0.5 * 260 = 150, so the
        // gray area spans y 150 to 280.
        float topAnimated =  top + (mAnimatedOverlayValue * (bottom - top));


        RectF rectF = new RectF(left, topAnimated, right , bottom);
        overlayScanPath.addRect(rectF, Path.Direction.CW);
        canvas.drawPath(overlayScanPath, mOverlayPaint);
    }

    private void drawScanLine(Canvas canvas) {
        // draw scan light top - bottom -> top
        float top = mTopLeftCornerBitmap.getHeight() * 0.4f;
        float bottom = getHeight() - mBottomLeftCornerBitmap.getHeight() * 0.4f;

        // This uses the same formula as drawOverlay, so the line always sits on the overlay's top
        // edge.
        float topAnimated =  top + (mAnimatedOverlayValue * (bottom - top));

        mScanLine.reset();
        mScanLine.moveTo(mTopLeftCornerBitmap.getWidth() * 0.4f, topAnimated);
        mScanLine.lineTo(getWidth() - mBottomLeftCornerBitmap.getWidth() * 0.4f , topAnimated);
        canvas.drawPath(mScanLine, mScanLinePaint);
    }

    private void drawCorners(Canvas canvas) {
        int canvasWidth = this.getWidth();
        int canvasHeight = this.getHeight();

        if (canvasWidth <= 0 || canvasHeight <= 0) {
            return; // Nothing to draw until the view has a size
        }
        canvas.drawBitmap(mTopLeftCornerBitmap,0,0,null);
        // The right-hand corners are offset by the top-right bitmap's size, and the bottom-right
        // corner also by its height.
        canvas.drawBitmap(mTopRightCornerBitmap,canvasWidth - mTopRightCornerBitmap.getWidth(),0,null);
        canvas.drawBitmap(mBottomRightCornerBitmap,canvasWidth - mTopRightCornerBitmap.getWidth(),canvasHeight- mTopRightCornerBitmap.getHeight(),null);
        canvas.drawBitmap(mBottomLeftCornerBitmap,0, canvasHeight - mBottomLeftCornerBitmap.getHeight(),null);
    }

    private void startScanAnimator() {
        if (mScanAnimator != null) {
            // Listeners are removed before cancel so the old animator stops writing the shared
            // value.
            mScanAnimator.removeAllUpdateListeners();
            mScanAnimator.cancel();
        }
        // Running 1 to 0 and then reversing starts the line at the bottom, moves it to the top and
        // back, forever.
        mScanAnimator = ValueAnimator.ofFloat(1.0f, 0f);
        mScanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAnimatedOverlayValue = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        mScanAnimator.setDuration(2000);
        mScanAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mScanAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mScanAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mScanAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts after reattaching, because detaching cancels the animator and leaves it not
        // started.
        if (mScanAnimator != null && !mScanAnimator.isStarted()) {
            mScanAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mScanAnimator != null) {
            // Cancelling stops invalidate calls on a view that is no longer in a window.
            mScanAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing order puts the scan line on top of the overlay, and both over the corners.
        drawCorners(canvas);
        drawOverlay(canvas);
        drawScanLine(canvas);
    }
}
