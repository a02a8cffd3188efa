/*
 * Covers the OCR tab from a camera shot or a gallery import to the batch preview screen, then
 * recognition chosen on a bottom sheet (on the device or in the cloud), the result screen, and
 * saving. Results go back to the batch screen by hand with receiveResult between a pause and a
 * resume. The cloud quota is seeded through PreferencesHelper under KEY_TIME_USING_OCR and read
 * back through Authentication. The last test builds the result screen from a hand-made intent and
 * checks that edits survive paging.
 */
package com.zalrorio.documentscanner.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.TopGrossingPaymentActivity;
import com.zalrorio.documentscanner.activities.document.ImageChooserActivity;
import com.zalrorio.documentscanner.activities.document.DocCreatorActivity;
import com.zalrorio.documentscanner.activities.pageeditor.BatchOCRListPreviewActivity;
import com.zalrorio.documentscanner.activities.pageeditor.OCRRecognitionResultActivity;
import com.zalrorio.documentscanner.model.core.Authentication;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.OCRRecognitionResultCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Pages shot on the OCR tab, recognised, their text viewed and edited, and saved with the document. */
public class OcrTest extends CreatorTestCase {

    @Test
    public void pageRecognisedEditedAndSavedWithItsText() throws Exception {
        // The photo carries two lines of text that recognition must find.
        TestData.useCameraImage(TestData.pagePhoto(900, 700, "INVOICE 2024", "TOTAL 315 EURO"));
        DocCreatorActivity creator = openCreator().get();
        selectTab(creator, DocCreatorActivity.TabIndex.OCR);
        creator.findViewById(R.id.document_creator_iv_take_picture_view).performClick();
        // Once the shot is taken the pager locks; tapping the preview then opens the batch screen
        // with the page.
        settle(() -> creator.mLockableViewPager.isSwipeLocked());
        creator.findViewById(R.id.document_creator_doc_preview).performClick();
        Intent batchIntent = nextStarted(creator, BatchOCRListPreviewActivity.class);

        ActivityController<BatchOCRListPreviewActivity> batchController = Robolectric.buildActivity(BatchOCRListPreviewActivity.class, batchIntent);
        BatchOCRListPreviewActivity batch = batchController.setup().visible().get();
        idle();
        // The OCR view opens the recognize sheet, and the local option starts the result screen
        // without using cloud quota.
        batch.findViewById(R.id.doc_candidate_page_list_viewer_ocr_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recognize_bottom_sheet_option_local).performClick();
        Intent resultIntent = nextStarted(batch);
        OCRRecognitionResultActivity result = start(OCRRecognitionResultActivity.class, resultIntent);
        idle();
        EditText text = result.findViewById(R.id.dialog_batch_orc_page_orc_result_view);
        // Recognition runs asynchronously, so the test waits until the text field is filled.
        waitFor(() -> text.getText().length() > 0);
        String recognised = text.getText().toString();
        // The check uses contains, so extra text or line breaks around the two lines do not fail
        // it.
        assertTrue(recognised, recognised.contains("INVOICE 2024"));
        assertTrue(recognised, recognised.contains("TOTAL 315 EURO"));
        screenshot(result, "ocr-result.png");

        // The total is changed from 315 to 351, so the final check proves that the edited text was
        // saved, not the recognised text.
        text.setText("INVOICE 2024\nTOTAL 351 EURO");
        result.findViewById(R.id.orc_recognition_result_save_view).performClick();
        assertTrue(result.isFinishing());
        batchController.pause();
        shadowOf(batch).receiveResult(resultIntent, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        batchController.resume();

        batch.findViewById(R.id.abs_batch_pages_save_all_view).performClick();
        nextStarted(batch, MainActivity.class);
        List<Document> documents = TestData.rootDocuments();
        assertEquals(1, documents.size());
        List<Page> pages = TestData.documentManager().findAndSortPagesByPosition(documents.get(0).getId());
        assertEquals(1, pages.size());
        // The saved text keeps one entry per line, so two edited lines give two entries.
        assertEquals(List.of("INVOICE 2024", "TOTAL 351 EURO"), pages.get(0).getOrcTextList());
    }
    @Test
    public void cloudRecognitionKeepsToTheFreeQuota() throws Exception {
        // A normal user who has used three of the four free cloud recognitions.
        PreferencesHelper.get().putInt("KEY_TIME_USING_OCR", 3);
        // One image with a single line of text, written to a temporary file for the chooser's
        // answer.
        File picture = TestData.writeJpeg(textImage(700, 300, "RECEIPT 77"), mFolder.newFile("receipt.jpg"));
        ActivityController<DocCreatorActivity> creatorController = openCreator();
        DocCreatorActivity creator = creatorController.get();
        selectTab(creator, DocCreatorActivity.TabIndex.OCR);

        // The page comes from the gallery.
        creator.findViewById(R.id.document_creator_iv_import_gallery_view).performClick();
        Intent chooser = shadowOf(creator).getNextStartedActivity();
        assertEquals(ImageChooserActivity.class.getName(), chooser.getComponent().getClassName());
        creatorController.pause();
        shadowOf(creator).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(ImageChooserActivity.KEY_IMAGE_PATH_LIST, new ArrayList<>(List.of(picture.getPath()))));
        creatorController.resume();
        // After a gallery import the batch screen starts directly, with no shot and no preview
        // tap.
        Intent batchIntent = nextStarted(creator);
        ActivityController<BatchOCRListPreviewActivity> batchController = Robolectric.buildActivity(BatchOCRListPreviewActivity.class, batchIntent);
        BatchOCRListPreviewActivity batch = batchController.setup().visible().get();
        idle();

        // On the device: no quota used.
        TextView credits = recognizeSheet(batch).findViewById(R.id.recognize_bottom_sheet_tv_remaining_using_ocr_time);
        // With three of four uses spent, the sheet shows one free credit left.
        assertEquals(batch.getString(R.string.recognize_bottom_sheet_1_free_credits, 1), credits.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.recognize_bottom_sheet_option_local).performClick();
        nextStarted(batch, OCRRecognitionResultActivity.class);
        // A local run leaves the remaining count at 1.
        assertEquals(1, Authentication.getInstance().getRemainingOCRUsingTime());
        // Pausing and resuming brings the batch screen back to the foreground, as after returning
        // from the result screen, before the sheet is opened again.
        batchController.pause().resume();

        // In the cloud: the last free one is used.
        recognizeSheet(batch).findViewById(R.id.recognize_bottom_sheet_option_cloud).performClick();
        nextStarted(batch, OCRRecognitionResultActivity.class);
        // The cloud run spends the last credit, and its text is kept on the batch screen's page
        // list.
        assertEquals(0, Authentication.getInstance().getRemainingOCRUsingTime());
        assertTrue(batch.mBatchOCRPreviewerPresenter.getOcrPageList().get(0).contains("RECEIPT 77"));
        batchController.pause().resume();

        // None left: the cloud option leads to the upgrade offer, not to recognition.
        Dialog sheet = recognizeSheet(batch);
        // With nothing left, the sheet marks the cloud option with the VIP badge.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.recognize_bottom_sheet_iv_vip_mark).getVisibility());
        sheet.findViewById(R.id.recognize_bottom_sheet_option_cloud).performClick();
        // No idle() from here on: the offer's arrow animates without end, so the looper never runs dry.
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        upgrade.findViewById(R.id.ll_continue).performClick();
        // Exactly one screen is started, the payment screen; the second read being null shows that
        // no result screen followed.
        assertEquals(TopGrossingPaymentActivity.class.getName(), shadowOf(batch).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(batch).getNextStartedActivity());
        // The counter is 4: the seeded 3 plus the one cloud run, while neither the local run nor
        // the refused attempt counted.
        assertEquals(4, PreferencesHelper.get().getInt("KEY_TIME_USING_OCR", 0));
    }

    @Test
    public void resultPagesKeepTheirEditsWhenPagedWithTheArrows() throws Exception {
        // Two recognised pages, as the OCR batch screen hands them to the result screen.
        ArrayList<OCRRecognitionResultCallback.OCRResult> pages = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            OCRRecognitionResultCallback.OCRResult page = new OCRRecognitionResultCallback.OCRResult();
            // Each page gets an id, a preview image and one text block, which is the shape the
            // batch screen passes on.
            page.setId(i);
            page.setImagePreviewPath(TestData.writeJpeg(textImage(400, 200, "PAGE " + i), mFolder.newFile("page" + i + ".jpg")).getPath());
            page.setTextBlocks(new ArrayList<>(List.of("PAGE " + i)));
            pages.add(page);
        }
        // The intent is built directly, so this test does not depend on the batch screen or on
        // recognition.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), OCRRecognitionResultActivity.class)
                .putParcelableArrayListExtra(OCRRecognitionResultActivity.ORC_RESULT_KEY, pages);
        OCRRecognitionResultActivity result = start(OCRRecognitionResultActivity.class, intent);
        idle();

        pageText(result, 0).setText("PAGE ZERO");
        result.findViewById(R.id.abs_batch_pages_next_page_view).performClick();
        idle();
        // The index reads "2/2" after next, and back to "1/2" after previous.
        assertEquals("2/2", ((TextView) result.findViewById(R.id.abs_batch_pages_page_index_view)).getText().toString());
        pageText(result, 1).setText("PAGE ONE");
        result.findViewById(R.id.abs_batch_pages_prev_page_view).performClick();
        idle();
        assertEquals("1/2", ((TextView) result.findViewById(R.id.abs_batch_pages_page_index_view)).getText().toString());
        // Saving returns every page, including the one not on screen, each with the text typed
        // into it.
        result.findViewById(R.id.orc_recognition_result_save_view).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        ArrayList<OCRRecognitionResultCallback.OCRResult> saved =
                shadowOf(result).getResultIntent().getParcelableArrayListExtra(OCRRecognitionResultActivity.ORC_RESULT_KEY);
        assertEquals(List.of("PAGE ZERO"), saved.get(0).getTextBlocks());
        assertEquals(List.of("PAGE ONE"), saved.get(1).getTextBlocks());
    }

    /**
     * Reads the text field from the view of the pager fragment the adapter holds for that page.
     */
    private static EditText pageText(OCRRecognitionResultActivity result, int page) {
        return result.mDocFragmentPagerAdapter.findItem(page).getView().findViewById(R.id.dialog_batch_orc_page_orc_result_view);
    }

    /**
     * Clicks the batch screen's OCR view and idles so the bottom sheet is shown before it is
     * returned as the latest dialog.
     */
    private static Dialog recognizeSheet(BatchOCRListPreviewActivity batch) {
        batch.findViewById(R.id.doc_candidate_page_list_viewer_ocr_view).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }
}
