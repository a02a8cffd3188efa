/*
 * Tests open PdfPreviewActivity from the document view through openPreview. They check how the
 * preview lays out pages from the document's PDFSettings, and what the mark, share, password and
 * save buttons produce. Written PDFs are read back with PdfBox to count pages and page images,
 * compare the media box, and test whether a password is needed. save follows the viewing intent
 * the screen launches after saving, back to the written file. images counts a page's XObjects.
 */
package com.zalrorio.documentscanner.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.activities.document.PdfPreviewActivity;
import com.zalrorio.documentscanner.model.PDFSettings;
import com.zalrorio.documentscanner.model.core.Authentication;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.ui.common.PdfPreview;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The PDF preview opened from the document view. */
public class PdfPreviewTest extends AppTestCase {

    @Test
    public void previewShowsPagesWithTheDocumentsSettings() throws Exception {
        Document document = TestData.createDocument("Preview", DocumentViewTest.page("ONE"), DocumentViewTest.page("TWO"));
        PDFSettings settings = document.getPDFSettings();
        settings.setEnablePageMargin(true);
        settings.setPageOrientation(PDFSettings.PageOrientation.LANDSCAPE);
        // Changes on the entity are stored with updateDocument before the preview opens, so the
        // preview finds them.
        TestData.documentManager().updateDocument(document);

        PdfPreviewActivity preview = openPreview(document);
        RecyclerView list = preview.findViewById(R.id.pdf_preview_rv_list_page);
        // The wait lasts until the first row is laid out and its PdfPreview has its page image.
        waitFor(() -> list.getChildCount() > 0 && page(list, 0).mPdfImage != null);
        screenshot(preview, "pdf_preview.png");

        PdfPreview first = page(list, 0);
        // With LANDSCAPE and margins on, the drawn page is wider than tall and uses the default
        // margin.
        assertEquals(PdfPreview.Orientation.LANDSCAPE, first.mOrientation);
        assertEquals(PDFSettings.getDefaultMargin(preview), first.mMargin);
        assertTrue(first.mPdfRect.width() > first.mPdfRect.height());
    }

    @Test
    public void antiCounterfeitMarkGoesIntoTheSavedPdf() throws Exception {
        Document document = TestData.createDocument("Marked", DocumentViewTest.page("ONE"));
        document.getPDFSettings().setEnablePageMargin(true);
        TestData.documentManager().updateDocument(document);
        PdfPreviewActivity preview = openPreview(document);

        // The mark button opens a bottom sheet. Its anti-counterfeit option opens an edit dialog
        // whose text becomes preview.watermark.
        preview.findViewById(R.id.pdf_preview_button_mark).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.watermark_bottom_sheet_anti_counterfeit_option).performClick();
        View edit = dialog(preview, "EditAntiConterfeitDialog").getView();
        ((EditText) edit.findViewById(R.id.dialog_edit_watermark_edit_mark_text)).setText("COPY ONLY");
        edit.findViewById(R.id.dialog_edit_watermark_button_ok).performClick();
        idle();
        assertEquals("COPY ONLY", preview.watermark);
        RecyclerView list = preview.findViewById(R.id.pdf_preview_rv_list_page);
        // The mark bitmap may appear later than the dialog closes, so the first row is polled for
        // it.
        waitFor(() -> page(list, 0).watermarkBitmap != null);
        screenshot(preview, "pdf_preview_mark.png");

        File saved = save(preview);
        String markedBox;
        try (PDDocument pdf = PDDocument.load(saved)) {
            // the page, the author strip of the free version, and the mark
            assertEquals(3, images(pdf.getPage(0)));
            // The media box is kept as text so it can be compared after the mark is removed.
            markedBox = pdf.getPage(0).getMediaBox().toString();
        }

        // removing the mark: the saved PDF has the page and the author strip only
        preview.findViewById(R.id.pdf_preview_button_mark).performClick();
        // With a mark already set, the same option asks for removal in DeletePageSignedDialog
        // instead of editing.
        ShadowDialog.getLatestDialog().findViewById(R.id.watermark_bottom_sheet_anti_counterfeit_option).performClick();
        dialog(preview, "DeletePageSignedDialog").getView().findViewById(R.id.confirm_dialog_ok_btn).performClick();
        idle();
        assertNull(page(list, 0).watermarkBitmap);
        try (PDDocument pdf = PDDocument.load(save(preview))) {
            assertEquals(2, images(pdf.getPage(0)));
            // the mark leaves the page's size and margins as they were chosen
            assertEquals(pdf.getPage(0).getMediaBox().toString(), markedBox);
        }
    }

    @Test
    public void sharesTheWholeDocumentAsPdf() throws Exception {
        Document document = TestData.createDocument("Shared", DocumentViewTest.page("ONE"), DocumentViewTest.page("TWO"));
        PdfPreviewActivity preview = openPreview(document);

        preview.findViewById(R.id.pdf_preview_button_share).performClick();
        // Share launches a chooser wrapping an ACTION_SEND of application/pdf. Its EXTRA_STREAM
        // URI path is opened as a local file.
        Intent send = nextStarted(preview).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (PDDocument pdf = PDDocument.load(new File(stream.getPath()))) {
            assertEquals(2, pdf.getNumberOfPages());
        }
    }

    @Test
    public void pdfPasswordIsForVipAndLocksTheSavedPdf() throws Exception {
        Document document = TestData.createDocument("Secret", DocumentViewTest.page("ONE"));
        PdfPreviewActivity preview = openPreview(document);

        preview.findViewById(R.id.pdf_preview_pdf_password).performClick();
        idle();
        // With the default role, the password button shows RestrictedPermissionDialog, and no
        // create dialog is added.
        assertNotNull(preview.getSupportFragmentManager().findFragmentByTag("RestrictedPermissionDialog"));
        assertNull(preview.getSupportFragmentManager().findFragmentByTag("PdfPasswordCreateDialog"));
        dialog(preview, "RestrictedPermissionDialog").getView().findViewById(R.id.confirm_dialog_cancel_btn).performClick();
        idle();

        // the paid state, set here in the test only
        Authentication.getInstance().setRole(Authentication.Role.VIP);
        preview.findViewById(R.id.pdf_preview_pdf_password).performClick();
        DocumentViewTest.createPdfPassword(preview, "s3cret");
        // Once a password is set, the lock mark is visible and the password is stored in the
        // document's PDF settings.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.pdf_preview_iv_lock_mark).getVisibility());
        assertEquals("s3cret", TestData.documentManager().findDocument(document.getId()).getPDFSettings().getPassword());

        File saved = save(preview);
        try (PDDocument pdf = PDDocument.load(saved)) {
            // Loading without the password must throw InvalidPasswordException; this line runs
            // only if it opens.
            fail("opened without the password");
        } catch (InvalidPasswordException expected) {
        }
        try (PDDocument pdf = PDDocument.load(saved, "s3cret")) {
            assertEquals(1, pdf.getNumberOfPages());
        }
    }

    static PdfPreviewActivity openPreview(Document document) throws Exception {
        DocumentViewActivity view = openDocumentView(document);
        view.findViewById(R.id.doc_view_pdf_preview).performClick();
        PdfPreviewActivity preview = start(PdfPreviewActivity.class, shadowOf(view).getNextStartedActivity());
        idle();
        return preview;
    }

    /** Taps save and returns the PDF the screen then offers to open, which is in the export folder. */
    static File save(PdfPreviewActivity preview) throws Exception {
        preview.findViewById(R.id.pdf_preview_save_btn).performClick();
        // After saving, the screen launches an intent whose EXTRA_INTENT is an ACTION_VIEW of the
        // written file.
        Intent view = nextStarted(preview).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File file = new File(view.getData().getPath());
        // The file must sit directly in the export folder; File equality compares paths, so both
        // must be spelled the same way.
        assertEquals(new File(LocalStorageManager.get().getFolderPath(LocalStorageManager.Folder.EXPORT)), file.getParentFile());
        assertTrue(file.length() > 0);
        return file;
    }

    static PdfPreview page(RecyclerView list, int index) {
        // The index is of a laid-out child of the list, not an adapter position.
        return list.getChildAt(index).findViewById(R.id.item_pdf_preview_image);
    }

    static int images(PDPage page) {
        int count = 0;
        // Each XObject name in the page resources adds one, so the loop variable itself is not
        // read.
        for (COSName name : page.getResources().getXObjectNames()) {
            count++;
        }
        return count;
    }
}
