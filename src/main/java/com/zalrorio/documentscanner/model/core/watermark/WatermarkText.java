package com.zalrorio.documentscanner.model.core.watermark;

import android.graphics.Color;
import android.graphics.Paint;

import androidx.annotation.NonNull;

/**
 * The text of a watermark and how it is drawn. Defaults: black, filled, fully opaque, size 20,
 * transparent background, no shadow, default font, at the top-left corner without rotation.
 * Setters return this so calls can be chained.
 */
public class WatermarkText {
    private final String text;
    private WatermarkPosition position;
    private int textAlpha = 255;
    private int textColor = Color.BLACK;
    private int backgroundColor = Color.TRANSPARENT;
    private Paint.Style textStyle = Paint.Style.FILL;
    private double textSize = 20;
    /**
     * A font resource id; 0 keeps the default typeface.
     */
    private int textFont = 0;
    private float textShadowBlurRadius;
    private float textShadowXOffset;
    private float textShadowYOffset;
    private int textShadowColor = Color.WHITE;

    public WatermarkText(@NonNull String text) {
        this(text, new WatermarkPosition(0, 0));
    }

    public WatermarkText(@NonNull String text, @NonNull WatermarkPosition position) {
        this.text = text;
        this.position = position;
    }

    public String getText() {
        return text;
    }

    public WatermarkPosition getPosition() {
        return position;
    }

    public int getTextAlpha() {
        return textAlpha;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public Paint.Style getTextStyle() {
        return textStyle;
    }

    public double getTextSize() {
        return textSize;
    }

    public int getTextFont() {
        return textFont;
    }

    public float getTextShadowBlurRadius() {
        return textShadowBlurRadius;
    }

    public float getTextShadowXOffset() {
        return textShadowXOffset;
    }

    public float getTextShadowYOffset() {
        return textShadowYOffset;
    }

    public int getTextShadowColor() {
        return textShadowColor;
    }

    /**
     * 0 (transparent) to 255 (opaque).
     */
    public WatermarkText setTextAlpha(int textAlpha) {
        this.textAlpha = textAlpha;
        return this;
    }

    public WatermarkText setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /**
     * In dp: BitmapUtils converts it to pixels when it draws the text.
     */
    public WatermarkText setTextSize(double textSize) {
        this.textSize = textSize;
        return this;
    }

    /**
     * Rotation of the text in degrees, kept in its position.
     */
    public WatermarkText setRotation(double rotation) {
        this.position.setRotation(rotation);
        return this;
    }
}
