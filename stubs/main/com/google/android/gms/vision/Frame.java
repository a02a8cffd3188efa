/*
 * Stand-in for Play services' com.google.android.gms.vision.Frame, which can't be had here: one camera
 * preview frame (NV21 bytes) with its size, as CameraSource hands it to the barcode detector.
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {

    private final Metadata mMetadata = new Metadata();
    private ByteBuffer mData;

    private Frame() {
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    /** The frame's bytes as given (NV21: the first width*height bytes are the grey plane). */
    public ByteBuffer getGrayscaleImageData() {
        return mData;
    }

    public static class Metadata {
        private int mWidth;
        private int mHeight;
        private int mFormat;

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getFormat() {
            return mFormat;
        }
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            mFrame.mData = data;
            mFrame.mMetadata.mWidth = width;
            mFrame.mMetadata.mHeight = height;
            mFrame.mMetadata.mFormat = format;
            return this;
        }

        public Frame build() {
            return mFrame;
        }
    }
}
