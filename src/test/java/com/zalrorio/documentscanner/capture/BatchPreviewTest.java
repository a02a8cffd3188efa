/*
 * Drives one batch scan from start to finish. Three shots are taken in batch mode, and the preview
 * activity is started from the intent the creator fires. The document is then renamed, its first
 * page deleted and the next page's region dragged by hand, and everything is saved. Each step is
 * checked through views, dialogs found by fragment tag or the preview's presenter, and the stored
 * result is read back through TestData. The order matters: the deletion makes the second shot
 * current, so that is the page the crop below is applied to.
 */
package com.zalrorio.documentscanner.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garterix.lib.page.detection.PagePoint;
import com.garterix.lib.page.detection.PageRegion;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocCreatorActivity;
import com.zalrorio.documentscanner.activities.pageeditor.BatchDocsPreviewActivity;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.ui.common.cropview.CropView;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.views.pageeditor.fragments.BatchPageFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class BatchPreviewTest extends CaptureTestCase {

    @Test
    public void previewPagesRenameDeleteCropAndSaveAll() throws Exception {
        final DocCreatorActivity creator = openCamera();
        // Three shots, so the preview opens with three pages and starts on the last one, which is
        // why the first check expects "3/3".
        takeBatchShots(creator, 3);
        creator.findViewById(R.id.document_creator_doc_preview).performClick();
        // The preview is built from the very intent the creator fired, so it receives the same
        // picture list extra that is copied below.
        Intent intent = nextStarted(creator, BatchDocsPreviewActivity.class);
        // A copy: under Robolectric the extra is the creator's own list, which the preview edits.
        List<PictureTaken> shots = new ArrayList<>(intent.<PictureTaken>getParcelableArrayListExtra("DOC_PICTURE_LIST_KEY"));
        final BatchDocsPreviewActivity preview = start(BatchDocsPreviewActivity.class, intent);
        final TextView pageIndex = preview.findViewById(R.id.abs_batch_pages_page_index_view);
        settle(() -> "3/3".contentEquals(pageIndex.getText()));

        // The index reads "current/total", so two taps of the previous-page button move it from
        // 3/3 to 1/3.
        preview.findViewById(R.id.abs_batch_pages_prev_page_view).performClick();
        preview.findViewById(R.id.abs_batch_pages_prev_page_view).performClick();
        settle(() -> "1/3".contentEquals(pageIndex.getText()));

        preview.findViewById(R.id.abs_batch_pages_doc_name_view).performClick();
        idle();
        DialogFragment rename = (DialogFragment) preview.getSupportFragmentManager().findFragmentByTag("EnterNameDialog");
        ((EditText) rename.getDialog().findViewById(R.id.dialog_rename_edit_text)).setText("Receipts");
        rename.getDialog().findViewById(R.id.dialog_rename_button_ok).performClick();
        idle();
        assertEquals("Receipts", ((TextView) preview.findViewById(R.id.abs_batch_pages_document_name)).getText().toString());

        // Deleting page 1 of 3 leaves two pages, and the index reads 1/2 because the shot that was
        // second is now first.
        preview.findViewById(R.id.batch_docs_preview_delete_view).performClick();
        idle();
        DialogFragment delete = (DialogFragment) preview.getSupportFragmentManager().findFragmentByTag("DeletePageConfirmDialog");
        delete.getDialog().findViewById(R.id.confirm_dialog_ok_btn).performClick();
        settle(() -> "1/2".contentEquals(pageIndex.getText()));
        List<PictureTaken> left = preview.mPresenter.getDocPictures();
        // The presenter's list and current index confirm which shot is shown, not just the index
        // text.
        assertEquals(shots.get(1).getOriginalImagePath(), left.get(preview.mPresenter.getCurrentPageIndex()).getOriginalImagePath());

        // Crop the current page: whole page, then its top-left corner dragged inwards.
        final BatchPageFragment page = currentPage(preview);
        // The crop is only attempted once the page's presenter holds its preview image.
        settle(() -> page.mBatchPageRegionAdjustmentPresenter.mPreviewImage != null);
        idle();
        screenshot(preview, "batch-preview.png");
        preview.findViewById(R.id.abs_batch_pages_bottom_control_pannel_2_crop_view).performClick();
        idle();
        preview.findViewById(R.id.doc_page_batch_region_adjustment_all_view).performClick();
        idle();
        CropView cropView = page.mPageView;
        // imageRect is read by reflection to get the image's bounds inside the crop view, so the
        // touches land on the image's corner. If it were (0, 0, 400, 500), the drag would run from
        // (0, 0) to (100, 125), a quarter of each side.
        Rect image = ReflectionHelpers.getField(cropView, "imageRect");
        cropView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, image.left, image.top, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, image.left + image.width() / 4, image.top + image.height() / 4, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, image.left + image.width() / 4, image.top + image.height() / 4, 0));
        // The bottom panel's save keeps this page's crop before save-all writes the document.
        preview.findViewById(R.id.abs_batch_pages_bottom_control_pannel_1_save_view).performClick();

        preview.findViewById(R.id.abs_batch_pages_save_all_view).performClick();
        nextStarted(preview, MainActivity.class);
        List<Document> documents = TestData.rootDocuments();
        assertEquals(1, documents.size());
        assertEquals("Receipts", documents.get(0).getName());
        List<Page> pages = TestData.documentManager().findAndSortPagesByPosition(documents.get(0).getId());
        assertEquals(2, pages.size());
        // The first shot is gone; the next one was cropped by hand, the last one keeps its detected page.
        assertEquals(shots.get(1).getOriginalImagePath(), pages.get(0).getOriginalImagePath());
        PageRegion edited = pages.get(0).getDetectedRegion();
        // With the 800x1000 photo set up by CaptureTestCase, a quarter drag puts the top-left near
        // (200, 250). The looser bounds of 150 and 200 leave room for rounding, while the
        // untouched top-right stays at the photo's corner.
        assertEquals("(800, 0)", edited.getTopRight().toString());
        assertTrue(edited.getTopLeft().getX() > 150 && edited.getTopLeft().getY() > 200);
        assertEquals(shots.get(2).getOriginalImagePath(), pages.get(1).getOriginalImagePath());
        PagePoint detected = pages.get(1).getDetectedRegion().getTopLeft();
        // The third shot was never edited, so its top-left must lie within 6 px each way of (60,
        // 80), where detection put it.
        assertTrue(Math.abs(detected.getX() - 60) < 6 && Math.abs(detected.getY() - 80) < 6);
    }

    /**
     * Returns the first BatchPageFragment among the activity's fragments that is resumed. If there
     * is none it throws an AssertionError, so the test fails with a message instead of a null
     * pointer.
     */
    private static BatchPageFragment currentPage(BatchDocsPreviewActivity preview) {
        for (androidx.fragment.app.Fragment fragment : preview.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BatchPageFragment && fragment.isResumed()) {
                return (BatchPageFragment) fragment;
            }
        }
        throw new AssertionError("no page shown");
    }
}
