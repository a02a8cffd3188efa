/*
 * A document is made from a photo with two text lines, and the page list editor is started on its
 * first page. The local option of the recognise sheet leads to RecognizeCropAreaActivity, where
 * the crop is narrowed to the top third before recognition starts RecognizeResultActivity. Each
 * screen is started by hand from the intent the previous screen launched, because Robolectric only
 * records that launch. The test checks that the stored page text holds the first line only. It
 * then drives the result screen's share menu to copy the text to the clipboard and to open it as a
 * UTF-8 file through a chooser.
 */
package com.zalrorio.documentscanner.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.pageeditor.PageListEditorActivity;
import com.zalrorio.documentscanner.activities.pageeditor.RecognizeCropAreaActivity;
import com.zalrorio.documentscanner.activities.pageeditor.RecognizeResultActivity;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.ui.common.cropview.CropPoint;
import com.zalrorio.documentscanner.ui.common.cropview.CropView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The text of an area of a saved page, recognised from the page editor; copied and shared. */
public class RecognizeAreaTest extends AppTestCase {

    @Test
    public void areaOfSavedPageRecognisedCopiedAndShared() throws Exception {
        Document document = TestData.createDocument("Letter",
                TestData.pagePhoto(900, 700, "ALPHA ONE", "", "", "", "BRAVO TWO"));
        Page page = TestData.documentManager().findAndSortPagesByPosition(document.getId()).get(0);

        // The page editor, opened as the document view opens it; recognise on the device.
        Intent editorIntent = new Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), PageListEditorActivity.class)
                .putExtra("DOC_ID_KEY", document.getId()).putExtra("PAGE_ID_KEY", page.getId());
        PageListEditorActivity editor = start(PageListEditorActivity.class, editorIntent);
        // Recognise is tapped only after the current fragment shows its page image.
        waitFor(() -> editor.getCurrentFragment() != null && shownImage(editor.getCurrentFragment().getView()) != null);
        editor.findViewById(R.id.page_list_editor_recognize_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recognize_bottom_sheet_option_local).performClick();
        // The crop screen is built from the intent the editor launched.
        RecognizeCropAreaActivity area = start(RecognizeCropAreaActivity.class, shadowOf(editor).getNextStartedActivity());
        CropView cropView = area.findViewById(R.id.recognize_crop_view);
        // Crop point 2 having x > 0 shows that the crop view has placed its default points over
        // the preview image.
        waitFor(() -> area.mRecognizeCropAreaPresenter.previewImage != null && cropView.getCropPoints()[2].x > 0);
        // The area: the top third of the page, which holds the first line only.
        int width = area.mRecognizeCropAreaPresenter.previewImage.getWidth();
        int height = area.mRecognizeCropAreaPresenter.previewImage.getHeight() / 3;
        // The points are in preview-image pixels, ordered top-left, top-right, bottom-right,
        // bottom-left, and span the full width and one third of the height.
        cropView.setCropPoint(new CropPoint[]{new CropPoint(0, 0, 0), new CropPoint(1, width, 0),
                new CropPoint(2, width, height), new CropPoint(3, 0, height)});
        idle();
        screenshot(area, "recognize-area.png");
        area.findViewById(R.id.recognize_crop_area_recognize_btn).performClick();
        // Recognition launches the result screen and finishes the crop screen.
        Intent resultIntent = nextStarted(area, RecognizeResultActivity.class);
        assertTrue(area.isFinishing());
        // The page keeps the recognised text.
        String stored = String.join("\n", TestData.documentManager().getPage(page.getId()).getOrcTextList());
        // Passing stored as the message prints the recognised text when an assertion fails.
        assertTrue(stored, stored.contains("ALPHA ONE"));
        assertFalse(stored, stored.contains("BRAVO"));

        RecognizeResultActivity result = start(RecognizeResultActivity.class, resultIntent);
        TextView text = result.findViewById(R.id.activity_recognize_line_edit);
        assertTrue(text.getText().toString().contains("ALPHA ONE"));
        screenshot(result, "recognize-result.png");

        shareMenuItem(result, R.id.dialog_recognize_copy_all_to_board);
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Opened in another app as a text file.
        shareMenuItem(result, R.id.dialog_recognize_open_in);
        // The open-in item launches a chooser that wraps an ACTION_VIEW intent; its data URI
        // points at the written text.
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is read through the content resolver, decoded as UTF-8, and must match the
        // shown text exactly.
        try (InputStream in = result.getContentResolver().openInputStream(view.getData())) {
            assertEquals(text.getText().toString(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The share button shows a popup menu, which ShadowPopupMenu returns as the latest one. The
     * item is handed straight to the activity's onMenuItemClick instead of being clicked, and idle
     * then runs the work it posted.
     */
    private static void shareMenuItem(RecognizeResultActivity result, int itemId) {
        result.findViewById(R.id.recognize_result_share_btn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        result.onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }
}
