/*
 * Stand-in for Firebase ML's com.google.firebase.ml.vision.text.FirebaseVisionCloudTextRecognizerOptions,
 * which can't be had here: the language hints (ISO 639-1 codes such as "en") that the
 * tesseract-backed recognizer maps to tesseract languages.
 */
package com.google.firebase.ml.vision.text;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionCloudTextRecognizerOptions {

    private final List<String> mHintedLanguages;

    private FirebaseVisionCloudTextRecognizerOptions(List<String> hintedLanguages) {
        mHintedLanguages = hintedLanguages;
    }

    public List<String> getHintedLanguages() {
        return mHintedLanguages;
    }

    public static class Builder {
        private List<String> mLanguageHints = new ArrayList<>();

        public Builder setLanguageHints(List<String> languageHints) {
            mLanguageHints = new ArrayList<>(languageHints);
            return this;
        }

        public FirebaseVisionCloudTextRecognizerOptions build() {
            return new FirebaseVisionCloudTextRecognizerOptions(mLanguageHints);
        }
    }
}
