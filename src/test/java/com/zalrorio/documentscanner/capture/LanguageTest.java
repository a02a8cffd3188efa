/*
 * Opens the OCR language list the way a user does, from the settings screen's language entry,
 * toggles rows found by their language name, and saves. The tests then check what
 * PreferencesHelper stores, how a freshly opened list shows it, and that a save with nothing
 * selected is refused. row scrolls the list one position at a time, because only rows on screen
 * exist as child views. hintsOf reads private fields by reflection to see the language codes that
 * a cloud recognizer built from the stored choice carries.
 */
package com.zalrorio.documentscanner.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.tapi.cam.textrecognizer.TextRecognizer;
import com.android.tapi.cam.textrecognizer.TextRecognizer.Language;
import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.document.SettingActivity;
import com.zalrorio.documentscanner.activities.pageeditor.LanguageListActivity;
import com.zalrorio.documentscanner.utils.PreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The OCR languages chosen from the settings screen; at least one stays selected. */
public class LanguageTest extends AppTestCase {

    @Test
    public void chosenLanguagesAreStoredAndReachTheCloudRecognizer() throws Exception {
        // The list opens with the default choice, Vietnamese and English, checked.
        LanguageListActivity list = openLanguageList();
        // Vietnamese and English come selected, on top.
        assertTrue(row(list, "Vietnamese").<CheckBox>findViewById(R.id.item_list_language_select_img).isChecked());
        assertTrue(row(list, "English").<CheckBox>findViewById(R.id.item_list_language_select_img).isChecked());

        // English is turned off by clicking the whole row and Afrikaans is turned on through its
        // checkbox, so both ways of toggling are covered.
        row(list, "English").performClick();
        idle();
        row(list, "Afrikaans").findViewById(R.id.item_list_language_select_img).performClick();
        idle();
        list.findViewById(R.id.activity_language_save_btn).performClick();

        assertTrue(list.isFinishing());
        List<Language> chosen = PreferencesHelper.get().getSelectedLanguages();
        // The stored list keeps Vietnamese first, then Afrikaans.
        assertEquals(Arrays.asList(Language.VI, Language.AF), chosen);
        // The screen shows the stored choice when it opens again.
        LanguageListActivity again = Robolectric.buildActivity(LanguageListActivity.class).setup().visible().get();
        assertFalse(row(again, "English").<CheckBox>findViewById(R.id.item_list_language_select_img).isChecked());
        assertTrue(row(again, "Afrikaans").<CheckBox>findViewById(R.id.item_list_language_select_img).isChecked());

        // The recognizer the OCR screens build from the choice hands it to the cloud service as hints.
        TextRecognizer cloud = new TextRecognizer.Builder(TextRecognizer.Type.COULD).setLanguageList(chosen).build();
        // The codes arrive in the same order as the stored languages: VI becomes "vi" and AF
        // becomes "af".
        assertEquals(Arrays.asList("vi", "af"), hintsOf(cloud));
    }

    @Test
    public void atLeastOneLanguageStaysSelected() throws Exception {
        LanguageListActivity list = openLanguageList();
        // Turning off both default languages leaves nothing selected.
        row(list, "Vietnamese").performClick();
        idle();
        row(list, "English").performClick();
        idle();
        list.findViewById(R.id.activity_language_save_btn).performClick();

        // The save is refused: the screen stays open, a toast asks for at least one language, and
        // the stored choice keeps the defaults.
        assertFalse(list.isFinishing());
        assertEquals(list.getString(R.string.activity_language_list_please_selec_at_least_one_language), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Language.VI, Language.EN), PreferencesHelper.get().getSelectedLanguages());
    }

    private LanguageListActivity openLanguageList() {
        // The list is reached through the settings click, and the intent that this click starts is
        // used to build the list screen.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().visible().get();
        settings.findViewById(R.id.setting_app_ocr_language).performClick();
        LanguageListActivity list = start(LanguageListActivity.class, shadowOf(settings).getNextStartedActivity());
        idle();
        return list;
    }

    /** The list row showing the language's name (scrolled into view). */
    private static View row(LanguageListActivity activity, String name) {
        RecyclerView recyclerView = activity.findViewById(R.id.activity_language_list_rv);
        // Each position is scrolled to and laid out with idle before the current children are
        // searched by the text of their name view.
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            recyclerView.scrollToPosition(i);
            idle();
            for (int c = 0; c < recyclerView.getChildCount(); c++) {
                View child = recyclerView.getChildAt(c);
                if (name.equals(((TextView) child.findViewById(R.id.item_list_language_txt)).getText().toString())) {
                    return child;
                }
            }
        }
        // Reached only when no row anywhere in the adapter shows the name.
        throw new AssertionError("no row " + name);
    }

    /**
     * The hints the recognizer stand-in was given. Only English data is installed for tesseract, so
     * the recognized text can't show them; they are read from the stand-in.
     */
    @SuppressWarnings("unchecked")
    static List<String> hintsOf(TextRecognizer recognizer) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, so the hints field is
        // looked up on the runtime class of the wrapped object, not on an interface or a
        // superclass.
        Field wrapped = TextRecognizer.class.getDeclaredField("mTextRecognizer");
        wrapped.setAccessible(true);
        Object firebase = wrapped.get(recognizer);
        Field hints = firebase.getClass().getDeclaredField("mLanguageHints");
        hints.setAccessible(true);
        return (List<String>) hints.get(firebase);
    }
}
