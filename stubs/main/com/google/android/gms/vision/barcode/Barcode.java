/*
 * Stand-in for Play services' com.google.android.gms.vision.barcode.Barcode, which can't be had
 * here: one code found by the BarcodeDetector stand-in (ZXing), with its text and its box in frame
 * pixels.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

public class Barcode {

    /** Format bits, with Play services' values, combined with | in BarcodeDetector.Builder. */
    public static final int DATA_MATRIX = 16;
    public static final int QR_CODE = 256;

    public String displayValue;

    private final Rect mBoundingBox;

    Barcode(String displayValue, Rect boundingBox) {
        this.displayValue = displayValue;
        mBoundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return mBoundingBox;
    }
}
