package com.zalrorio.documentscanner.ui.common.singnaturemodule.singnaturepad.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad to sign on with a finger. Strokes are smoothed through the midpoints of the touch points
 * and kept in a transparent bitmap the size of the view; a new pen colour applies to the strokes
 * drawn after it.
 */
public class SignaturePad extends View {

    private static final float STROKE_WIDTH_DP = 3f;

    private Bitmap mSignatureBitmap;
    private Canvas mSignatureCanvas;
    private final Paint mPenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mStrokeBounds = new RectF();
    private final RectF mSignedBounds = new RectF();
    private boolean mEmpty = true;
    private float mLastX;
    private float mLastY;

    public SignaturePad(Context context) {
        this(context, null);
    }

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPenPaint.setColor(Color.BLACK);
        mPenPaint.setStyle(Paint.Style.STROKE);
        mPenPaint.setStrokeCap(Paint.Cap.ROUND);
        mPenPaint.setStrokeJoin(Paint.Join.ROUND);
        mPenPaint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
    }

    public void setPenColor(int color) {
        mPenPaint.setColor(color);
    }

    public boolean isEmpty() {
        return mEmpty;
    }

    public void clear() {
        if (mSignatureBitmap != null) {
            mSignatureBitmap.eraseColor(Color.TRANSPARENT);
        }
        mPath.reset();
        mSignedBounds.setEmpty();
        mEmpty = true;
        invalidate();
    }

    /**
     * The signature on a transparent background. With trimBlankSpace it is cut to the strokes'
     * bounds (pen width included); otherwise it is the whole pad. An empty pad gives the whole,
     * blank pad.
     */
    public Bitmap getTransparentSignatureBitmap(boolean trimBlankSpace) {
        ensureBitmap();
        if (!trimBlankSpace || mEmpty) {
            return Bitmap.createBitmap(mSignatureBitmap);
        }
        float half = mPenPaint.getStrokeWidth() / 2f + 1;
        int left = Math.max(0, (int) Math.floor(mSignedBounds.left - half));
        int top = Math.max(0, (int) Math.floor(mSignedBounds.top - half));
        int right = Math.min(mSignatureBitmap.getWidth(), (int) Math.ceil(mSignedBounds.right + half));
        int bottom = Math.min(mSignatureBitmap.getHeight(), (int) Math.ceil(mSignedBounds.bottom + half));
        if (right <= left || bottom <= top) {
            return Bitmap.createBitmap(mSignatureBitmap);
        }
        return Bitmap.createBitmap(mSignatureBitmap, left, top, right - left, bottom - top);
    }

    /**
     * The strokes so far are kept, drawn into the new bitmap from its top-left corner.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap old = mSignatureBitmap;
        mSignatureBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mSignatureCanvas = new Canvas(mSignatureBitmap);
        if (old != null) {
            mSignatureCanvas.drawBitmap(old, 0, 0, null);
        }
    }

    private void ensureBitmap() {
        if (mSignatureBitmap == null) {
            mSignatureBitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            mSignatureCanvas = new Canvas(mSignatureBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSignatureBitmap != null) {
            canvas.drawBitmap(mSignatureBitmap, 0, 0, null);
        }
        // The stroke being drawn, not yet in the bitmap.
        canvas.drawPath(mPath, mPenPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPath.reset();
                mPath.moveTo(x, y);
                // A tap alone leaves a dot.
                mPath.lineTo(x, y);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2f, (y + mLastY) / 2f);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                commitStroke();
                break;
            case MotionEvent.ACTION_CANCEL:
                commitStroke();
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    private void commitStroke() {
        ensureBitmap();
        mSignatureCanvas.drawPath(mPath, mPenPaint);
        mPath.computeBounds(mStrokeBounds, true);
        // Joined by hand: RectF.union skips a dot's zero-size bounds.
        if (mEmpty) {
            mSignedBounds.set(mStrokeBounds);
        } else {
            mSignedBounds.set(Math.min(mSignedBounds.left, mStrokeBounds.left),
                    Math.min(mSignedBounds.top, mStrokeBounds.top),
                    Math.max(mSignedBounds.right, mStrokeBounds.right),
                    Math.max(mSignedBounds.bottom, mStrokeBounds.bottom));
        }
        mEmpty = false;
        mPath.reset();
    }
}
