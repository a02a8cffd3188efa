package com.zalrorio.documentscanner.ui.common.singnaturemodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a page image, whole and centred, and lets the finger paint highlight strokes over it. The
 * strokes live in their own layer at the image's pixel size, drawn over the image with the
 * highlight alpha; getSignatureBitmap returns that layer alone. A stroke replaces what the layer
 * held under it, so overlapping strokes don't darken, and the white pen (the eraser) clears it.
 */
public class HighlightView extends View {

    private Bitmap mImageBitmap;
    private Bitmap mSignatureBitmap;
    private Canvas mSignatureCanvas;
    private final Paint mPenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLayerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mImagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int mMinWidth = 10;
    private final RectF mImageRect = new RectF();
    private float mLastX;
    private float mLastY;

    public HighlightView(Context context) {
        this(context, null);
    }

    public HighlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPenPaint.setStyle(Paint.Style.STROKE);
        mPenPaint.setStrokeCap(Paint.Cap.ROUND);
        mPenPaint.setStrokeJoin(Paint.Join.ROUND);
        setPenColor(Color.BLACK);
    }

    /**
     * The page to highlight. It starts with no strokes.
     */
    public void setImageBitmap(Bitmap bitmap) {
        mImageBitmap = bitmap;
        if (bitmap != null) {
            mSignatureBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            mSignatureCanvas = new Canvas(mSignatureBitmap);
        } else {
            mSignatureBitmap = null;
            mSignatureCanvas = null;
        }
        updateImageRect();
        invalidate();
    }

    /**
     * Strokes saved before, put back in the layer (scaled to the page if their size differs).
     */
    public void setSignatureBitmap(Bitmap bitmap) {
        if (mSignatureCanvas == null || bitmap == null) {
            return;
        }
        mSignatureBitmap.eraseColor(Color.TRANSPARENT);
        mSignatureCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, mSignatureBitmap.getWidth(), mSignatureBitmap.getHeight()), mImagePaint);
        invalidate();
    }

    /**
     * The strokes alone, transparent elsewhere, at the page image's size.
     */
    public Bitmap getSignatureBitmap() {
        return mSignatureBitmap;
    }

    public void setPenColor(int color) {
        mPenPaint.setColor(color);
        mPenPaint.setXfermode(new PorterDuffXfermode(color == Color.WHITE ? PorterDuff.Mode.CLEAR : PorterDuff.Mode.SRC));
    }

    /**
     * The stroke width, in pixels of this view as shown.
     */
    public void setMinWidth(int width) {
        mMinWidth = width;
    }

    /**
     * The alpha (0..255) the stroke layer is shown with over the page.
     */
    public void setHighlightAlpha(int alpha) {
        mLayerPaint.setAlpha(alpha);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageRect();
    }

    private void updateImageRect() {
        if (mImageBitmap == null || getWidth() == 0 || getHeight() == 0) {
            mImageRect.setEmpty();
            return;
        }
        float scale = getImageScale();
        float width = mImageBitmap.getWidth() * scale;
        float height = mImageBitmap.getHeight() * scale;
        float left = (getWidth() - width) / 2f;
        float top = (getHeight() - height) / 2f;
        mImageRect.set(left, top, left + width, top + height);
    }

    private float getImageScale() {
        return Math.min((float) getWidth() / mImageBitmap.getWidth(), (float) getHeight() / mImageBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mImageBitmap == null || mImageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(mImageBitmap, null, mImageRect, mImagePaint);
        canvas.drawBitmap(mSignatureBitmap, null, mImageRect, mLayerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mSignatureCanvas == null || mImageRect.isEmpty()) {
            return false;
        }
        float scale = getImageScale();
        // From view pixels to page pixels.
        float x = (event.getX() - mImageRect.left) / scale;
        float y = (event.getY() - mImageRect.top) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                mPenPaint.setStrokeWidth(Math.max(1f, mMinWidth / scale));
                mSignatureCanvas.drawPoint(x, y, mPenPaint);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                mSignatureCanvas.drawLine(mLastX, mLastY, x, y, mPenPaint);
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
