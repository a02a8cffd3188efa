/*
 * Stand-in for Play services' com.google.android.gms.vision.barcode.BarcodeDetector, which can't be
 * had here. It really decodes the frame: the grey plane of the NV21 frame goes to ZXing
 * (com.google.zxing:core), limited to the formats asked for (QR_CODE, DATA_MATRIX).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector {

    private final GenericMultipleBarcodeReader mReader =
            new GenericMultipleBarcodeReader(new MultiFormatReader());
    private final Map<DecodeHintType, Object> mHints = new EnumMap<>(DecodeHintType.class);

    private BarcodeDetector(int formats) {
        List<BarcodeFormat> possibleFormats = new ArrayList<>();
        if ((formats & Barcode.QR_CODE) != 0) {
            possibleFormats.add(BarcodeFormat.QR_CODE);
        }
        if ((formats & Barcode.DATA_MATRIX) != 0) {
            possibleFormats.add(BarcodeFormat.DATA_MATRIX);
        }
        // No format bit (Play services' ALL_FORMATS) leaves the list empty: ZXing then tries all.
        mHints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /** ZXing is on the class path, so the detector can always work. */
    public boolean isOperational() {
        return true;
    }

    /** The codes found in the frame, keyed 0..n-1; empty when there is none. */
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();

        // NV21: the first width*height bytes are the grey (Y) plane.
        ByteBuffer data = frame.getGrayscaleImageData().duplicate();
        data.position(0);
        byte[] grey = new byte[width * height];
        data.get(grey);

        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(grey, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result[] results;
        try {
            results = mReader.decodeMultiple(bitmap, mHints);
        } catch (NotFoundException e) {
            return barcodes;
        }
        for (Result result : results) {
            barcodes.append(barcodes.size(), new Barcode(result.getText(), boundingBox(result.getResultPoints())));
        }
        return barcodes;
    }

    /** The smallest rectangle holding ZXing's points (finder centres for QR, corners for Data Matrix). */
    private static Rect boundingBox(ResultPoint[] points) {
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (ResultPoint point : points) {
            left = Math.min(left, point.getX());
            top = Math.min(top, point.getY());
            right = Math.max(right, point.getX());
            bottom = Math.max(bottom, point.getY());
        }
        return new Rect((int) left, (int) top, (int) Math.ceil(right), (int) Math.ceil(bottom));
    }

    public static class Builder {
        private int mFormats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            mFormats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(mFormats);
        }
    }
}
