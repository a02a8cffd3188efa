/*
 * Static bitmap helpers: three rotations by a fixed angle and a recolor used for signature images.
 * Every helper returns a new Bitmap and leaves its input unchanged.
 */
package com.zalrorio.documentscanner.model.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.garterix.lib.page.detection.ImageProgress;

/**
 * Support image in Document algorithm.
 */
public class ImageEditor extends ImageProgress {

    public static Bitmap rotateLeft(Bitmap bitmap){
        Matrix matrix = new Matrix();
        // Android's Matrix turns positive angles clockwise on screen; for 90 degree turns the
        // result swaps width and height, and the true flag enables filtering.
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap rotate180(Bitmap bitmap){
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap rotateRight(Bitmap bitmap){
        Matrix matrix = new Matrix();
        matrix.postRotate(-90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Every pixel whose ARGB value is nonzero becomes rgb, while fully zero pixels stay
     * transparent. rgb is written as a complete ARGB int, so its top byte sets the alpha, e.g.
     * 0xFF0000FF gives opaque blue.
     */
    public static Bitmap changeSignatureImage(Bitmap bitmap, int rgb){
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();

        int[] pixels = new int[bmpWidth * bmpHeight];
        bitmap.getPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = pixels[i] != 0 ? rgb : pixels[i];
        }
        Bitmap newBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, bitmap.getConfig());
        newBitmap.setPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

        return newBitmap;
    }
}
