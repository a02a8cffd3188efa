/*
 * Loads a page's mixed image for watermark editing and bakes a text watermark placed by the user
 * into it. load must run before save, because it looks the page up by id and keeps it in
 * mCurrentPage for save to update. save draws the text onto a transparent bitmap the size of the
 * edited image, mapping its on-screen size, position and rotation back to image pixels. It then
 * hands that bitmap to PageBuilder and stores the page.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.tom_roush.harmony.awt.geom.AffineTransform;
import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.WatermarkPageViewCallback;

public class WatermarkPagePresenter {
    public WatermarkPageViewCallback mViewCallback;
    private Handler mMainThread;
    private DocumentManager mDocumentManager;
    private Context mContext;
    private Page mCurrentPage;

    public WatermarkPagePresenter(Context context, WatermarkPageViewCallback callback){
        mMainThread = new Handler(Looper.getMainLooper());
        mContext = context;
        mDocumentManager = new DocumentManager(mContext);
        mViewCallback = callback;
    }

    /**
     * The lookup and image read run on the calling thread; only the result is posted to the main
     * looper. A missing page and an unreadable image both give onLoadFailed.
     */
    public void load(final long pageId) {
        final Bitmap previewImage = getPreviewImage(pageId);
        // main thread
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                if (previewImage == null) {
                    mViewCallback.onLoadFailed();
                } else {
                    mViewCallback.onLoaded(previewImage);
                }
            }
        });
    }

    private Bitmap getPreviewImage(long pageId) {
        Bitmap bitmap;
        mCurrentPage = mDocumentManager.getPage(pageId);
        if (mCurrentPage == null) {
            return null;
        }
        bitmap = LocalStorageManager.get().readImage(mCurrentPage.getMixedImagePath());
        return bitmap;
    }

    public boolean save(WatermarkInfo watermark) {
        // Trimming writes back into the caller's object. Blank text counts as success with nothing
        // drawn, while a missing page fails.
        watermark.text=watermark.text.trim();
        if(watermark.text.isEmpty()){
            return true;
        }
        if(mCurrentPage==null){
            return false;
        }

        Bitmap bitmap = Bitmap.createBitmap(watermark.bitmap.getWidth(),watermark.bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Paint mTextPaint = watermark.textPaint;
        mTextPaint.setTextSize(watermark.textSize);
        Canvas canvas = new Canvas(bitmap);
        // Size and position are divided by the image's display scale. A size of 40 at text scale
        // 1.5 on an image shown at 0.5 becomes 120, and a translation of 20 + 80 at scale 0.5
        // becomes 200.
        float textSize = watermark.textSize * watermark.textScaleX / watermark.imageScaleX;
        float transX = watermark.imageTransX + watermark.textTransX;
        float transY = watermark.imageTransY + watermark.textTransY;

        transX /= watermark.imageScaleX;
        transY /= watermark.imageScaleY;

        // The paint belongs to the caller, so its size is put back after drawing; the value
        // restored is watermark.textSize, set just above.
        float firstTextSize = mTextPaint.getTextSize();
        canvas.save();
        // The canvas is rotated about the bitmap's centre, so the anchor is first counter-rotated
        // by the same angle about the same centre. The text then lands at its unrotated position
        // while its glyphs are turned.
        canvas.rotate(watermark.textRotation, watermark.bitmap.getWidth() / 2, watermark.bitmap.getHeight() / 2);
        mTextPaint.setTextSize(textSize);

        float[] pts={transX,transY};
        AffineTransform af=AffineTransform.getRotateInstance(Math.toRadians(-watermark.textRotation), watermark.bitmap.getWidth() / 2, watermark.bitmap.getHeight() / 2);
        af.transform(pts,0,pts,0,1);
        canvas.drawText(watermark.text, pts[0],pts[1], mTextPaint);

        canvas.restore();
        mTextPaint.setTextSize(firstTextSize);
        // The page is stored only if the mark was applied; either failure returns false.
        if(PageBuilder.get().addTextMark(mCurrentPage, bitmap)){
            return mDocumentManager.updatePage(mCurrentPage);
        } else {
            return false;
        }
    }

    /**
     * The translations and scales describe how the image and text were displayed; save uses them
     * to convert back to image pixels.
     */
    public static class WatermarkInfo{
        public String text;
        public Paint textPaint;
        public Bitmap bitmap;
        public float textSize;
        public float imageTransX;
        public float imageTransY;
        public float imageScaleX;
        public float imageScaleY;
        public float textTransX;
        public float textTransY;
        public float textScaleX;
        public float textScaleY;
        public float textRotation;
    }

}
