package com.zalrorio.documentscanner.utils;

/**
 * Values stored in preferences and passed in intents by name.
 */
public final class PreferencesConstants {

    /**
     * The colour filter applied to a new page. Stored and passed as name() (KEY_PAGE_COLOR_MODE,
     * KEY_FILTER_COLOR_SELECTED_OPTION) and read back with valueOf, so the names must not change.
     */
    public enum PageColorMode {
        ORIGINAL,
        LIGHTEN,
        MAGIC_COLOR,
        GRAY_MODE,
        BW1,
        BW2
    }

    private PreferencesConstants() {
    }
}
