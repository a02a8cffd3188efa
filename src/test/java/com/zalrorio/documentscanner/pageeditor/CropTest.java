/*
 * Drives the page editor's crop screen with simulated clicks and touches, then reads the stored
 * page back to check its corners and image size. Each test builds a 600x800 document through the
 * base class and opens the region adjustment with openRegionAdjustment. It then changes the crop
 * by dragging a handle, toggling the whole or detected region, or rotating. It ends with
 * cropAndSave, which passes through the colour screen and re-reads the page from storage. drag
 * turns picture pixels into view coordinates through the crop view's private imageRect and bitmap
 * fields, so it depends on those field names.
 */
package com.zalrorio.documentscanner.pageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.pageeditor.PageListEditorActivity;
import com.zalrorio.documentscanner.activities.pageeditor.SinglePageModeSelectorActivity;
import com.zalrorio.documentscanner.activities.pageeditor.SinglePageRegionAdjustmentActivity;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.ui.common.cropview.CropPoint;
import com.zalrorio.documentscanner.ui.common.cropview.CropView;

import org.junit.Test;

import java.lang.reflect.Field;

/** Crop and rotate a saved page from the page editor (Edit → corners → Next → save). */
public class CropTest extends PageEditorTestCase {

    /**
     * Crop point 0 is taken as the top-left handle, since the stored result is read through
     * getTopLeft.
     */
    @Test
    public void dragACornerAndSaveRecropsThePage() throws Exception {
        Document document = createDocument("Photo", 1);
        PageListEditorActivity editor = openPageEditor(document, 0);
        SinglePageRegionAdjustmentActivity adjust = openRegionAdjustment(editor);
        CropView cropView = adjust.findViewById(R.id.doc_region_adjustment_crop_view);
        screenshot(adjust, "crop.png");

        // the page was saved whole; the top-left handle is dragged onto the paper's corner (60,80)
        drag(cropView, 0, 60, 80);
        Page page = cropAndSave(adjust, document);

        Point topLeft = page.getCroppedImage().getTopLeft();
        // A tolerance of 4 picture pixels absorbs drag's rounding to whole view pixels: at a scale
        // of 0.5, one view pixel is two picture pixels.
        assertTrue(topLeft.toString(), Math.abs(topLeft.x - 60) <= 4 && Math.abs(topLeft.y - 80) <= 4);
        Bitmap cropped = LocalStorageManager.get().readImage(page.getCroppedImage().getImagePath());
        // The pixel 3 in from the cropped image's corner must be light (red above 200), so the
        // crop begins on the paper and not on what lay outside the dragged corner.
        assertTrue(Color.red(cropped.getPixel(3, 3)) > 200);
    }

    /** Whole page, detected region and a quarter turn, as saved into the page's image. */
    @Test
    public void wholePageDetectedRegionAndRotation() throws Exception {
        // A scanned document is saved with its detected region, so the screen opens on that region
        // rather than the whole picture.
        Document document = createScannedDocument("Scan", 1);
        PageListEditorActivity editor = openPageEditor(document, 0);

        SinglePageRegionAdjustmentActivity adjust = openRegionAdjustment(editor);
        TextView allTitle = adjust.findViewById(R.id.doc_region_adjustment_all_view_title);
        // Before the click the title shows the "all" string; after it, the "auto" string. Saving
        // after this one click gives the full 600x800 picture.
        assertEquals(adjust.getString(R.string.doc_region_adjustment_all), allTitle.getText().toString());
        adjust.findViewById(R.id.doc_region_adjustment_all_view).performClick();
        assertEquals(adjust.getString(R.string.doc_region_adjustment_auto), allTitle.getText().toString());
        assertSize(600, 800, cropAndSave(adjust, document));

        editor = openPageEditor(document, 0);
        adjust = openRegionAdjustment(editor);
        // Two clicks on the same view leave the detected region selected again.
        adjust.findViewById(R.id.doc_region_adjustment_all_view).performClick();
        adjust.findViewById(R.id.doc_region_adjustment_all_view).performClick();
        Page detected = cropAndSave(adjust, document);
        // 490x670 follows the straightened-size rule with corners near those asserted in
        // PageProcessingTest: the top edge (60,80)–(550,70) is about 490 long, and the right edge
        // (550,70)–(530,740) is about 670.
        assertSize(490, 670, detected);

        editor = openPageEditor(document, 0);
        adjust = openRegionAdjustment(editor);
        adjust.findViewById(R.id.doc_region_adjustment_rotate_view).performClick();
        Page turned = cropAndSave(adjust, document);
        // One quarter turn swaps width and height, so 490x670 is saved as 670x490.
        assertSize(670, 490, turned);
    }

    /** Three quarter turns store the corners the user set, in the unturned picture. */
    @Test
    public void threeTurnsKeepTheStoredCorners() throws Exception {
        Document document = createDocument("Photo", 1);
        SinglePageRegionAdjustmentActivity adjust = openRegionAdjustment(openPageEditor(document, 0));
        drag(adjust.findViewById(R.id.doc_region_adjustment_crop_view), 0, 60, 80);
        for (int turn = 0; turn < 3; turn++) {
            adjust.findViewById(R.id.doc_region_adjustment_rotate_view).performClick();
        }
        Point topLeft = cropAndSave(adjust, document).getCroppedImage().getTopLeft();
        // The tolerance here is 8, twice the single-drag one, because the corners pass through
        // three turns before they are stored.
        assertTrue(topLeft.toString(), Math.abs(topLeft.x - 60) <= 8 && Math.abs(topLeft.y - 80) <= 8);
    }

    /**
     * The int sizes widen to the double overload of assertEquals, so 5 is a pixel tolerance and
     * not a message.
     */
    private static void assertSize(int width, int height, Page page) {
        Bitmap image = LocalStorageManager.get().readImage(page.getCroppedImage().getImagePath());
        assertEquals(width, image.getWidth(), 5);
        assertEquals(height, image.getHeight(), 5);
    }

    /** Edit on the page editor opens the region adjustment of the current page. */
    static SinglePageRegionAdjustmentActivity openRegionAdjustment(PageListEditorActivity editor) throws Exception {
        // The click starts the adjustment screen, which is then created by hand from the recorded
        // intent.
        editor.findViewById(R.id.page_list_editor_edit_view).performClick();
        final SinglePageRegionAdjustmentActivity adjust = start(SinglePageRegionAdjustmentActivity.class, nextStarted(editor));
        final CropView cropView = adjust.findViewById(R.id.doc_region_adjustment_crop_view);
        // Waits until the presenter is set and the third crop point has a positive x, which is
        // taken as the sign that the handles are placed. drag reads these points, so it must not
        // run before this.
        settle(() -> adjust.mDocSingleRegionAdjustmentPresenter != null && cropView.getCropPoints()[2].x > 0);
        return adjust;
    }

    /** Next, then save on the colour screen; returns the page as stored. */
    static Page cropAndSave(SinglePageRegionAdjustmentActivity adjust, Document document) throws Exception {
        adjust.findViewById(R.id.doc_region_adjustment_next_view).performClick();
        // Next records the colour screen's start, and that screen is started from the recorded
        // intent.
        final SinglePageModeSelectorActivity modes = start(SinglePageModeSelectorActivity.class, nextStarted(adjust));
        // Save is only pressed once the presenter exists and a colour mode is selected, then
        // pending main-thread work is run.
        settle(() -> modes.mPageColorAdjustmentPresenter != null && modes.mPageColorAdjustmentPresenter.getModeItemSelected() != null);
        idle();
        modes.findViewById(R.id.abs_batch_pages_save_all_view).performClick();
        // Consumes the editor's restart, so a later wait for a started activity does not pick it
        // up.
        nextStarted(modes, PageListEditorActivity.class);
        return page(document);
    }

    /** Drags a corner handle of the crop view onto the given pixel of the shown picture. */
    static void drag(CropView cropView, int corner, int toX, int toY) throws Exception {
        // imageRect is where the bitmap sits inside the view. Scale is shown width over bitmap
        // width and is applied to both axes. Example: a 600-wide picture shown 300 wide at left 20
        // gives scale 0.5, so picture x 60 becomes view x 50.
        Field field = CropView.class.getDeclaredField("imageRect");
        field.setAccessible(true);
        Rect shown = (Rect) field.get(cropView);
        Bitmap picture = (Bitmap) fieldValue(cropView, "bitmap");
        float scale = shown.width() * 1f / picture.getWidth();
        CropPoint from = cropView.getCropPoints()[corner];
        // whole view pixels: the view moves a handle by whole pixels per touch event
        int x = Math.round(shown.left + from.x * scale);
        int y = Math.round(shown.top + from.y * scale);
        int endX = Math.round(shown.left + toX * scale);
        int endY = Math.round(shown.top + toY * scale);
        // Every event shares one down time, so the view sees a single gesture.
        long time = SystemClock.uptimeMillis();
        touch(cropView, time, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 5; step++) {
            // Five moves cover integer fractions of the path. From x 10 to 60 they step through
            // 20, 30, 40, 50 and 60, and the last step lands exactly on the end.
            touch(cropView, time, MotionEvent.ACTION_MOVE, x + (endX - x) * step / 5, y + (endY - y) * step / 5);
        }
        touch(cropView, time, MotionEvent.ACTION_UP, endX, endY);
    }

    private static Object fieldValue(Object object, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's runtime class itself, not on
        // its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
