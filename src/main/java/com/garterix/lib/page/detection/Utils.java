/*
 * Static wrappers that move page geometry and bitmaps in and out of native routines.
 * sortRectVertices and shouldCropByKeepingAspectRatio flatten corners into coordinate arrays, and
 * createSignature runs a native Mat-to-Mat step on a bitmap.
 */
package com.garterix.lib.page.detection;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;

public class Utils {

    public static List<Point> sortRectVertices(List<Point> rect) {
        // Holds exactly four points as x,y pairs; a fifth point overruns the array and throws,
        // while fewer leave trailing zeros.
        float[] rectCoor = new float[8];

        int index = 0;
        for (Point point: rect) {
            rectCoor[index++] = (float)point.x;
            rectCoor[index++] = (float)point.y;
        }

        MatOfPoint2f rectMat = new MatOfPoint2f();
        nativeSortRectVertices(rectCoor, rectMat.nativeObj);

        // Each row the native call writes is read back as one point, coordinates truncated to int,
        // in the native order.
        int ptsLen = rectMat.rows();
        List<Point> topLeftPoints = new ArrayList<>();
        for (int i = 0; i < ptsLen; i++) {
            double[] points = rectMat.get(i, 0);
            topLeftPoints.add(new Point((int) points[0], (int) points[1]));
        }

        return topLeftPoints;
    }

    static native boolean nativeSortRectVertices(float[] rectCoor, long nativeMat);

    public static boolean shouldCropByKeepingAspectRatio(int captureSize, int previewSize, PageRegion pageRegion) {

        // Corners go in top-left, top-right, bottom-right, bottom-left order as eight doubles.
        double[] quadrilateralCoords = {
                pageRegion.getTopLeft().x, pageRegion.getTopLeft().y,
                pageRegion.getTopRight().x, pageRegion.getTopRight().y,
                pageRegion.getBottomRight().x, pageRegion.getBottomRight().y,
                pageRegion.getBottomLeft().x, pageRegion.getBottomLeft().y
        };
        return nativeShouldCropByKeepingAspectRatio(captureSize, previewSize, quadrilateralCoords);
    }

    static native boolean nativeShouldCropByKeepingAspectRatio(int width, int height, double[] location);

    public static Bitmap createSignature(Bitmap fromBitmap) {
        Mat fromBitmapMat = new Mat();
        Mat toBitmapMat = new Mat();

        org.opencv.android.Utils.bitmapToMat(fromBitmap, fromBitmapMat);
        nativeCreateSignature(fromBitmapMat.nativeObj, toBitmapMat.nativeObj);

        // The output bitmap takes the input's size, so the native result must match it for
        // matToBitmap to accept it.
        Bitmap signature = Bitmap.createBitmap(fromBitmapMat.width(), fromBitmapMat.height(), Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(toBitmapMat, signature);

        return signature;
    }

    static native void nativeCreateSignature(long fromBitmapMat, long toBitmapMat);
}
