/*
 * Receives the result of loading a bitmap with four crop corners, and the result of text
 * recognition, each as success or failure.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;

public interface RecognizeCropAreaViewCallback {
    void onLoadDone(Bitmap bmp, Point topLeft, Point topRight, Point bottomRight, Point bottomLeft);

    void onLoadFailed();

    void onRecognizeSuccess(ArrayList<String> ocrText);

    void onRecognizeFailure(Exception e);
}
