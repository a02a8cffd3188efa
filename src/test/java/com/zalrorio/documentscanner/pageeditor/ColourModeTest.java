/*
 * Robolectric tests for the page colour screen, reached from the region adjustment screen. Each
 * test picks a mode or moves a slider, saves, and checks one pixel in a red block of the preview
 * or of the saved image. startAdjustment and openModes open the screens in order. They use settle
 * to wait until each presenter has its image or selected mode, since pictures are made
 * asynchronously. selectMode waits until the tapped mode is the selected item and the loading
 * dialog is gone, and redBlock samples the same relative point at any picture size.
 */
package com.zalrorio.documentscanner.pageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.activities.pageeditor.PageListEditorActivity;
import com.zalrorio.documentscanner.activities.pageeditor.SinglePageModeSelectorActivity;
import com.zalrorio.documentscanner.activities.pageeditor.SinglePageRegionAdjustmentActivity;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Colour modes and the brightness, contrast and details sliders, saved as the page, a new document or an added page. */
public class ColourModeTest extends PageEditorTestCase {

    /** A page photo with a red block at (200..400, 400..500) of the 600x800 picture. */
    private static Bitmap colourPhoto() {
        // The photo is 600x800, and the red block covers x 200..400 and y 400..500. redBlock
        // samples its middle at (300, 450).
        Bitmap photo = TestData.pagePhoto(600, 800, "COLOUR");
        Paint red = new Paint();
        red.setColor(Color.rgb(220, 30, 30));
        new Canvas(photo).drawRect(200, 400, 400, 500, red);
        return photo;
    }

    @Test
    public void grayModeAndBrightnessSavedAsThePage() throws Exception {
        Document document = TestData.createDocument("Colour", colourPhoto());
        PageListEditorActivity editor = openPageEditor(document, 0);
        SinglePageModeSelectorActivity modes = openModes(CropTest.openRegionAdjustment(editor));

        // Position 2 is the gray mode, following the order given in selectMode's comment.
        selectMode(modes, 2);
        int gray = redBlock(preview(modes));
        // Red and green within 2 of each other means gray. A red value below 160 shows the red
        // block turned dark and was not kept red or washed out to white.
        assertEquals(Color.red(gray), Color.green(gray), 2);
        assertTrue(Color.red(gray) < 160);
        screenshot(modes, "colour_modes.png");

        modes.findViewById(R.id.page_color_adjustment_modify_view).performClick();
        modes.mSeekBarBrightness.setProgress(90);
        // Moving the brightness slider to 90 updates the preview asynchronously, so the test waits
        // until the block is more than 40 brighter than the plain gray.
        settle(() -> Color.red(redBlock(preview(modes))) > Color.red(gray) + 40);
        screenshot(modes, "colour_sliders.png");
        int brighter = redBlock(preview(modes));

        modes.findViewById(R.id.abs_batch_pages_save_all_view).performClick();
        // Saving from an existing page goes back to the page list editor.
        nextStarted(modes, PageListEditorActivity.class);
        Page page = page(document);
        int saved = redBlock(LocalStorageManager.get().readImage(page.getMixedImagePath()));
        // The saved page is still gray, and its red value is within 6 of the brightened preview,
        // so the slider change was saved.
        assertEquals(Color.red(saved), Color.blue(saved), 3);
        assertEquals(Color.red(brighter), Color.red(saved), 6);
    }

    /** Reset puts the sliders and the preview back to the chosen mode's own picture. */
    @Test
    public void resetUndoesTheSliders() throws Exception {
        Document document = TestData.createDocument("Colour", colourPhoto());
        SinglePageModeSelectorActivity modes = openModes(CropTest.openRegionAdjustment(openPageEditor(document, 0)));
        selectMode(modes, 0);
        int original = redBlock(preview(modes));
        modes.findViewById(R.id.page_color_adjustment_modify_view).performClick();
        // The starting slider positions are recorded so the reset can be checked against them.
        int brightness = modes.mSeekBarBrightness.getProgress();
        int contrast = modes.mSeekBarContrast.getProgress();
        modes.mSeekBarContrast.setProgress(100);
        modes.mSeekBarDetails.setProgress(100);
        // The test waits until contrast and details have changed the preview before resetting.
        settle(() -> redBlock(preview(modes)) != original);

        modes.mResetView.performClick();
        // The reset has finished once contrast is back, the reset view is enabled again and the
        // preview pixel equals the original exactly.
        settle(() -> modes.mSeekBarContrast.getProgress() == contrast && modes.mResetView.isEnabled()
                && redBlock(preview(modes)) == original);
        assertEquals(brightness, modes.mSeekBarBrightness.getProgress());
        // Details goes back to 0 and brightness to the value it started at.
        assertEquals(0, modes.mSeekBarDetails.getProgress());
    }

    /** Imported from the main screen it becomes a new document; from a document's add button, a page added to it. */
    @Test
    public void savedAsNewDocumentOrAddedPage() throws Exception {
        // The photo is written as a JPEG in the public Pictures folder, and its path is what the
        // answered gallery chooser returns.
        String photo = TestData.writeJpeg(colourPhoto(), new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "import.jpg"))
                .getAbsolutePath();
        Document existing = createDocument("Existing", 1);

        MainActivity main = openMain().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_import_gallery);
        importPicture(main, photo);
        SinglePageModeSelectorActivity modes = openModes(startAdjustment(main));
        selectMode(modes, 2);
        modes.findViewById(R.id.abs_batch_pages_save_all_view).performClick();
        nextStarted(modes, MainActivity.class);
        List<Document> documents = TestData.rootDocuments();
        assertEquals(2, documents.size());
        // The order of rootDocuments is not assumed, so the new document is the one whose id
        // differs from the existing one.
        Document created = documents.get(0).getId() == existing.getId() ? documents.get(1) : documents.get(0);
        assertGrayPage(TestData.documentManager().findAndSortPagesByPosition(created.getId()).get(0));

        // The document screen is opened for the existing document's id, and its gallery button
        // starts the second import.
        DocumentViewActivity docView = start(DocumentViewActivity.class,
                DocumentViewActivity.buildIntentToStartActivity(main, existing.getId()));
        idle();
        docView.findViewById(R.id.doc_view_fab_import_from_gallery).performClick();
        importPicture(docView, photo);
        modes = openModes(startAdjustment(docView));
        selectMode(modes, 2);
        modes.findViewById(R.id.abs_batch_pages_save_all_view).performClick();
        nextStarted(modes, DocumentViewActivity.class);
        List<Page> pages = TestData.documentManager().findAndSortPagesByPosition(existing.getId());
        // The existing document now has two pages, and the added one is second by position.
        assertEquals(2, pages.size());
        assertGrayPage(pages.get(1));
    }

    /** A quarter turn made before another mode is picked is kept in the saved page. */
    @Test
    public void turnKeptAcrossAModeChange() throws Exception {
        Document document = TestData.createDocument("Colour", colourPhoto());
        SinglePageModeSelectorActivity modes = openModes(CropTest.openRegionAdjustment(openPageEditor(document, 0)));
        modes.findViewById(R.id.page_color_adjustment_rotate_view).performClick();
        // A quarter turn of the 600x800 portrait photo makes the preview wider than it is tall.
        settle(() -> preview(modes).getWidth() > preview(modes).getHeight());
        selectMode(modes, 2);
        modes.findViewById(R.id.abs_batch_pages_save_all_view).performClick();
        nextStarted(modes, PageListEditorActivity.class);
        Bitmap saved = LocalStorageManager.get().readImage(page(document).getMixedImagePath());
        // The message shows the saved size when the check fails.
        assertTrue(saved.getWidth() + "x" + saved.getHeight(), saved.getWidth() > saved.getHeight());
    }

    private static void assertGrayPage(Page page) {
        int pixel = redBlock(LocalStorageManager.get().readImage(page.getMixedImagePath()));
        assertEquals(Color.red(pixel), Color.green(pixel), 3);
        assertTrue(Color.red(pixel) < 160);
    }

    /** Answers the gallery chooser the screen opened with one picture, as the chooser returns it. */
    private static void importPicture(Activity activity, String path) {
        // The gallery chooser's intent is taken from the for-result queue. The plain
        // started-activity entry for the same start is then dropped, so that nextStarted later
        // returns the screen opened after the import.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        // The picked paths go back as a string list under KEY_IMAGE_PATH_LIST with RESULT_OK.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putStringArrayListExtra("KEY_IMAGE_PATH_LIST", paths));
    }

    private static SinglePageRegionAdjustmentActivity startAdjustment(Activity from) throws Exception {
        // The adjustment screen is started with the intent the previous screen started. The test
        // then waits until its presenter exists and has a preview image.
        final SinglePageRegionAdjustmentActivity adjust = start(SinglePageRegionAdjustmentActivity.class, nextStarted(from));
        settle(() -> adjust.mDocSingleRegionAdjustmentPresenter != null && adjust.mDocSingleRegionAdjustmentPresenter.getPreviewImage() != null);
        idle();
        return adjust;
    }

    static SinglePageModeSelectorActivity openModes(SinglePageRegionAdjustmentActivity adjust) throws Exception {
        // The Next button on the adjustment screen starts the mode selector, which is then opened
        // with that intent.
        adjust.findViewById(R.id.doc_region_adjustment_next_view).performClick();
        final SinglePageModeSelectorActivity modes = start(SinglePageModeSelectorActivity.class, nextStarted(adjust));
        settle(() -> modes.mPageColorAdjustmentPresenter != null && modes.mPageColorAdjustmentPresenter.getModeItemSelected() != null);
        idle();
        return modes;
    }

    /** Taps the mode at this place of the list (original, lighten, gray, black-white 1, black-white 2). */
    private static void selectMode(final SinglePageModeSelectorActivity modes, int position) throws Exception {
        final RecyclerView list = modes.findViewById(R.id.page_color_adjustment_color_mode_list_view);
        // The list may bind only the rows it shows, so it scrolls to the row first and waits for
        // its view holder.
        list.scrollToPosition(position);
        settle(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The mode item is taken before waiting, so the settle below compares the selected item by
        // identity.
        final Object item = modes.mPageColorAdjustmentPresenter.getPageColorModeItemList().get(position);
        // The mode is set before its picture is made; the loading dialog goes once the preview shows it.
        settle(() -> modes.mPageColorAdjustmentPresenter.getModeItemSelected() == item && !modes.isLoadingDialogVisible());
    }

    /** The middle of the red block, wherever the picture is shown at another size. */
    private static int redBlock(Bitmap picture) {
        // The point is taken as a fraction of the size, so it lands in the block for scaled
        // previews too: (300, 450) at 600x800 and (150, 225) at 300x400, both inside the block's
        // middle.
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() * 9 / 16);
    }

    private static Bitmap preview(SinglePageModeSelectorActivity modes) {
        return shownImage(modes.findViewById(R.id.page_color_adjustment_image_preview));
    }
}
