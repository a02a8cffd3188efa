/*
 * Robolectric tests for the settings screen, reached through the main screen's drawer. Each tap on
 * a switch or filter row is checked against the value it writes through PreferencesHelper, and
 * against the check marks and option panel that follow from it. The language and security rows are
 * checked only by the class of the activity they start. The second test opens the screen twice, so
 * the second instance has to show what the first one stored.
 */
package com.zalrorio.documentscanner.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.SettingActivity;
import com.zalrorio.documentscanner.activities.pageeditor.LanguageListActivity;
import com.zalrorio.documentscanner.activities.security.SecurityActivity;
import com.zalrorio.documentscanner.utils.PreferencesHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The settings screen, opened from the drawer. */
public class SettingsTest extends MainScreen {

    @Test
    public void settingsWriteCameraDefaultsAndOpenLanguageAndSecurity() throws Exception {
        MainActivity main = openMain().get();
        drawerItem(main, R.id.main_nav_item_setting);
        // The drawer tap only records the start; this takes that intent out of the queue so the
        // settings screen can be opened with it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingActivity> controller = open(SettingActivity.class, intent);
        SettingActivity settings = controller.get();
        screenshot(settings, "settings.png");

        // Flash default, read by the camera screen.
        settings.findViewById(R.id.setting_flash_switch_view).performClick();
        // The default of false means this passes only if the tap actually wrote true.
        assertTrue(PreferencesHelper.get().getBoolean("KEY_FLASH_OPTION", false));

        // Default filter: one mode checked, stored by name for the colour-mode screen.
        settings.findViewById(R.id.setting_filter_black_and_white2_view).performClick();
        // The chosen filter is stored as a name, and tapping the black-white 2 row stores "BW2".
        assertEquals("BW2", filter());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_filter_black_and_white2_check_view).getVisibility());
        // The mark of the mode that is no longer chosen becomes INVISIBLE, not GONE, so the row
        // keeps its layout.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.setting_filter_black_and_white1_check_view).getVisibility());

        settings.findViewById(R.id.setting_app_ocr_language).performClick();
        assertEquals(LanguageListActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The screen is paused and resumed between the two row taps, as happens when coming back
        // from the language list.
        controller.pause().resume();
        settings.findViewById(R.id.setting_security_item).performClick();
        assertEquals(SecurityActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** A first visit stores BW1; the switches and the mark show what is stored; off hides the modes but keeps the choice. */
    @Test
    public void settingsShowStoredChoices() throws Exception {
        // No filter has been stored yet, and this visit stores "BW1" as the default. The flash
        // switch starts unchecked.
        SettingActivity first = open(SettingActivity.class, new Intent()).get();
        assertEquals("BW1", filter());
        assertFalse(((CompoundButton) first.findViewById(R.id.setting_flash_switch_view)).isChecked());
        first.findViewById(R.id.setting_filter_gray_scale_view).performClick();
        first.findViewById(R.id.setting_flash_switch_view).performClick();
        first.findViewById(R.id.setting_default_filter_switch_view).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.setting_filter_options_view).getVisibility());
        // The default of true here means the assertion fails unless the switch really wrote false.
        assertFalse(PreferencesHelper.get().getBoolean("KEY_DEFAULT_FILTER_OPTION", true));

        // A new instance builds its state only from what the first one stored: flash on, default
        // filter off, gray chosen.
        SettingActivity again = open(SettingActivity.class, new Intent()).get();
        assertTrue(((CompoundButton) again.findViewById(R.id.setting_flash_switch_view)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.setting_default_filter_switch_view)).isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.setting_filter_options_view).getVisibility());
        again.findViewById(R.id.setting_default_filter_switch_view).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.setting_filter_options_view).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.setting_filter_gray_scale_check_view).getVisibility());
        // Gray, picked before the switch was turned off, is still the stored filter, so turning it
        // off did not clear the choice.
        assertEquals("GRAY_MODE", filter());
    }

    /**
     * Null is the default, so a filter that was never stored fails the string comparisons above.
     */
    private static String filter() {
        return PreferencesHelper.get().getString("KEY_FILTER_COLOR_SELECTED_OPTION", null);
    }
}
