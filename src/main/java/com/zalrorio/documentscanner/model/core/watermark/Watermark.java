/*
 * Draws a text watermark onto a copy of a background bitmap once, at construction, and exposes the
 * result through getOutputImage. The constructor stores its inputs, then createWatermarkText
 * renders and rotates the text. It then either tiles the text over the whole copy or draws it once
 * at a position given as fractions of the background size. If the text or the background is null,
 * the output stays the original background bitmap.
 */
package com.zalrorio.documentscanner.model.core.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class Watermark {
    private Context context;
    private Bitmap backgroundImg;
    private WatermarkText watermarkText;
    private Bitmap canvasBitmap;
    private Bitmap outputImage;
    private boolean isTileMode;


    Watermark(Context context, Bitmap backgroundImg, WatermarkText watermarkText,
                     boolean isTileMode) {
        this.context = context;
        this.isTileMode = isTileMode;
        this.backgroundImg = backgroundImg;
        this.watermarkText = watermarkText;
        // Both start as the background, so getOutputImage returns it unchanged when nothing is
        // drawn.
        this.canvasBitmap = backgroundImg;
        this.outputImage = backgroundImg;
        createWatermarkText(this.watermarkText);
    }


    private void createWatermarkText(WatermarkText watermarkText) {
        if(watermarkText == null || backgroundImg == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setAlpha(watermarkText.getTextAlpha());

        // Drawing goes into a new bitmap of the same size and config, so the caller's background
        // bitmap is never modified.
        Bitmap bitmap = Bitmap.createBitmap(backgroundImg.getWidth(),
                backgroundImg.getHeight(), backgroundImg.getConfig());
        Canvas canvas = new Canvas(bitmap);

        canvas.drawBitmap(canvasBitmap, 0f, 0f, null);

        Bitmap watermarkTextBitmap = BitmapUtils.textAsBitmap(context, watermarkText);
        watermarkTextBitmap = BitmapUtils.adjustPhotoRotation(watermarkTextBitmap, (int) watermarkText.getPosition().getRotation());

        // In tile mode the shader repeats the text from the canvas origin across the whole clip
        // area; otherwise the fractional position is scaled, e.g. x 0.25 on an 800 px background
        // gives 200.
        if(isTileMode) {
            paint.setShader(new BitmapShader(watermarkTextBitmap,
                    Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            canvas.drawRect(canvas.getClipBounds(), paint);
        }
        else {
            canvas.drawBitmap(watermarkTextBitmap,
                    (float) watermarkText.getPosition().getPositionX() * backgroundImg.getWidth(),
                    (float) watermarkText.getPosition().getPositionY() * backgroundImg.getHeight(),
                    paint);
        }

        // The finished copy replaces the background reference for both fields.
        canvasBitmap = bitmap;
        outputImage = bitmap;
    }

    public Bitmap getOutputImage() {
        return outputImage;
    }

}
