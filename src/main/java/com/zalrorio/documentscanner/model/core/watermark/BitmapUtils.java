/*
 * Static helpers for drawing watermarks: textAsBitmap renders a WatermarkText into a new ARGB_8888
 * bitmap sized from the measured text, resizeBitmap scales a bitmap to fit a square size limit
 * while keeping its aspect ratio, and adjustPhotoRotation returns a rotated copy. The helpers keep
 * no state. The watermark classes render the text first, then rotate that bitmap before drawing
 * it.
 */
package com.zalrorio.documentscanner.model.core.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;

class BitmapUtils {

    public static Bitmap textAsBitmap(Context context, WatermarkText watermarkText) {
        TextPaint paint = new TextPaint();
        paint.setColor(watermarkText.getTextColor());
        paint.setStyle(watermarkText.getTextStyle());
        // Alpha is applied only when it lies in 0–255; otherwise the alpha carried by the colour
        // set above stays in effect.
        if(watermarkText.getTextAlpha() >= 0 && watermarkText.getTextAlpha() <= 255) {
            paint.setAlpha(watermarkText.getTextAlpha());
        }

        // The text size is treated as dp and converted to whole pixels, e.g. 20 at density 2.0
        // gives 40 px.
        paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (float) watermarkText.getTextSize(), context.getResources().getDisplayMetrics()));

        // The shadow is set only when at least one of blur or offset is non-zero.
        if(watermarkText.getTextShadowBlurRadius() != 0.0f
                || watermarkText.getTextShadowXOffset() != 0.0f
                || watermarkText.getTextShadowYOffset() != 0.0f) {
            paint.setShadowLayer(
                    watermarkText.getTextShadowBlurRadius(),
                    watermarkText.getTextShadowXOffset(),
                    watermarkText.getTextShadowYOffset(),
                    watermarkText.getTextShadowColor()
            );
        }

        // A font id of 0 means no font resource, so the default typeface is kept.
        if(watermarkText.getTextFont() != 0) {
            paint.setTypeface(ResourcesCompat.getFont(context, watermarkText.getTextFont()));
        }
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStrokeWidth(5);

        // Ascent is negative, so this is the distance from the top to the baseline, truncated,
        // e.g. ascent -37.2 gives 38.
        float baseline = (int) (-paint.ascent() + 1f);

        Rect r = new Rect();
        paint.getTextBounds(watermarkText.getText(), 0, watermarkText.getText().length(), r);


        // The width is the tight bounds plus 20 px, capped at the advance width: bounds 100 and
        // advance 110 give 110, not 120.
        int width = r.width() + 20;
        int measureTextWidth = (int) paint.measureText(watermarkText.getText());
        if(width > measureTextWidth) {
            width = measureTextWidth;
        }

        // Wrapping at the full advance width keeps the text on one line unless it contains
        // explicit line breaks.
        StaticLayout sl = new StaticLayout(watermarkText.getText(), 0,
                watermarkText.getText().length(), paint, measureTextWidth,
                Layout.Alignment.ALIGN_NORMAL, 2.0F, 2.0F, false);

        // The cast truncates one line's height before multiplying by the line count: baseline 38
        // and descent 9.6 give 50 per line, so two lines give 100.
        int height = (int) (baseline + paint.descent() + 3f) * sl.getLineCount();

        // This 1x1 fallback covers empty text, because createBitmap throws on a zero width or
        // height.
        Bitmap image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        if (width > 0 && height > 0) {
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(image);
        canvas.drawColor(watermarkText.getBackgroundColor());
        sl.draw(canvas);

        return image;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int maxSize) {
        // The smaller ratio makes both sides fit: 1024x768 with limit 512 gives 0.5 and 512x384,
        // while 256x128 is enlarged to 512x256.
        float reductionRatio = Math.min((float) maxSize / (float) bitmap.getWidth(),
                (float) maxSize / (float) bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap,
                Math.round(bitmap.getWidth() * reductionRatio),
                Math.round(bitmap.getHeight() * reductionRatio), true);
    }

    public static Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree)
    {

        Matrix m = new Matrix();
        // Rotating about the centre and passing the matrix to createBitmap yields a bitmap sized
        // to the rotated bounds, with filtering enabled.
        m.setRotate(orientationDegree, (float) bm.getWidth() / 2,
                (float) bm.getHeight() / 2);

        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
    }
}
