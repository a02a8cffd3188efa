/*
 * Stand-in for Firebase ML's com.google.firebase.ml.vision.text.FirebaseVisionText, which can't be
 * had here: the text tesseract read from an image, split into blocks at blank lines.
 */
package com.google.firebase.ml.vision.text;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionText {

    private final List<TextBlock> mTextBlocks = new ArrayList<>();

    /** Takes tesseract's plain-text output; its paragraphs are separated by blank lines. */
    FirebaseVisionText(String text) {
        // tesseract ends each page with a form feed.
        for (String block : text.replace('\f', '\n').split("\\n\\s*\\n")) {
            String trimmed = block.trim();
            if (!trimmed.isEmpty()) {
                mTextBlocks.add(new TextBlock(trimmed));
            }
        }
    }

    public List<TextBlock> getTextBlocks() {
        return mTextBlocks;
    }

    public static class TextBlock {
        private final String mText;

        TextBlock(String text) {
            mText = text;
        }

        /** The block's lines, joined with '\n'. */
        public String getText() {
            return mText;
        }
    }
}
