/*
 * Stand-in for Firebase ML's com.google.firebase.ml.vision.FirebaseVision, which can't be had here:
 * hands out text recognizers that read text with Debian's tesseract (see
 * FirebaseVisionTextRecognizer). On-device and cloud recognizers both run tesseract here; the
 * cloud one takes the language hints of its options.
 */
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.text.FirebaseVisionCloudTextRecognizerOptions;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

import java.util.Collections;

public class FirebaseVision {

    private static final FirebaseVision INSTANCE = new FirebaseVision();

    private FirebaseVision() {
    }

    public static FirebaseVision getInstance() {
        return INSTANCE;
    }

    public FirebaseVisionTextRecognizer getOnDeviceTextRecognizer() {
        return new FirebaseVisionTextRecognizer(Collections.<String>emptyList());
    }

    public FirebaseVisionTextRecognizer getCloudTextRecognizer() {
        return new FirebaseVisionTextRecognizer(Collections.<String>emptyList());
    }

    public FirebaseVisionTextRecognizer getCloudTextRecognizer(FirebaseVisionCloudTextRecognizerOptions options) {
        return new FirebaseVisionTextRecognizer(options.getHintedLanguages());
    }
}
