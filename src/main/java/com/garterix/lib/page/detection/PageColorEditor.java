/*
 * Holds one page image and produces an adjusted preview plus a final full-resolution result from a
 * colour mode, three slider values and a rotation. The constructor keeps the input as an RGB Mat
 * and a copy scaled so its longer side is at most 720 pixels. change runs the chosen ImageProgress
 * mode on that scaled copy into mColorImageMat, and adjustBCSH derives mPreviewMat and the preview
 * bitmap from it. rotate turns the scaled source and the mode result in place and counts degrees.
 * commit replays the stored mode, rotation and slider values on the full-size Mat, so the preview
 * and the output share settings but not pixels.
 */
package com.garterix.lib.page.detection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.util.HashMap;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class PageColorEditor {

    /**
     * Full-resolution RGB copy of the constructor's bitmap; only the constructor, commit and
     * buildThumbnailImages touch it, and rotate never turns it.
     */
    private Mat mOriginalImageMat;
    /**
     * Preview-sized source for every mode in change; rotate turns it in place, so later mode
     * changes start from the rotated pixels.
     */
    private Mat mScaledOriginalImageMat;
    /**
     * Slider positions in 0..100, set to the defaults by resetValue; commit reuses them so the
     * output matches the last adjustBCSH call.
     */
    private int mConstantValue = 0;
    private int mBrightnessValue = 0;
    private int mDetailValue = 0;
    /**
     * Bitmap handed out by getPreviewImage; change and adjustBCSH overwrite its pixels, but rotate
     * replaces it with a new bitmap sized to the turned image, so callers must fetch it again
     * after rotating.
     */
    private Bitmap mPreviewImage;
    /**
     * Mode result after the slider pass; this is what the preview bitmap mirrors.
     */
    private Mat mPreviewMat = new Mat();
    /**
     * Null until the constructor's change(ORIGINAL), which is why that first call is never skipped
     * by the equality check in change.
     */
    private ColorMode mCurrentColor;

    /**
     * Mode result on the scaled source before any slider pass; adjustBCSH always starts from it,
     * so repeated slider moves never stack.
     */
    private Mat mColorImageMat = new Mat();

    /**
     * Brightness 0..100 maps linearly onto alpha 0.0..2.0, and the constant 0..100 onto beta
     * -100..100.
     */
    private static final double MIN_ALPHA = 0.0;
    private static final double MAX_ALPHA = 2.0;
    private static final int MAX_BETA = 100;
    private static final int MIN_BETA = -100;

    /**
     * Longest preview side in pixels; larger inputs are scaled down in the constructor.
     */
    private static final float MAX_PREVIEW_SIZE = 720F;
    /**
     * Thumbnail height cap used by buildThumbnailImages; the width follows the same ratio.
     */
    private static final float MAX_THUMBNAIL_HEIGHT = 320F;
    /**
     * Through the formulas in adjustBCSH these defaults give alpha 1.0, beta 0 and sharpened 0.0.
     */
    private static final int DEFAULT_DETAIL_VALUE = 0;
    private static final int DEFAULT_CONSTANT_VALUE = 50;
    private static final int DEFAULT_BRIGHTNESS_VALUE = 50;
    /**
     * Accumulated clockwise turn; rotate's modulo keeps it at 0, 90, 180 or 270.
     */
    private int mRotationDegree = 0;
    /**
     * Factor from the original size to the preview size; stays 1 when the image already fits.
     */
    private float mScaleValue = 1;
    /**
     * Detail 0..100 maps linearly onto this sharpen range, so 40 gives 2.0.
     */
    float maxSharpenValue = 5f;
    float minSharpenValue = 0f;

    public enum RotateFlags {
        ROTATE_90_CLOCKWISE,
        ROTATE_180,
        ROTATE_90_COUNTERCLOCKWISE;
    }

    /**
     * Each mode except ORIGINAL maps to one ImageProgress call, with the same arguments in change,
     * commit and buildThumbnailImages.
     */
    public enum ColorMode{
        GRAY, BW1, BW2, LIGHTEN, ORIGINAL, MAGIC;
    }

    /**
     * Use for origin image, assign the image to PageColorEditor
     * @param originImage Origin image want to modify
     */
    public PageColorEditor(Bitmap originImage){

        mOriginalImageMat = new Mat();

        org.opencv.android.Utils.bitmapToMat(originImage, mOriginalImageMat);
        // Drops the alpha channel when the Mat has four channels, as bitmapToMat gives for
        // ARGB_8888 bitmaps, so every later step sees three-channel RGB.
        if(mOriginalImageMat.channels() == 4){
            Imgproc.cvtColor(mOriginalImageMat, mOriginalImageMat, Imgproc.COLOR_RGBA2RGB);
        }

        mScaledOriginalImageMat = new Mat();
        mOriginalImageMat.copyTo(mScaledOriginalImageMat);

        // Scales by the longer side: a 1440x1080 input gives mScaleValue 0.5 and a 720x540
        // preview, while a 700x500 input is left as is.
        float maxSize = mScaledOriginalImageMat.height() > mScaledOriginalImageMat.width() ? mScaledOriginalImageMat.height(): mScaledOriginalImageMat.width();
        if(maxSize > MAX_PREVIEW_SIZE){
            mScaleValue = MAX_PREVIEW_SIZE / maxSize;
            ImageProgress.nativeResize(mScaledOriginalImageMat.nativeObj,
                    mScaledOriginalImageMat.nativeObj,
                    (int)(mScaleValue * mScaledOriginalImageMat.width()),
                    (int)(mScaleValue * mScaledOriginalImageMat.height()));
        }

        // The preview bitmap is sized from the scaled Mat and must exist before change, which
        // writes into it.
        mPreviewImage = Bitmap.createBitmap(mScaledOriginalImageMat.width(), mScaledOriginalImageMat.height(), Bitmap.Config.ARGB_8888);
        // mCurrentColor is still null, so this always takes the ORIGINAL branch and fills
        // mColorImageMat, mPreviewMat and the preview bitmap.
        change(ColorMode.ORIGINAL);
        resetValue();
    }

    /**
     * Restores the stored slider fields and the rotation count only; it does not redraw the
     * preview, so callers that need the picture updated go through reset or adjustBCSH.
     */
    private void resetValue(){
        mConstantValue = DEFAULT_CONSTANT_VALUE;
        mBrightnessValue = DEFAULT_BRIGHTNESS_VALUE;
        mDetailValue = DEFAULT_DETAIL_VALUE;
        mRotationDegree = 0;
    }

    /**
     * Change image mode to another mode
     * @param modeName Color mode to apply
     */
    public void change(ColorMode modeName){

        // Picking the mode already shown does nothing, so the slider values and the current
        // preview stay as they are.
        if(modeName != mCurrentColor){
            switch (modeName){
                // Each branch rebuilds mColorImageMat from the scaled source and shows it with no
                // slider pass applied.
                case ORIGINAL:
                    mScaledOriginalImageMat.copyTo(mColorImageMat);
                    mColorImageMat.copyTo(mPreviewMat);
                    org.opencv.android.Utils.matToBitmap(mPreviewMat, mPreviewImage);
                    break;
                case BW1:
                    ImageProgress.nativeConvertToBWImage1(mScaledOriginalImageMat.nativeObj, mColorImageMat.nativeObj);
                    mColorImageMat.copyTo(mPreviewMat);
                    org.opencv.android.Utils.matToBitmap(mPreviewMat, mPreviewImage);
                    break;
                case BW2:
                    ImageProgress.nativeConvertToBWImage2(mScaledOriginalImageMat.nativeObj, mColorImageMat.nativeObj);
                    mColorImageMat.copyTo(mPreviewMat);
                    org.opencv.android.Utils.matToBitmap(mPreviewMat, mPreviewImage);
                    break;
                case LIGHTEN:
                    ImageProgress.nativeAdjustBrightness(mScaledOriginalImageMat.nativeObj, mColorImageMat.nativeObj, 0.7);
                    mColorImageMat.copyTo(mPreviewMat);
                    org.opencv.android.Utils.matToBitmap(mPreviewMat, mPreviewImage);
                    break;
                case GRAY:
                    ImageProgress.nativeConvertToGray(mScaledOriginalImageMat.nativeObj, mColorImageMat.nativeObj);
                    mColorImageMat.copyTo(mPreviewMat);
                    org.opencv.android.Utils.matToBitmap(mPreviewMat, mPreviewImage);
                    break;
                case MAGIC:
                    ImageProgress.nativeAdjustBrightnessAndContrast(mScaledOriginalImageMat.nativeObj, mColorImageMat.nativeObj, 1.2, 1);
                    mColorImageMat.copyTo(mPreviewMat);
                    org.opencv.android.Utils.matToBitmap(mPreviewMat, mPreviewImage);
                    break;
            }

            mCurrentColor = modeName;
            // Any real mode switch clears the sliders; the rotation count is kept because the
            // preview source stays rotated.
            int rotationDegree = mRotationDegree;
            resetValue();
            mRotationDegree = rotationDegree;

        }
    }

    /**
     * Adjust saturation for bitmap
     * @param bitmap Image
     * @param uProgress Saturation level, 0 for grayscale, 1 for unchanged
     *
     * @return Bitmap Output image
     */
    private Bitmap updateSat(Bitmap bitmap, float uProgress) {
        Canvas canvas;
        Paint paint;
        // The result is a new bitmap the same size as the input, which is only read and drawn
        // through the saturation filter.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(result);

        paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(uProgress);
        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(colorMatrixColorFilter);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * Adjust constant, brightness, intensitive, sharpen for output image dynamically
     * @param constantValue Range 0->100
     * @param brightnessValue Range 0->100
     * @param detailValue Range 0->100
     */
    public void adjustBCSH(int constantValue, int brightnessValue, int detailValue) {

        // All three values are checked before any field changes, so a rejected call leaves the
        // stored values and the preview untouched.
        if(constantValue < 0 || constantValue > 100){
            throw new IllegalArgumentException("constant value must be range 0 to 100");
        }

        if(brightnessValue < 0 || brightnessValue > 100){
            throw new IllegalArgumentException("brightness value must be range 0 to 100");
        }

        if(detailValue < 0 || detailValue > 100){
            throw new IllegalArgumentException("sharpened value must be range 0 to 100");
        }

        // Stored first so rotate and commit later reapply exactly these values.
        mConstantValue = constantValue;
        mBrightnessValue = brightnessValue;
        mDetailValue = detailValue;

        // Worked example: brightness 75 gives alpha 0.0 + 0.75 * 2.0 = 1.5; constant 25 gives beta
        // (int)(0.25 * 200) - 100 = -50; detail 40 gives sharpened 0.0 + 0.4 * 5.0 = 2.0.
        double alpha = MIN_ALPHA + (mBrightnessValue / 100f) * (MAX_ALPHA - MIN_ALPHA);
        int beta = (int)((constantValue / 100f) * (MAX_BETA - MIN_BETA)) + MIN_BETA;
        float sharpened = minSharpenValue + mDetailValue / 100f *(maxSharpenValue - minSharpenValue);
        // Reads mColorImageMat and writes mPreviewMat, so the unadjusted mode result stays
        // available for the next call; the bitmap is overwritten in place and keeps its size.
        ImageProgress.nativeBCSH(mColorImageMat.nativeObj, mPreviewMat.nativeObj, alpha, beta, sharpened);
        org.opencv.android.Utils.matToBitmap(mPreviewMat, mPreviewImage);
    }

    /**
     * Turns the Mat 90 degrees clockwise in place by transposing and then flipping around the
     * vertical axis; the same object is returned.
     */
    private Mat rotate90(Mat input){
        Core.transpose(input, input);
        Core.flip(input, input, 1);
        return input;
    }

    /**
     * Two clockwise quarter turns on the same Mat.
     */
    private Mat rotate180(Mat input){
        rotate90(rotate90(input));
        return input;
    }

    /**
     * Transposing and then flipping around the horizontal axis turns the Mat 90 degrees
     * counterclockwise, in place.
     */
    private Mat rotate270(Mat input){
        Core.transpose(input, input);
        Core.flip(input, input, 0);
        return input;
    }

    /**
     * Rotate image with Clockwise and Counter Clockwise
     * @param rotateFlags ROTATE_90_CLOCKWISE, ROTATE_180, ROTATE_90_COUNTERCLOCKWISE
     */
    public void rotate(RotateFlags rotateFlags){
        // The count adds the clockwise equivalent of each turn, so 270 followed by ROTATE_180
        // gives 450 % 360 = 90.
        switch (rotateFlags){
            case ROTATE_90_CLOCKWISE:
                mRotationDegree += 90;
                mRotationDegree %= 360;
                // Both the source and the current mode result are turned, so the preview stays in
                // step and a later change recomputes from rotated pixels.
                mScaledOriginalImageMat = rotate90(mScaledOriginalImageMat);
                mColorImageMat = rotate90(mColorImageMat);
                break;
            case ROTATE_180:
                mRotationDegree += 180;
                mRotationDegree %= 360;
                mScaledOriginalImageMat = rotate180(mScaledOriginalImageMat);
                mColorImageMat = rotate180(mColorImageMat);
                break;
            case ROTATE_90_COUNTERCLOCKWISE:
                mRotationDegree += 270;
                mRotationDegree %= 360;
                mScaledOriginalImageMat = rotate270(mScaledOriginalImageMat);
                mColorImageMat = rotate270(mColorImageMat);
                break;
        }
        // Width and height may have swapped, so a new preview bitmap of the turned size is created
        // before the slider pass writes into it.
        mColorImageMat.copyTo(mPreviewMat);

        mPreviewImage = Bitmap.createBitmap(mPreviewMat.width(), mPreviewMat.height(), Bitmap.Config.ARGB_8888);
        // Reapplies the stored slider values to the rotated mode result, rewriting mPreviewMat
        // from mColorImageMat.
        adjustBCSH(getConstantValue(), getBrightnessValue(), getDetailValue());
        org.opencv.android.Utils.matToBitmap(mPreviewMat, mPreviewImage);
    }

    /**
     * Commit image, calling this function on the end for getting output image
     * @return CommitImage
     */
    public Bitmap commit() {
        // Starts over from the full-resolution Mat so the output is not limited to the preview
        // size.
        Mat outputImageMat = new Mat();
        // Mirrors the switch in change but runs on mOriginalImageMat; mCurrentColor is never null
        // here because the constructor sets it.
        switch (mCurrentColor){
            case ORIGINAL:
                mOriginalImageMat.copyTo(outputImageMat);
                break;
            case BW1:
                ImageProgress.nativeConvertToBWImage1(mOriginalImageMat.nativeObj, outputImageMat.nativeObj);
                break;
            case BW2:
                ImageProgress.nativeConvertToBWImage2(mOriginalImageMat.nativeObj, outputImageMat.nativeObj);
                break;
            case LIGHTEN:
                ImageProgress.nativeAdjustBrightness(mOriginalImageMat.nativeObj, outputImageMat.nativeObj, 0.7);
                break;
            case GRAY:
                ImageProgress.nativeConvertToGray(mOriginalImageMat.nativeObj, outputImageMat.nativeObj);
                break;
            case MAGIC:
                ImageProgress.nativeAdjustBrightnessAndContrast(mOriginalImageMat.nativeObj, outputImageMat.nativeObj, 1.2, 1);
                break;
        }

        // Applies the accumulated rotation once, after the mode step and before the slider pass;
        // at 0 degrees nothing is turned.
        if(mRotationDegree == 90){
            outputImageMat = rotate90(outputImageMat);
        }else if(mRotationDegree == 180){
            outputImageMat = rotate180(outputImageMat);
        }else if(mRotationDegree == 270){
            outputImageMat = rotate270(outputImageMat);
        }

        // Same formulas as adjustBCSH, read from the stored fields and applied in place on the
        // output Mat.
        double alpha = MIN_ALPHA + (mBrightnessValue / 100f) * (MAX_ALPHA - MIN_ALPHA);
        int beta = (int)((mConstantValue / 100f) * (MAX_BETA - MIN_BETA)) + MIN_BETA;
        float sharpened = minSharpenValue + mDetailValue / 100f * (maxSharpenValue - minSharpenValue);
        ImageProgress.nativeBCSH(outputImageMat.nativeObj, outputImageMat.nativeObj, alpha, beta, sharpened);

        // The bitmap is sized from the rotated output, and the Mat is released once its pixels are
        // copied.
        Bitmap outputImage = Bitmap.createBitmap(outputImageMat.width(), outputImageMat.height(), Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(outputImageMat, outputImage);
        outputImageMat.release();
        return outputImage;
    }

    /**
     * Reset Constant value, brightness, intensive, sharpen
     */
    public void reset(){
        // Unlike resetValue, this goes through adjustBCSH, so the preview is redrawn with the
        // defaults while the mode and rotation are kept.
        adjustBCSH(DEFAULT_CONSTANT_VALUE, DEFAULT_BRIGHTNESS_VALUE, DEFAULT_DETAIL_VALUE);
    }

    /**
     * Build Thumbnail images for all color mode
     * @return List Color mode image thumbnails, can be use to create a preview for changing color mode
     */
    public HashMap<ColorMode, Bitmap> buildThumbnailImages(){
        // Works from the unrotated full-resolution Mat and ignores the current mode, sliders and
        // rotation, so each thumbnail shows only what its mode does.
        HashMap<ColorMode, Bitmap> thumbnailImages = new HashMap<>();
        Mat thumbnailImageMat = new Mat();
        Mat bwImage1Mat = new Mat();
        Mat bwImage2Mat = new Mat();
        Mat lightenImageMat = new Mat();
        Mat grayImageMat = new Mat();
        Mat finalImageMat = new Mat();

        // Only the height is capped: a 1280x960 input scales by 320/960 to 426x320, while an image
        // 300 pixels tall is copied unchanged.
        if(mOriginalImageMat.height() > MAX_THUMBNAIL_HEIGHT){
            float scaleValue = MAX_THUMBNAIL_HEIGHT / mOriginalImageMat.height();
            ImageProgress.nativeResize(mOriginalImageMat.nativeObj, thumbnailImageMat.nativeObj,
                    (int)(scaleValue * mOriginalImageMat.width()),
                    (int)(scaleValue * mOriginalImageMat.height()));
        }else{
            mOriginalImageMat.copyTo(thumbnailImageMat);
        }

        ImageProgress.nativeConvertToBWImage1(thumbnailImageMat.nativeObj, bwImage1Mat.nativeObj);
        ImageProgress.nativeConvertToBWImage2(thumbnailImageMat.nativeObj, bwImage2Mat.nativeObj);
        ImageProgress.nativeAdjustBrightness(thumbnailImageMat.nativeObj, lightenImageMat.nativeObj, 0.7);
        ImageProgress.nativeConvertToGray(thumbnailImageMat.nativeObj, grayImageMat.nativeObj);
        ImageProgress.nativeAdjustBrightnessAndContrast(thumbnailImageMat.nativeObj, finalImageMat.nativeObj, 1.2, 1);

        Bitmap originImage = Bitmap.createBitmap(thumbnailImageMat.width(), thumbnailImageMat.height(), Bitmap.Config.ARGB_8888);
        Bitmap bwImage1 = Bitmap.createBitmap(thumbnailImageMat.width(), thumbnailImageMat.height(), Bitmap.Config.ARGB_8888);
        Bitmap bwImage2 = Bitmap.createBitmap(thumbnailImageMat.width(), thumbnailImageMat.height(), Bitmap.Config.ARGB_8888);
        Bitmap lightenImage = Bitmap.createBitmap(thumbnailImageMat.width(), thumbnailImageMat.height(), Bitmap.Config.ARGB_8888);
        Bitmap grayImage = Bitmap.createBitmap(thumbnailImageMat.width(), thumbnailImageMat.height(), Bitmap.Config.ARGB_8888);
        Bitmap finalImage = Bitmap.createBitmap(thumbnailImageMat.width(), thumbnailImageMat.height(), Bitmap.Config.ARGB_8888);

        org.opencv.android.Utils.matToBitmap(thumbnailImageMat, originImage);
        org.opencv.android.Utils.matToBitmap(bwImage1Mat, bwImage1);
        org.opencv.android.Utils.matToBitmap(bwImage2Mat, bwImage2);
        org.opencv.android.Utils.matToBitmap(lightenImageMat, lightenImage);
        org.opencv.android.Utils.matToBitmap(grayImageMat, grayImage);
        org.opencv.android.Utils.matToBitmap(finalImageMat, finalImage);
        // The Mats are released after conversion; only the bitmaps leave this method, keyed by
        // mode in the returned map.
        thumbnailImageMat.release();
        bwImage1Mat.release();
        bwImage2Mat.release();
        lightenImageMat.release();
        grayImageMat.release();
        finalImageMat.release();

        thumbnailImages.put(ColorMode.ORIGINAL, originImage);
        thumbnailImages.put(ColorMode.LIGHTEN, lightenImage);
        thumbnailImages.put(ColorMode.GRAY, grayImage);
        thumbnailImages.put(ColorMode.BW1, bwImage1);
        thumbnailImages.put(ColorMode.BW2, bwImage2);
        thumbnailImages.put(ColorMode.MAGIC, finalImage);
        return thumbnailImages;
    }

    public Bitmap getPreviewImage() {
        return mPreviewImage;
    }

    public int getConstantValue() {
        return mConstantValue;
    }

    public int getBrightnessValue() {
        return mBrightnessValue;
    }

    public int getDetailValue() {
        return mDetailValue;
    }

    /**
     * One of 0, 90, 180 or 270, the clockwise turn that commit will apply.
     */
    public int getRotationDegree() {
        return mRotationDegree;
    }

}
