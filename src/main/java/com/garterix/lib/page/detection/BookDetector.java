package com.garterix.lib.page.detection;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;

/**
 * Singleton around one native detector handle, like PageDetector. Finds the two pages of an open
 * book photographed flat: the book's outline split at its spine.
 */
public class BookDetector {
    private static final String TAG = "BookDetector";

    private static BookDetector INSTANCE;
    private static final Object LOCK = new Object();

    private long mNativeObj = 0;

    public static BookDetector getInstance() {
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = new BookDetector();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Returns two regions, the left page then the right page, each top-left, top-right,
     * bottom-right, bottom-left in the bitmap's pixels. The left page's right edge is the right
     * page's left edge (the spine). If detection fails the bitmap is split down the middle.
     */
    public List<PageRegion> detect(Object context, Bitmap bitmap) {
        Mat bitmapMat = new Mat();
        org.opencv.android.Utils.bitmapToMat(bitmap, bitmapMat);
        MatOfPoint borderPoints = new MatOfPoint();
        List<PageRegion> pageRegions = new ArrayList<>();

        try {
            nativeDetect(context, mNativeObj, bitmapMat.getNativeObjAddr(), borderPoints.getNativeObjAddr());
            // Eight points: the left page's four corners, then the right page's.
            List<PagePoint> detectedPoints = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                double[] points = borderPoints.get(i, 0);
                detectedPoints.add(new PagePoint((int) points[0], (int) points[1]));
            }
            pageRegions.add(new PageRegion(detectedPoints.subList(0, 4)));
            pageRegions.add(new PageRegion(detectedPoints.subList(4, 8)));
        } catch (Exception e) {
            Log.d(TAG, "Exception" + e.toString());
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            pageRegions.clear();
            pageRegions.add(new PageRegion(new PagePoint(0, 0), new PagePoint(width / 2, 0),
                    new PagePoint(width / 2, height), new PagePoint(0, height)));
            pageRegions.add(new PageRegion(new PagePoint(width / 2, 0), new PagePoint(width, 0),
                    new PagePoint(width, height), new PagePoint(width / 2, height)));
        } finally {
            bitmapMat.release();
            borderPoints.release();
        }
        return pageRegions;
    }

    private BookDetector() {
        mNativeObj = nativeCreateObject();
    }

    private static native long nativeCreateObject();
    private static native void nativeDestroyObject(long nativeObj);

    private static native void nativeDetect(Object context, long nativeObj, long bitmapMat, long pointMat);
}
