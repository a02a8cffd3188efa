/*
 * Draws a text watermark directly onto a canvas supplied by the caller instead of producing a
 * bitmap. Each draw call renders and rotates the text bitmap again. It then tiles that bitmap
 * across the canvas clip or places it at fractional coordinates scaled by the stored background
 * size. setBackgroundImg changes that size reference between calls.
 */
package com.zalrorio.documentscanner.model.core.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import androidx.annotation.NonNull;

public class WatermarkForViews {
    private Context context;
    private Bitmap backgroundImg;
    private WatermarkText watermarkText;
    /**
     * One paint is reused across calls, so a shader set in tile mode stays on it.
     */
    private final Paint watermarkPaint = new Paint();
    private boolean isTileMode;


    WatermarkForViews(Context context, Bitmap backgroundImg, WatermarkText watermarkText,
                     boolean isTileMode) {
        this.context = context;
        this.backgroundImg = backgroundImg;
        this.isTileMode = isTileMode;
        this.watermarkText = watermarkText;
    }



    public void draw(@NonNull Canvas canvas) {
        if(watermarkText == null) {
            return;
        }

        watermarkPaint.setAlpha(watermarkText.getTextAlpha());

        Bitmap watermarkTextBitmap = BitmapUtils.textAsBitmap(context, watermarkText);
        watermarkTextBitmap = BitmapUtils.adjustPhotoRotation(watermarkTextBitmap, (int) watermarkText.getPosition().getRotation());

        if(isTileMode) {
            watermarkPaint.setShader(new BitmapShader(watermarkTextBitmap,
                    Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            canvas.drawRect(canvas.getClipBounds(), watermarkPaint);
        }
        else {
            // The position fractions are scaled by the background bitmap, not the canvas, so it
            // must be set here: y 0.5 on a 600 px high background gives 300.
            canvas.drawBitmap(watermarkTextBitmap,
                    (float) watermarkText.getPosition().getPositionX() * backgroundImg.getWidth(),
                    (float) watermarkText.getPosition().getPositionY() * backgroundImg.getHeight(),
                    watermarkPaint);
        }

    }

    public void setBackgroundImg(Bitmap backgroundImg) {
        this.backgroundImg = backgroundImg;
    }
}
