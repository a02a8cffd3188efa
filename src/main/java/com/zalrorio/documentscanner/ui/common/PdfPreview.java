/*
 * Previews a scanned page image laid out on a page of a chosen size. It can also show an author
 * mark or caption strip along the bottom and a watermark stretched over the page. onDraw runs
 * three drawers in a fixed order: background, image, then watermark. The background drawer also
 * computes the shared rectangles (mPdfRect, mImageRegion, mAuthorRegion) and picks
 * mAuthorBitmapSelected; the later drawers and the touch handler only read these. When the
 * computed page height differs from the view, the view reports the new size and posts a layout
 * change. The resulting onSizeChanged then re-runs the layout until page and view sizes match.
 */
package com.zalrorio.documentscanner.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.Utils;

public class PdfPreview extends View {
    /**
     * Static, so each PdfPreview instance reloads these in init and they are shared by every
     * instance.
     */
    public static Bitmap mAuthorMark1Bitmap;
    public static Bitmap mAuthorMark2Bitmap;
    /**
     * Built lazily by createAuthorTextBitmap and rebuilt only when the requested width changes, so
     * views of different widths overwrite each other's copy.
     */
    public static Bitmap mAuthorTextBitmap;
    private float density;
    /**
     * The bitmap actually drawn in mAuthorRegion, which can differ from the requested mode; it is
     * null when nothing is shown.
     */
    public Bitmap mAuthorBitmapSelected;
    /**
     * The requested author mode; mAuthorDisplaySelected holds what measureSize settled on after
     * its fallbacks, and that value is reported on click.
     */
    public AuthorDisplay mAuthorDisplay = AuthorDisplay.NONE;
    public AuthorDisplay mAuthorDisplaySelected = AuthorDisplay.NONE;
    public Rect mAuthorRegion;
    private final BackgroundDrawer mBackgroundDrawer = new BackgroundDrawer();
    /**
     * Inset in pixels applied on all four sides of the page before the image and author regions
     * are placed.
     */
    public int mMargin = 0;
    public Rect mImageRegion;
    public Orientation mOrientation = Orientation.AUTO;
    public Bitmap mPdfImage;
    private final PdfDrawer mPdfDrawer = new PdfDrawer();
    public Rect mPdfRect;
    public Size mPdfSize = null;
    private final TouchEventHandler mTouchEventHandler = new TouchEventHandler();
    public OnAuthorMarkClickedListener mOnAuthorMarkClickedListener;
    public OnPdfSizeChangedListener mOnPdfSizeChangedListener;
    /**
     * Caches the view height used for the last page-rectangle computation; setting it to -1 forces
     * measureSize to rebuild mPdfRect on its next run.
     */
    public int mViewHeight = -1;
    public int mViewWidth = -1;
    public Bitmap watermarkBitmap;
    private final WatermarkDrawer mWatermarkDrawer = new WatermarkDrawer();

    public enum AuthorDisplay {
        NONE, MARK1_IF_POSSIBLE, MARK2_IF_POSSIBLE, TEXT
    }

    public enum Orientation {
        AUTO, PORTRAIT, LANDSCAPE
    }

    public interface OnAuthorMarkClickedListener {
        void onWatermarkClicked(AuthorDisplay authorDisplay);
    }

    public interface OnPdfSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    /**
     * Only the width/height ratio of a page size is used, so any unit works as long as both sides
     * share it.
     */
    public static class Size {
        float width, height;

        public Size(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    interface Drawer {
        void draw(Canvas canvas);

        void onConfigChanged();
    }

    public PdfPreview(Context context) {
        super(context);
        init();
    }

    public PdfPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs after the posted layout-params change resizes the view, so the page layout is
     * recomputed for the new height.
     */
    @Override
    public void onSizeChanged(int w, int h, int wOld, int hOld) {
        super.onSizeChanged(w, h, wOld, hOld);
        onConfigChanged();
    }

    private void init() {
        density = Resources.getSystem().getDisplayMetrics().density;
        mAuthorMark1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_preview_ic_author);
        mAuthorMark2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_preview_ic_author_not_instruction);
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d("PdfPreview", " width " + getWidth() + " height " + getHeight());
        // mPdfSize is checked because measureSize leaves every rectangle unset until a page size
        // exists, and the drawers would then dereference null.
        if (isReady() && mPdfSize != null) {
            // Must come first: its measureSize call fills mImageRegion and mAuthorRegion, which
            // the next two drawers read.
            mBackgroundDrawer.draw(canvas);
            mPdfDrawer.draw(canvas);
            mWatermarkDrawer.draw(canvas);
        }
    }

    /**
     * Touch handling is delegated so its click state lives in one place.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return mTouchEventHandler.handleTouchEvent(event);
    }

    /**
     * Does not call onConfigChanged; the cache reset makes the next onDraw rebuild the layout
     * through BackgroundDrawer.draw instead.
     */
    public void setPdfImage(Bitmap from) {
        mPdfImage = from;
        mViewHeight = -1;
        invalidate();
    }

    /**
     * A recycled or missing image, or a view that has not been laid out yet, suppresses both
     * drawing and click handling.
     */
    public boolean isReady() {
        return mPdfImage != null && (!mPdfImage.isRecycled()) && getHeight() > 0 && getWidth() > 0;
    }

    private void onConfigChanged() {
        mBackgroundDrawer.onConfigChanged();
        mPdfDrawer.onConfigChanged();
        mWatermarkDrawer.onConfigChanged();
    }

    public void setPdfSize(Size size) {
        mPdfSize = size;
        mViewHeight = -1;
        onConfigChanged();
        invalidate();
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
        mViewHeight = -1;
        onConfigChanged();
        invalidate();
    }

    /**
     * Keeps the cached page rectangle, because only the image and author regions depend on the
     * margin.
     */
    public void setMargin(int marginNum) {
        mMargin = marginNum;
        onConfigChanged();
        invalidate();
    }

    public void setWatermarkBitmap(Bitmap bitmap) {
        this.watermarkBitmap = bitmap;
        onConfigChanged();
        invalidate();
    }

    public void setAuthorDisplay(AuthorDisplay authorDisplay) {
        mAuthorDisplay = authorDisplay;
        onConfigChanged();
        invalidate();
    }

    public void setOnPdfSizeChangedListener(OnPdfSizeChangedListener pdfSizeChangedListener) {
        mOnPdfSizeChangedListener = pdfSizeChangedListener;
    }

    public void setOnAuthorMarkClickedListener(OnAuthorMarkClickedListener authorMarkClickedListener) {
        mOnAuthorMarkClickedListener = authorMarkClickedListener;
    }

    /**
     * Renders a right-aligned one-line caption into a transparent ARGB bitmap as wide as the page.
     * Its height is the measured text height plus 6dp.
     */
    public static void createAuthorTextBitmap(Context context, int widthPdf) {
        boolean isNeedChangeForeground = false;
        if (mAuthorTextBitmap == null) {
            isNeedChangeForeground = true;
        } else if (mAuthorTextBitmap.getWidth() != widthPdf) {
            isNeedChangeForeground = true;
        }
        if (isNeedChangeForeground) {
            Paint paint = new Paint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            Typeface typeface = ResourcesCompat.getFont(context, R.font.roboto_medium);
            paint.setTextSize(Utils.convertDpToPixel(10.0f, context));
            paint.setTypeface(typeface);
            Rect textBounds = new Rect();
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(Color.parseColor("#555555"));
            // The end index 21 is the caption's full length, so the bounds cover the whole string.
            paint.getTextBounds("Scanned by CamScanner", 0, 21, textBounds);
            mAuthorTextBitmap = Bitmap.createBitmap(widthPdf, textBounds.height() + (int) Utils.convertDpToPixel(6.0f, context), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mAuthorTextBitmap);
            // The canvas clip equals the full bitmap, so cHeight and cWidth are the bitmap's own
            // size.
            canvas.getClipBounds(textBounds);
            int cHeight = textBounds.height();
            int cWidth = textBounds.width();
            paint.getTextBounds("Scanned by CamScanner", 0, 21, textBounds);
            // Puts the text's right edge 15dp in from the bitmap's right edge, with
            // textBounds.left correcting for the glyph's side bearing.
            float x = cWidth - textBounds.width() - textBounds.left - Utils.convertDpToPixel(15.0f, context);
            // Centres the text's bounds vertically. For example, with a 40px bitmap, 26px text
            // height and bottom 6, the baseline is at 20 + 13 - 6 = 27.
            float y = (cHeight / 2.0f) + (textBounds.height() / 2.0f) - textBounds.bottom;
            canvas.drawText("Scanned by CamScanner", x, y, paint);
        }
    }

    class BackgroundDrawer implements Drawer {
        BackgroundDrawer() {
        }

        public void draw(Canvas canvas) {
            measureSize();
            canvas.drawColor(Color.WHITE);
        }

        public void onConfigChanged() {
            measureSize();
        }

        /**
         * Does its work only when the view has a size, an image and a page size; otherwise every
         * rectangle keeps its previous value, or stays null.
         */
        void measureSize() {
            if (getWidth() > 0 && getHeight() > 0 && mPdfImage != null) {
                if (mPdfSize != null) {
                    int newHeightAuthorMark = 0, newWidthAuthorMark = 0;
                    // The page rectangle is rebuilt only when the view size changed or a setter
                    // reset the cache. Author and image regions are recomputed on every call.
                    if (mViewHeight != getHeight() || mViewWidth != getWidth()) {
                        createAuthorTextBitmap(getContext(), getWidth());
                        float imageAspect = (float) mPdfImage.getWidth() / mPdfImage.getHeight();
                        mViewHeight = getHeight();
                        mViewWidth = getWidth();
                        int pdfWidth = -1;
                        int pdfHeight = -1;
                        float pageSizeWidth = mPdfSize.width;
                        float pageSizeHeight = mPdfSize.height;
                        float pageSizeRatio = pageSizeWidth / pageSizeHeight;
                        Orientation finalOrientation = mOrientation;
                        if (mOrientation == Orientation.AUTO) {
                            // In AUTO mode a wider-than-tall image picks landscape; a square image
                            // counts as portrait.
                            finalOrientation = imageAspect > 1.0f ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
                        }
                        // Page width always equals view width, and only the height is derived from
                        // the ratio. For a 210x297 page in a 1080px-wide view, portrait gives 1080
                        // / 0.707 = 1527 and landscape gives 1080 * 0.707 = 763. A non-positive
                        // ratio leaves both at -1.
                        if (pageSizeRatio > 0.0f) {
                            if (finalOrientation == Orientation.LANDSCAPE) {
                                pdfWidth = getWidth();
                                pdfHeight = (int) (pdfWidth * pageSizeRatio);
                            }
                            if (finalOrientation == Orientation.PORTRAIT) {
                                pdfWidth = getWidth();
                                pdfHeight = (int) (pdfWidth / pageSizeRatio);
                            }
                        }
                        if (mPdfRect == null) {
                            mPdfRect = new Rect();
                        }
                        if (mImageRegion == null) {
                            mImageRegion = new Rect();
                        }
                        if (mAuthorRegion == null) {
                            mAuthorRegion = new Rect();
                        }
                        mPdfRect.set(0, 0, pdfWidth, pdfHeight);
                    }
                    // From here the bottom author strip is chosen and sized within the cached page
                    // rectangle.
                    int authorLeftOffset = 0;
                    int pageWidth = mPdfRect.width();
                    int pageHeight = mPdfRect.height();
                    boolean mark1Requested = false;
                    boolean mark2Requested = false;
                    // Here the mark spans the page width minus both margins and twice the mark
                    // bitmap's height, and keeps its aspect ratio. For example, with a 1080x1527
                    // page, margin 20 and a 300x60 mark, the width is 1080 - 40 - 120 = 920 and
                    // the height is 920 / 5 = 184.
                    if (mAuthorDisplay == AuthorDisplay.MARK1_IF_POSSIBLE) {
                        mark1Requested = true;
                        authorLeftOffset = (int) Utils.convertDpToPixel(5.0f, getContext());
                        float markWidth = (float) mAuthorMark1Bitmap.getWidth();
                        float markHeight = (float) mAuthorMark1Bitmap.getHeight();
                        float oldRatio = markWidth / markHeight;
                        // A zero-height mark bitmap would give an infinite or NaN ratio. Only a
                        // positive ratio proceeds; any other value hides the strip.
                        if (oldRatio > 0.0f) {
                            newWidthAuthorMark = pageWidth - mMargin * 2 - ((int) markHeight) * 2;
                            newHeightAuthorMark = (int) (newWidthAuthorMark / oldRatio);
                            // fall back to the text bitmap when the mark would take too much of the page height
                            if ((float) newHeightAuthorMark / pageHeight > 0.2f) {
                                float textBitmapWidth = (float) mAuthorTextBitmap.getWidth();
                                float textBitmapHeight = (float) mAuthorTextBitmap.getHeight();
                                float textBitmapRatio = textBitmapWidth / textBitmapHeight;
                                // The caption keeps the same width as the mark but takes the
                                // caption bitmap's proportions. For example, a 1080x40 caption has
                                // ratio 27, so a 920px width gives a 34px height.
                                newHeightAuthorMark = (int) (newWidthAuthorMark / textBitmapRatio);
                                mAuthorBitmapSelected = mAuthorTextBitmap;
                                mAuthorDisplaySelected = AuthorDisplay.TEXT;
                            } else if (mAuthorDisplay == AuthorDisplay.MARK1_IF_POSSIBLE) {
                                mAuthorBitmapSelected = mAuthorMark1Bitmap;
                                mAuthorDisplaySelected = AuthorDisplay.MARK1_IF_POSSIBLE;
                            } else {
                                // Scales the second mark to the computed height and right-aligns
                                // it inside the computed width. For example, a 200x100 mark at
                                // height 184 is 368 wide, giving an offset of 920 - 368 = 552.
                                int mark2Width = (int) ((float) mAuthorMark2Bitmap.getWidth()
                                        / mAuthorMark2Bitmap.getHeight() * newHeightAuthorMark);
                                mAuthorDisplaySelected = AuthorDisplay.MARK2_IF_POSSIBLE;
                                mAuthorBitmapSelected = mAuthorMark2Bitmap;
                                authorLeftOffset = newWidthAuthorMark - mark2Width;
                                newWidthAuthorMark = mark2Width;
                            }
                        } else {
                            newWidthAuthorMark = 0;
                            newHeightAuthorMark = 0;
                        }
                    } else if (mAuthorDisplay == AuthorDisplay.MARK2_IF_POSSIBLE) {
                        mark2Requested = true;
                        authorLeftOffset = (int) Utils.convertDpToPixel(5.0f, getContext());
                        float markWidth = (float) mAuthorMark1Bitmap.getWidth();
                        float markHeight = (float) mAuthorMark1Bitmap.getHeight();
                        float oldRatio = markWidth / markHeight;
                        if (oldRatio > 0.0f) {
                            newWidthAuthorMark = pageWidth - mMargin * 2 - ((int) markHeight) * 2;
                            newHeightAuthorMark = (int) (newWidthAuthorMark / oldRatio);
                            // The mark is kept only while its height is at most a fifth of the
                            // page height; above that, the caption strip is used instead.
                            if ((float) newHeightAuthorMark / pageHeight > 0.2f) {
                                float textBitmapWidth = (float) mAuthorTextBitmap.getWidth();
                                float textBitmapHeight = (float) mAuthorTextBitmap.getHeight();
                                float textBitmapRatio = textBitmapWidth / textBitmapHeight;
                                newHeightAuthorMark = (int) (newWidthAuthorMark / textBitmapRatio);
                                mAuthorBitmapSelected = mAuthorTextBitmap;
                                mAuthorDisplaySelected = AuthorDisplay.TEXT;
                            } else if (mAuthorDisplay == AuthorDisplay.MARK1_IF_POSSIBLE) {
                                mAuthorBitmapSelected = mAuthorMark1Bitmap;
                                mAuthorDisplaySelected = AuthorDisplay.MARK1_IF_POSSIBLE;
                            } else {
                                int mark2Width = (int) ((float) mAuthorMark2Bitmap.getWidth()
                                        / mAuthorMark2Bitmap.getHeight() * newHeightAuthorMark);
                                mAuthorDisplaySelected = AuthorDisplay.MARK2_IF_POSSIBLE;
                                mAuthorBitmapSelected = mAuthorMark2Bitmap;
                                authorLeftOffset = newWidthAuthorMark - mark2Width;
                                newWidthAuthorMark = mark2Width;
                            }
                        } else {
                            newWidthAuthorMark = 0;
                            newHeightAuthorMark = 0;
                        }
                    }
                    // TEXT uses the caption bitmap at its own pixel size without scaling. NONE
                    // collapses the author region to zero height, so the image region reaches the
                    // bottom margin.
                    if (!mark1Requested && !mark2Requested) {
                        if (mAuthorDisplay == AuthorDisplay.TEXT) {
                            mAuthorDisplaySelected = AuthorDisplay.TEXT;
                            newWidthAuthorMark = mAuthorTextBitmap.getWidth();
                            newHeightAuthorMark = mAuthorTextBitmap.getHeight();
                            mAuthorBitmapSelected = mAuthorTextBitmap;
                        } else {
                            mAuthorDisplaySelected = AuthorDisplay.NONE;
                            mAuthorBitmapSelected = null;
                            newWidthAuthorMark = 0;
                            newHeightAuthorMark = 0;
                        }
                        authorLeftOffset = 0;
                    }
                    int left = mMargin;
                    int top = mMargin;
                    int right = pageWidth - mMargin;
                    int bottom = pageHeight - mMargin;
                    mPdfRect.set(0, 0, pageWidth, pageHeight);
                    int authorLeft = left + authorLeftOffset;
                    // The author strip sits on the bottom margin, and the image region ends
                    // exactly where the strip begins, so the two never overlap.
                    int authorTop = bottom - newHeightAuthorMark;
                    mAuthorRegion.set(authorLeft, authorTop, authorLeft + newWidthAuthorMark, bottom);
                    mImageRegion.set(left, top, right, authorTop);
                    // pageWidth always equals the view width when a positive page ratio exists, so
                    // in practice this fires when the page height differs from the view height.
                    // Once the view has been resized to match, the next pass stops posting.
                    if (pageWidth != getWidth() || pageHeight != getHeight()) {
                        if (mOnPdfSizeChangedListener != null) {
                            mOnPdfSizeChangedListener.onSizeChanged(mPdfRect.width(), mPdfRect.height());
                        }
                        // Posted instead of applied directly, because changing layout params from
                        // inside drawing or a size callback would request layout during a layout
                        // or draw pass.
                        post(new Runnable() {
                            public void run() {
                                ViewGroup.LayoutParams params = getLayoutParams();
                                params.height = mPdfRect.height();
                                params.width = mPdfRect.width();
                                setLayoutParams(params);
                            }
                        });
                    }
                }
            }
        }
    }

    class PdfDrawer implements Drawer {
        Rect imgRect = new Rect();

        PdfDrawer() {
        }

        /**
         * Fits the image inside mImageRegion, keeping its aspect ratio and centring it. For
         * example, a 1000x1400 image (ratio 0.714) in a 1040x1300 region (ratio 0.8) is
         * height-bound: it is drawn at 928x1300, and its left edge is (1040 - 928) / 2 + 20 = 76
         * with a 20px margin.
         */
        public void draw(Canvas canvas) {
            float srcRatio = (float) mPdfImage.getWidth() / mPdfImage.getHeight();
            int height = 0;
            int width = 0;
            // Whichever of width or height is relatively larger decides which side fills the
            // region.
            if (srcRatio > (float) mImageRegion.width() / mImageRegion.height()) {
                width = mImageRegion.width();
                height = (int) (width / srcRatio);
            } else {
                height = mImageRegion.height();
                width = (int) (height * srcRatio);
            }
            int left = ((mImageRegion.width() - width) / 2) + mImageRegion.left;
            int top = ((mImageRegion.height() - height) / 2) + mImageRegion.top;
            imgRect.set(left, top, left + width, top + height);
            canvas.drawBitmap(mPdfImage, null, imgRect, null);
        }

        public void onConfigChanged() {
        }
    }

    class TouchEventHandler {
        /**
         * Maximum movement in pixels, on each axis separately, between down and up for the gesture
         * to count as a tap.
         */
        private int CLICK_ACTION_THRESHOLD = 200;
        private int startX;
        private int startY;

        TouchEventHandler() {
        }

        /**
         * Reports a click on the author mark to the listener.
         *
         * @return always true, the event is consumed
         */
        public boolean handleTouchEvent(MotionEvent event) {
            // The event is still consumed before layout exists, so the view keeps receiving the
            // rest of the gesture.
            if (!isReady()) {
                return true;
            }
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction()) {
                // Other actions are ignored but still consumed.
                case MotionEvent.ACTION_DOWN:
                    startX = x;
                    startY = y;
                    break;
                case MotionEvent.ACTION_UP:
                    // Both the press point and the release point must lie inside the author
                    // region, so a drag that merely ends on the mark is not reported.
                    if (isAClick(startX, x, startY, y) && mOnAuthorMarkClickedListener != null && mAuthorRegion != null && mAuthorRegion.contains(x, y) && mAuthorRegion.contains(startX, startY)) {
                        mOnAuthorMarkClickedListener.onWatermarkClicked(mAuthorDisplaySelected);
                    }
                    break;
            }
            return true;
        }

        /**
         * For example, a tap starting at (100, 100) and ending at (250, 290) still counts as a
         * click, because both deltas are within 200.
         */
        private boolean isAClick(float startX, float endX, float startY, float endY) {
            return Math.abs(startX - endX) <= CLICK_ACTION_THRESHOLD && Math.abs(startY - endY) <= CLICK_ACTION_THRESHOLD;
        }
    }

    class WatermarkDrawer implements Drawer {
        WatermarkDrawer() {
        }

        public void draw(Canvas canvas) {
            // Tests the requested mode rather than the selected one. The author bitmap is drawn
            // scaled into mAuthorRegion, which may be zero-sized.
            if (mAuthorDisplay != AuthorDisplay.NONE) {
                canvas.drawBitmap(mAuthorBitmapSelected, null, mAuthorRegion, null);
            }
            // The watermark is stretched over the whole page rectangle, on top of the image and
            // the author strip.
            if (watermarkBitmap != null && (!watermarkBitmap.isRecycled())) {
                canvas.drawBitmap(watermarkBitmap, null, mPdfRect, null);
            }
        }

        public void onConfigChanged() {
        }
    }
}
