/*
 * Tests the camera screen opened by openCamera. A single shot is taken through region adjustment
 * and the mode selector to a new saved document. Batch shots are added to a document opened from
 * the document view. The flash toggle and a tap to focus must reach the camera's parameters. A
 * shot whose preview cannot be stored must end in a failure toast and no new screen. Results are
 * read from the stored pages, the started intents, the Camera object fetched by reflection and the
 * latest toast.
 */
package com.zalrorio.documentscanner.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;


import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocCreatorActivity;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.activities.pageeditor.SinglePageModeSelectorActivity;
import com.zalrorio.documentscanner.activities.pageeditor.SinglePageRegionAdjustmentActivity;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.ui.common.AnimationTextView;
import com.zalrorio.documentscanner.utils.FileAndroidUtils;
import com.zalrorio.documentscanner.model.entities.Page;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

public class CameraScanTest extends CaptureTestCase {

    @Test
    public void singleShotIsAdjustedAndSavedAsNewDocument() throws Exception {
        DocCreatorActivity creator = openCamera();
        screenshot(creator, "camera.png");

        // Outside batch mode a shot leads straight to region adjustment.
        creator.findViewById(R.id.document_creator_iv_take_picture_view).performClick();
        final SinglePageRegionAdjustmentActivity adjust = start(SinglePageRegionAdjustmentActivity.class,
                nextStarted(creator));
        // Next is only tapped once the presenter exists and loading has finished.
        settle(() -> adjust.mDocSingleRegionAdjustmentPresenter != null && !adjust.isLoadingDialogVisible());
        adjust.findViewById(R.id.doc_region_adjustment_next_view).performClick();

        final SinglePageModeSelectorActivity selector = start(SinglePageModeSelectorActivity.class,
                nextStarted(adjust));
        settle(() -> !selector.isLoadingDialogVisible());
        selector.findViewById(R.id.abs_batch_pages_save_all_view).performClick();
        nextStarted(selector, MainActivity.class);

        List<Document> documents = TestData.rootDocuments();
        assertEquals(1, documents.size());
        List<Page> pages = TestData.documentManager().findAllPages(documents.get(0).getId());
        assertEquals(1, pages.size());
        // The camera's whole photo is kept; the page shown is the detected page cut out of it.
        Bitmap original = BitmapFactory.decodeFile(pages.get(0).getOriginalImagePath());
        // The kept original has the 800 px width of the photo set up by CaptureTestCase.
        assertEquals(800, original.getWidth());
        Bitmap page = BitmapFactory.decodeFile(pages.get(0).getMixedImagePath());
        // The page image comes out about 690x860 within 15 px, smaller than the 800x1000 photo it
        // is cut from.
        assertEquals(690, page.getWidth(), 15);
        assertEquals(860, page.getHeight(), 15);
    }

    @Test
    public void batchShotsAreAddedToTheOpenDocument() throws Exception {
        // The document starts with one page. After two batch shots the page count of three and the
        // single root document show that the shots joined it rather than starting a new one.
        Document document = TestData.createDocument("Letters", TestData.pagePhoto(600, 800, "First"));
        final DocumentViewActivity view = start(DocumentViewActivity.class,
                DocumentViewActivity.buildIntentToStartActivity(Robolectric.buildActivity(MainActivity.class).get(), document.getId()));
        view.findViewById(R.id.doc_view_fab_take_picture).performClick();
        final DocCreatorActivity creator = start(DocCreatorActivity.class, nextStarted(view));
        settle(() -> creator.mSetupDone && creator.getCameraSource().isOpened());

        takeBatchShots(creator, 2);
        screenshot(creator, "camera-batch.png");
        assertEquals(View.VISIBLE, creator.findViewById(R.id.document_creator_iv_page_preview).getVisibility());
        creator.findViewById(R.id.document_creator_iv_save_view).performClick();
        Intent back = nextStarted(creator, DocumentViewActivity.class);
        // A default of -1 makes a missing document id fail the check.
        assertEquals(document.getId(), back.getLongExtra(DocumentViewActivity.EXTRA_DOCUMENT_ID, -1));
        assertEquals(3, TestData.documentManager().findAllPages(document.getId()).size());
        assertEquals(1, TestData.rootDocuments().size());
    }

    @Test
    public void flashToggleReachesTheCameraAndTapFocusesThere() throws Exception {
        final DocCreatorActivity creator = openCamera();
        // The camera is read by reflection so its flash mode and focus areas can be checked after
        // each action.
        Camera camera = ReflectionHelpers.getField(creator.getCameraSource(), "mCamera");
        creator.findViewById(R.id.document_creator_batch_mode_view).performClick();
        final AnimationTextView count = creator.findViewById(R.id.document_creator_iv_page_count_view);

        // Flash is toggled on before the first shot and off again before the second, and the mode
        // is checked after each shot.
        creator.findViewById(R.id.document_creator_iv_flash_view).performClick();
        creator.findViewById(R.id.document_creator_iv_take_picture_view).performClick();
        settle(() -> "1".contentEquals(count.mTextView.getText()) && !creator.isLoadingDialogVisible());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        creator.findViewById(R.id.document_creator_iv_flash_view).performClick();
        creator.findViewById(R.id.document_creator_iv_take_picture_view).performClick();
        settle(() -> "2".contentEquals(count.mTextView.getText()) && !creator.isLoadingDialogVisible());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        View tab = creator.getTab(DocCreatorActivity.TabIndex.DOCS).getView();
        View focus = tab.findViewById(R.id.scanner_camera_focus_view);
        // A tap at (240, 120) in the tab's own coordinates.
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 120, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 120, 0));
        assertEquals(View.VISIBLE, focus.getVisibility());
        // The focus mark is centred on the tap, and the camera focuses on the same spot of its picture.
        assertEquals(240 - focus.getWidth() / 2f, focus.getX(), 0.5f);
        assertEquals(120 - focus.getHeight() / 2f, focus.getY(), 0.5f);
        Rect area = camera.getParameters().getFocusAreas().get(0).rect;
        // Focus areas use a -1000 to 1000 range on each axis, so x maps to x * 2000 / width -
        // 1000. On a 480 px wide tab, 240 maps to 0. The y check allows 1 for rounding.
        assertEquals(240 * 2000 / tab.getWidth() - 1000, area.centerX());
        assertEquals(120 * 2000 / tab.getHeight() - 1000, area.centerY(), 1);
        // The focus mark hides again on its own after the tap.
        settle(() -> focus.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void shotWhosePreviewCannotBeSavedOnlyFails() throws Exception {
        final DocCreatorActivity creator = openCamera();
        // No room left in the memory cache, and the temporary folder can't take files.
        LruCache<?, ?> cache = ReflectionHelpers.getField(LocalStorageManager.get(), "mBitmapCache");
        cache.resize(1);
        File tmp = new File(LocalStorageManager.get().getTempFolder());
        FileAndroidUtils.delete(tmp.getAbsolutePath());
        // The assertion makes sure the plain file took the folder's place, so the test cannot pass
        // without the failing storage in place.
        assertTrue(tmp.createNewFile());

        creator.findViewById(R.id.document_creator_iv_take_picture_view).performClick();
        // Waits until the latest toast text is "onPictureTakenFailed".
        settle(() -> "onPictureTakenFailed".equals(ShadowToast.getTextOfLatestToast()));
        // The main looper is run on for another second, so any start posted with a delay would
        // already be recorded before the check that none happened.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(shadowOf(creator).getNextStartedActivity());
    }
}
