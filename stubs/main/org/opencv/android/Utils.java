/*
 * Stand-in for OpenCV's Android bridge org.opencv.android.Utils (from the OpenCV Android SDK), which no
 * JVM build of OpenCV has: Bitmap <-> Mat in pure Java, with the native version's default behaviour
 * (the Mat holds RGBA bytes with premultiplied alpha). On a device the SDK's class takes its place.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * Fills mat with the bitmap's pixels as a CV_8UC4 RGBA Mat of the same size, alpha premultiplied.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] bytes = new byte[pixels.length * 4];
        for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
            int color = pixels[i];
            int alpha = color >>> 24;
            bytes[j] = (byte) premultiply((color >> 16) & 0xFF, alpha);
            bytes[j + 1] = (byte) premultiply((color >> 8) & 0xFF, alpha);
            bytes[j + 2] = (byte) premultiply(color & 0xFF, alpha);
            bytes[j + 3] = (byte) alpha;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, bytes);
    }

    /**
     * Writes a CV_8UC1 (grey), CV_8UC3 (RGB) or CV_8UC4 (RGBA, alpha premultiplied) Mat into a
     * mutable bitmap of the same size.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int height = mat.rows();
        if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
            throw new IllegalArgumentException("Mat " + width + "x" + height + " and bitmap "
                    + bitmap.getWidth() + "x" + bitmap.getHeight() + " differ in size");
        }
        int type = mat.type();
        if (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4) {
            throw new IllegalArgumentException("Mat type " + CvType.typeToString(type) + " is not CV_8UC1, CV_8UC3 or CV_8UC4");
        }
        int channels = mat.channels();
        byte[] bytes = new byte[width * height * channels];
        mat.get(0, 0, bytes);

        int[] pixels = new int[width * height];
        for (int i = 0, j = 0; i < pixels.length; i++, j += channels) {
            int r = bytes[j] & 0xFF;
            int g;
            int b;
            int alpha = 0xFF;
            if (channels == 1) {
                g = r;
                b = r;
            } else {
                g = bytes[j + 1] & 0xFF;
                b = bytes[j + 2] & 0xFF;
                if (channels == 4) {
                    alpha = bytes[j + 3] & 0xFF;
                    r = unpremultiply(r, alpha);
                    g = unpremultiply(g, alpha);
                    b = unpremultiply(b, alpha);
                }
            }
            pixels[i] = (alpha << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int premultiply(int value, int alpha) {
        return (value * alpha + 127) / 255;
    }

    private static int unpremultiply(int value, int alpha) {
        if (alpha == 0) return 0;
        return Math.min(255, (value * 255 + alpha / 2) / alpha);
    }
}
