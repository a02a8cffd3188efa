package com.garterix.lib.page.detection;

import android.content.Context;
import android.graphics.Bitmap;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Image operations on bitmaps: perspective crop, resizing and the colour modes. The colour modes and
 * the quality resize run in the docscan_native library on OpenCV Mats, whose addresses the native
 * methods take (source and destination, which may be the same Mat).
 */
public class ImageProgress {

    /**
     * Straightens the page quadrilateral into a rectangle. The output is as wide as the longer of the
     * top and bottom edges and as high as the longer of the left and right edges, so a region
     * (100,50), (300,50), (300,250), (100,250) gives 200x200. Corners use the PageRegion order, in
     * the bitmap's pixels.
     *
     * @param filter true to sample bilinearly, false for nearest pixels
     */
    public static Bitmap crop(Context context, Bitmap bitmap, PageRegion pageRegion, boolean filter) {
        Point[] corners = corners(pageRegion);
        Size size = straightenedSize(corners);
        return warp(bitmap, corners, (int) size.width, (int) size.height, filter);
    }

    /**
     * One frame of the crop animation: at percent 0 the whole bitmap, at 100 (or more) the region
     * straightened as crop() does, with the corners moving linearly in between. With
     * keepAspectRatio the frame's size moves from the bitmap's size to the crop's; without it every
     * frame keeps the bitmap's size.
     */
    public static Bitmap zoomIn(Context context, Bitmap bitmap, PageRegion pageRegion, int percent,
                                boolean keepAspectRatio, boolean filter) {
        float t = Math.max(0, Math.min(100, percent)) / 100f;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Point[] frame = {new Point(0, 0), new Point(width, 0), new Point(width, height), new Point(0, height)};
        Point[] target = corners(pageRegion);
        Point[] corners = new Point[4];
        for (int i = 0; i < 4; i++) {
            corners[i] = new Point(frame[i].x + (target[i].x - frame[i].x) * t,
                    frame[i].y + (target[i].y - frame[i].y) * t);
        }
        if (keepAspectRatio) {
            Size size = straightenedSize(target);
            width = (int) Math.round(width + (size.width - width) * t);
            height = (int) Math.round(height + (size.height - height) * t);
        }
        return warp(bitmap, corners, width, height, filter);
    }

    /**
     * Scales both sides by scale (truncated, at least 1 px), with area averaging when shrinking.
     */
    public static Bitmap resize(Bitmap bitmap, float scale) {
        return resize(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
    }

    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        return apply(bitmap, (src, dst) -> nativeResize(src, dst, Math.max(1, width), Math.max(1, height)));
    }

    /**
     * Nearest-pixel scaling, for thumbnails.
     */
    public static Bitmap resizeFast(Bitmap bitmap, float scale) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), false);
    }

    /**
     * @param value gamma of the curve applied to every colour channel: below 1 lightens (0.7 is the
     *              lighten mode), above 1 darkens
     */
    public static Bitmap adjustBrightness(Bitmap bitmap, double value) {
        return apply(bitmap, (src, dst) -> nativeAdjustBrightness(src, dst, value));
    }

    public static Bitmap convertToGray(Bitmap bitmap) {
        return apply(bitmap, ImageProgress::nativeConvertToGray);
    }

    public static Bitmap convertToBWImage1(Bitmap bitmap) {
        return apply(bitmap, ImageProgress::nativeConvertToBWImage1);
    }

    public static Bitmap convertToBWImage2(Bitmap bitmap) {
        return apply(bitmap, ImageProgress::nativeConvertToBWImage2);
    }

    private interface MatOperation {
        void apply(long src, long dst);
    }

    /**
     * Runs a native operation on the bitmap's pixels (in place on one Mat) and returns the result
     * as a new bitmap.
     */
    private static Bitmap apply(Bitmap bitmap, MatOperation operation) {
        Mat mat = new Mat();
        org.opencv.android.Utils.bitmapToMat(bitmap, mat);
        operation.apply(mat.nativeObj, mat.nativeObj);
        return toBitmap(mat);
    }

    private static Point[] corners(PageRegion pageRegion) {
        return new Point[]{
                new Point(pageRegion.getTopLeft().getX(), pageRegion.getTopLeft().getY()),
                new Point(pageRegion.getTopRight().getX(), pageRegion.getTopRight().getY()),
                new Point(pageRegion.getBottomRight().getX(), pageRegion.getBottomRight().getY()),
                new Point(pageRegion.getBottomLeft().getX(), pageRegion.getBottomLeft().getY())};
    }

    private static Size straightenedSize(Point[] corners) {
        double width = Math.max(distance(corners[0], corners[1]), distance(corners[3], corners[2]));
        double height = Math.max(distance(corners[0], corners[3]), distance(corners[1], corners[2]));
        return new Size(Math.max(1, Math.round(width)), Math.max(1, Math.round(height)));
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * Maps the four corners (PageRegion order) onto a width x height rectangle.
     */
    private static Bitmap warp(Bitmap bitmap, Point[] corners, int width, int height, boolean filter) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        Mat src = new Mat();
        org.opencv.android.Utils.bitmapToMat(bitmap, src);
        MatOfPoint2f from = new MatOfPoint2f(corners);
        MatOfPoint2f to = new MatOfPoint2f(new Point(0, 0), new Point(width, 0),
                new Point(width, height), new Point(0, height));
        Mat transform = Imgproc.getPerspectiveTransform(from, to);
        Mat out = new Mat();
        Imgproc.warpPerspective(src, out, transform, new Size(width, height),
                filter ? Imgproc.INTER_LINEAR : Imgproc.INTER_NEAREST);
        src.release();
        from.release();
        to.release();
        transform.release();
        return toBitmap(out);
    }

    private static Bitmap toBitmap(Mat mat) {
        Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(mat, bitmap);
        mat.release();
        return bitmap;
    }

    static native void nativeResize(long src, long dst, int width, int height);

    static native void nativeConvertToGray(long src, long dst);

    static native void nativeConvertToBWImage1(long src, long dst);

    static native void nativeConvertToBWImage2(long src, long dst);

    static native void nativeAdjustBrightness(long src, long dst, double value);

    static native void nativeAdjustBrightnessAndContrast(long src, long dst, double alpha, int beta);

    static native void nativeBCSH(long src, long dst, double alpha, int beta, float sharpened);
}
