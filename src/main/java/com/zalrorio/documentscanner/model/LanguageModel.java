package com.zalrorio.documentscanner.model;

import com.android.tapi.cam.textrecognizer.TextRecognizer;

/**
 * One row of the language list: a recognition language and whether the user selected it.
 */
public class LanguageModel {
    private TextRecognizer.Language mLanguage;
    private boolean mSelect;

    public TextRecognizer.Language getLanguage() {
        return mLanguage;
    }

    public void setLanguage(TextRecognizer.Language language) {
        this.mLanguage = language;
    }

    public boolean isSelect() {
        return mSelect;
    }

    public void setSelect(boolean select) {
        this.mSelect = select;
    }
}
