/*
 * Finds a page outline in a bitmap through a single native detector object and turns the result
 * into PageRegion values. getInstance creates that object lazily under a lock; detect converts the
 * bitmap to a Mat, lets nativeDetect fill a point Mat and reads each row as one corner;
 * isValidQuad hands four corners to a native check.
 */
package com.garterix.lib.page.detection;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;

public class PageDetector {
    private static final String TAG = "PageDetector";

    private static PageDetector INSTANCE;
    private static final Object LOCK = new Object();

    /**
     * Handle from nativeCreateObject, passed to every nativeDetect call.
     */
    private long mNativeObj = 0;

    public static PageDetector getInstance() {
        // The outer null test skips the lock once the instance exists; the inner one stops two
        // threads that both passed it from each creating a detector.
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = new PageDetector();
                }
            }
        }
        return INSTANCE;
    }

    public List<PageRegion> detect(Object context, Bitmap bitmap, boolean isOffline) {
        Mat bitmapMat = new Mat();
        org.opencv.android.Utils.bitmapToMat(bitmap, bitmapMat);
        Log.d(TAG, "bitmap width " + bitmap.getWidth() + " height " + bitmap.getHeight() + " channel " + bitmapMat.channels());

        MatOfPoint borderPoints = new MatOfPoint();
        List<PageRegion> pageRegions = new ArrayList<>();

        try {
            nativeDetect(context, mNativeObj, bitmapMat.getNativeObjAddr(), borderPoints.getNativeObjAddr());
            int pointCount = borderPoints.rows();

            // No points gives an empty list; otherwise the first four rows become one region, in
            // the order the native code wrote them.
            if (pointCount > 0) {
                List<PagePoint> detectedPoints = new ArrayList<>();
                for (int i = 0; i < pointCount; i++) {
                    double[] points = borderPoints.get(i, 0);
                    detectedPoints.add(new PagePoint((int) points[0], (int)points[1]));
                }

                pageRegions.add(new PageRegion(detectedPoints));
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception" + e.toString());
            //if detect is error, set default border to border of captured image
            pageRegions.add(new PageRegion(new PagePoint(0, 0),
                    new PagePoint(bitmap.getWidth(), 0), new PagePoint(bitmap.getWidth(), bitmap.getHeight()),
                    new PagePoint(0, bitmap.getHeight())));
            return pageRegions;
        } finally {
            bitmapMat.release();
            borderPoints.release();
        }

        return pageRegions;
    }

    public static boolean isValidQuad(Point topLeftP, Point topRightP, Point bottomRightP, Point bottomLeftP) {
        return nativeIsValidQuad(topLeftP.x, topLeftP.y, topRightP.x, topRightP.y, bottomRightP.x, bottomRightP.y, bottomLeftP.x, bottomLeftP.y);
    }

    private PageDetector() {
        mNativeObj = nativeCreateObject();
    }

    private static native long nativeCreateObject();
    private static native void nativeDestroyObject(long nativeObj);

    private static native void nativeDetect(Object context, long nativeObj, long bitmapMat, long pointMat);
    private static native boolean nativeIsValidQuad(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4);
}
