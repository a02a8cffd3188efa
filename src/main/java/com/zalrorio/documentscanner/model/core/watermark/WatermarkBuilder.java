package com.zalrorio.documentscanner.model.core.watermark;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * Builder for Watermark, shaped like WatermarkBuilderForViews: the watermark it builds is
 * composed onto a copy of the background. Without loaded text, the output is the background.
 */
public class WatermarkBuilder {
    private Context context;
    private Bitmap backgroundImg;
    private WatermarkText watermarkText;
    private boolean isTileMode = false;

    private WatermarkBuilder(Context context, Bitmap backgroundImg) {
        this.context = context;
        this.backgroundImg = backgroundImg;
    }

    public static WatermarkBuilder create(@NonNull Context context, @NonNull Bitmap backgroundImg) {
        return new WatermarkBuilder(context, backgroundImg);
    }

    /**
     * load the text to be used in the watermark
     * @param watermarkText watermarkText
     */
    public WatermarkBuilder loadWatermarkText(@NonNull WatermarkText watermarkText) {
        this.watermarkText = watermarkText;
        return this;
    }

    /**
     * set whether the watermark use tile mode
     */
    public WatermarkBuilder setTileMode(boolean isTileMode) {
        this.isTileMode = isTileMode;
        return this;
    }

    /**
     * get watermark object
     * @return the watermark, composed when it is made
     */
    public Watermark getWatermark() {
        return new Watermark(context, backgroundImg, watermarkText, isTileMode);
    }
}
