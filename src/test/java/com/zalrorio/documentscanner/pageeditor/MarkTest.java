/*
 * Adds and removes both kinds of page mark from the page editor's mark sheet, then checks the
 * stored flags and the saved mixed image's pixels. A text mark goes through TextMarkPageActivity,
 * started from the recorded result intent. Its box position is mapped into page pixels before
 * saving, so red can be checked inside and outside it. The anti-counterfeit mark is edited and
 * removed through dialogs. Its effect is measured by comparing red channels with the unmarked
 * image. Clicking an option a second time on a marked page opens a delete confirmation rather than
 * the editor.
 */
package com.zalrorio.documentscanner.pageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.pageeditor.PageListEditorActivity;
import com.zalrorio.documentscanner.activities.pageeditor.TextMarkPageActivity;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.ui.common.ZoomableImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Add and delete a text mark, add and remove an anti-counterfeit mark (page editor → Mark). */
public class MarkTest extends PageEditorTestCase {

    @Test
    public void addAndDeleteTextMark() throws Exception {
        Document document = createDocument("One", 1);
        PageListEditorActivity editor = openPageEditor(document, 0);

        markSheet(editor).findViewById(R.id.watermark_bottom_sheet_watermark_option).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        final TextMarkPageActivity mark = start(TextMarkPageActivity.class, intent);
        final ZoomableImageView image = mark.findViewById(R.id.iv_background);
        // A non-null bitmap on the background view shows that the page has loaded and its scale
        // and offset are set.
        settle(() -> image.getBitmap() != null);
        EditText text = mark.findViewById(R.id.et_hover_view);
        text.setText("DRAFT");
        // Runs pending layout so that the box has its size before it is measured.
        idle();
        screenshot(mark, "text_mark.png");
        // Measured before saving, while the activity's views are still in place.
        Rect onPage = textBoxOnPage(image, text);

        mark.findViewById(R.id.watermark_activity_iv_save).performClick();
        settle(mark::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(mark).getResultCode());
        Page page = page(document);
        assertTrue(page.isTextMarked());
        // the red text is on the page where the box showed it, and nowhere else
        Bitmap marked = LocalStorageManager.get().readImage(page.getMixedImagePath());
        // countRed samples one pixel in four, so 50 hits mean roughly 200 red pixels inside the
        // box. None may appear outside it.
        assertTrue(countRed(marked, onPage, true) > 50);
        assertEquals(0, countRed(marked, onPage, false));

        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, null);
        waitForPageShown(editor);
        // The editor must know the page is marked before the option will offer deletion instead of
        // a new mark.
        settle(() -> editor.mPageListEditorPresenter.getCurrentPage().isTextMarked());
        markSheet(editor).findViewById(R.id.watermark_bottom_sheet_watermark_option).performClick();
        DialogFragment confirm = dialog(editor, "DeleteTextMarkDialog");
        confirm.getView().findViewById(R.id.confirm_dialog_ok_btn).performClick();
        settle(() -> !page(document).isTextMarked());
        Bitmap cleared = LocalStorageManager.get().readImage(page(document).getMixedImagePath());
        // The whole-page rectangle is used, so no red may remain anywhere.
        assertEquals(0, countRed(cleared, new Rect(0, 0, cleared.getWidth(), cleared.getHeight()), true));
    }

    @Test
    public void addAndRemoveAntiCounterfeitMark() throws Exception {
        Document document = createDocument("One", 1);
        PageListEditorActivity editor = openPageEditor(document, 0);
        // The unmarked image is read first as the baseline for both comparisons.
        Bitmap plain = LocalStorageManager.get().readImage(page(document).getMixedImagePath());

        markSheet(editor).findViewById(R.id.watermark_bottom_sheet_anti_counterfeit_option).performClick();
        DialogFragment edit = dialog(editor, "EditAntiConterfeitDialog");
        ((EditText) edit.getView().findViewById(R.id.dialog_edit_watermark_edit_mark_text)).setText("COPY ONLY");
        edit.getView().findViewById(R.id.dialog_edit_watermark_button_ok).performClick();
        settle(() -> page(document).isAntiCounterfeited());
        assertEquals("COPY ONLY", page(document).getWatermarkText());
        // grey text tiles the whole page: the paper is darkened in many places
        Bitmap marked = LocalStorageManager.get().readImage(page(document).getMixedImagePath());
        // The two 300x400 blocks are the top-left and bottom-right quarters of the 600x800 page.
        // Each must have over 2000 of its 120000 pixels changed, so the mark covers the page and
        // not one spot.
        assertTrue(countChanged(Bitmap.createBitmap(plain, 0, 0, 300, 400), Bitmap.createBitmap(marked, 0, 0, 300, 400)) > 2000);
        assertTrue(countChanged(Bitmap.createBitmap(plain, 300, 400, 300, 400), Bitmap.createBitmap(marked, 300, 400, 300, 400)) > 2000);

        settle(() -> editor.mPageListEditorPresenter.getCurrentPage().isAntiCounterfeited());
        markSheet(editor).findViewById(R.id.watermark_bottom_sheet_anti_counterfeit_option).performClick();
        DialogFragment confirm = dialog(editor, "DeletePageSignedDialog");
        confirm.getView().findViewById(R.id.confirm_dialog_ok_btn).performClick();
        settle(() -> !page(document).isAntiCounterfeited());
        Bitmap cleared = LocalStorageManager.get().readImage(page(document).getMixedImagePath());
        // Zero changed pixels means every red channel is back within 10 of the original after
        // removal.
        assertEquals(0, countChanged(plain, cleared));
    }

    private static Dialog markSheet(PageListEditorActivity editor) throws Exception {
        // The editor refuses page actions until the page is shown, so the sheet would not open
        // before that.
        waitForPageShown(editor);
        editor.findViewById(R.id.page_list_editor_mark_view).performClick();
        idle();
        // The most recent dialog is taken to be the sheet just opened, and it must be showing.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    /** The text box's place on the screen, in the page's pixels (through the image view's scale and offset). */
    private static Rect textBoxOnPage(ZoomableImageView image, View text) {
        // The text's offset inside its parent box is added to the box's position. Page pixels are
        // then (screen − translation) ÷ scale, using the x scale for both axes. Example: left 110,
        // translation 10 and scale 0.5 give page x 200.
        View box = (View) text.getParent();
        float left = box.getX() + text.getLeft();
        float top = box.getY() + text.getTop();
        float scale = image.getScaleXY()[0];
        float[] trans = image.getTransXY();
        return new Rect((int) ((left - trans[0]) / scale), (int) ((top - trans[1]) / scale),
                (int) ((left + text.getWidth() - trans[0]) / scale), (int) ((top + text.getHeight() - trans[1]) / scale));
    }

    /** Red pixels inside the rectangle, or (inside false) outside it. */
    private static int countRed(Bitmap bitmap, Rect rect, boolean inside) {
        int count = 0;
        // Steps of 2 on both axes sample every other row and column. A pixel counts as red when
        // its red channel is above 150 and its green is below 90.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int pixel = bitmap.getPixel(x, y);
                // Rect.contains excludes the right and bottom edges, so pixels on them count as
                // outside.
                if (rect.contains(x, y) == inside && Color.red(pixel) > 150 && Color.green(pixel) < 90) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int countChanged(Bitmap before, Bitmap after) {
        int count = 0;
        for (int y = 0; y < before.getHeight(); y++) {
            for (int x = 0; x < before.getWidth(); x++) {
                // Only the red channel is compared, with a difference over 10 counting as changed.
                // The after bitmap must be at least as large as before.
                if (Math.abs(Color.red(before.getPixel(x, y)) - Color.red(after.getPixel(x, y))) > 10) {
                    count++;
                }
            }
        }
        return count;
    }
}
