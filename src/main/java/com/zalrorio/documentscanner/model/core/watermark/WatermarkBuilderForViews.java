package com.zalrorio.documentscanner.model.core.watermark;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * Builder for WatermarkForViews. Without loaded text, the resulting watermark draws nothing.
 */
public class WatermarkBuilderForViews {
    /**
     * Longest side in pixels after an optional resize.
     */
    private static final int MAX_IMAGE_SIZE = 512;

    private Context context;
    private Bitmap backgroundImg;
    private WatermarkText watermarkText;
    private boolean isTileMode = false;
    private boolean resizeBackgroundImg;


    private WatermarkBuilderForViews(Context context, Bitmap backgroundImg) {
        this(context, backgroundImg, false);
    }

    private WatermarkBuilderForViews(Context context, Bitmap backgroundImg, boolean resizeBackgroundImg) {
        this.context = context;
        this.resizeBackgroundImg = resizeBackgroundImg;
        // The scaled copy replaces the background, so later positions are computed from the scaled
        // size: 2048x1536 becomes 512x384.
        if (resizeBackgroundImg) {
            this.backgroundImg = BitmapUtils.resizeBitmap(backgroundImg, MAX_IMAGE_SIZE);
        } else {
            this.backgroundImg = backgroundImg;
        }
    }

    public static WatermarkBuilderForViews create
            (@NonNull Context context, @NonNull Bitmap backgroundImg) {
        return new WatermarkBuilderForViews(context, backgroundImg);
    }

    public static WatermarkBuilderForViews create
            (@NonNull Context context, @NonNull Bitmap backgroundImg, boolean resizeBackgroundImg) {
        return new WatermarkBuilderForViews(context, backgroundImg, resizeBackgroundImg);
    }


    /**
     * load the text to be used in the watermark
     * @param text text to be loaded
     */
    public WatermarkBuilderForViews loadWatermarkText(@NonNull String text) {
        // Each loadWatermarkText call replaces the previously loaded text.
        this.watermarkText = new WatermarkText(text);
        return this;
    }

    /**
     * load the text to be used in the watermark
     * @param text     text to be loaded
     * @param position position of the watermark
     */
    public WatermarkBuilderForViews loadWatermarkText(@NonNull String text,
                                         @NonNull WatermarkPosition position) {
        this.watermarkText = new WatermarkText(text, position);
        return this;
    }

    /**
     * load the text to be used in the watermark
     * @param watermarkText watermarkText
     */
    public WatermarkBuilderForViews loadWatermarkText(@NonNull WatermarkText watermarkText) {
        // The object is stored as given, so later changes to it show up in watermarks built from
        // this builder.
        this.watermarkText = watermarkText;
        return this;
    }

    /**
     * set whether the watermark use tile mode
     */
    public WatermarkBuilderForViews setTileMode(boolean isTileMode) {
        this.isTileMode = isTileMode;
        return this;
    }

    /**
     * get watermark object
     * @return the watermark for drawing onto views
     */
    public WatermarkForViews getWatermark() {
        // Each call builds a new watermark from the current settings, passing the same background
        // and text objects.
        return new WatermarkForViews(context, backgroundImg, watermarkText, isTileMode);
    }

}
