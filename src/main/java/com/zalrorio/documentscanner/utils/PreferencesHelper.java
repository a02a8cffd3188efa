package com.zalrorio.documentscanner.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.tapi.cam.textrecognizer.TextRecognizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, typed over one SharedPreferences file. Each getter returns the given default
 * when the key was never written.
 */
public class PreferencesHelper {

    private static final String PREFERENCES_NAME = "document_scanner_preferences";
    private static final String KEY_PASSWORD_SECURITY = "KEY_PASSWORD_SECURITY";
    private static final String KEY_LANGUAGES = "KEY_LANGUAGES";

    private static final Object LOCK = new Object();
    private static PreferencesHelper INSTANCE;

    private final SharedPreferences mPreferences;

    private PreferencesHelper(Context context) {
        mPreferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Idempotent: only the first call builds the helper. Only the application context is kept, so
     * an Activity may be passed.
     */
    public static void create(Context context) {
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = new PreferencesHelper(context);
                }
            }
        }
    }

    /**
     * Throws until create() has run once.
     */
    public static PreferencesHelper get() {
        if (INSTANCE == null) {
            throw new RuntimeException("create function must be called before calling this function");
        }
        return INSTANCE;
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Stores the app password under the key the password dialogs and SecurityActivity read; an
     * empty password means the password is off.
     */
    public void savePasswordSecurity(String password) {
        putString(KEY_PASSWORD_SECURITY, password);
    }

    /**
     * The OCR languages chosen in LanguageListActivity, stored under KEY_LANGUAGES as enum names
     * each followed by ';' (for example "VI;EN;"). Read the same way as that screen reads it:
     * nothing stored gives VI and EN, blank pieces and unknown names are skipped. The list is new
     * on each call.
     */
    public List<TextRecognizer.Language> getSelectedLanguages() {
        List<TextRecognizer.Language> languages = new ArrayList<>();
        String stored = getString(KEY_LANGUAGES, null);
        if (stored == null) {
            languages.add(TextRecognizer.Language.VI);
            languages.add(TextRecognizer.Language.EN);
            return languages;
        }
        for (String name : stored.split(";")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            try {
                languages.add(TextRecognizer.Language.valueOf(name));
            } catch (IllegalArgumentException ignored) {
                // a name that is no longer a Language constant
            }
        }
        return languages;
    }
}
