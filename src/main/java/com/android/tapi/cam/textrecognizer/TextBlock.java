/*
 * Wraps one Firebase ML Vision text block, as built by TextRecognizer.process; getText returns the
 * wrapped block's recognized text directly.
 */
package com.android.tapi.cam.textrecognizer;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

public class TextBlock {
    FirebaseVisionText.TextBlock mDelegate;

    public TextBlock(FirebaseVisionText.TextBlock textBlock) {
        mDelegate = textBlock;
    }

    public String getText() {
        return mDelegate.getText();
    }
}
