/*
 * Drives the document view's share flow end to end. Each test opens a three-page document,
 * optionally selects a page, presses share from the toolbar button or the overflow menu, and picks
 * PDF or JPG in the ShareDocumentDialog. sharedStreams then takes the chooser intent the activity
 * started and collects its stream URIs, so the test can open the shared content through the
 * content resolver and count PDF pages or zip entries.
 */
package com.zalrorio.documentscanner.document;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.model.entities.Document;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

/** Sharing the document or its selected pages, as PDF or as JPGs, from the document view. */
public class ShareTest extends AppTestCase {

    @Test
    public void sharesOnlySelectedPagesAsPdf() throws Exception {
        Document document = TestData.createDocument("Share", DocumentViewTest.page("ONE"),
                DocumentViewTest.page("TWO"), DocumentViewTest.page("THREE"));
        DocumentViewActivity activity = openDocumentView(document);
        // Index 1 selects the second of the three pages; with a selection only that page is
        // shared, so the PDF checked below has 1 page, not 3.
        DocumentViewTest.selectPage(activity, 1);

        activity.findViewById(R.id.doc_view_button_share).performClick();
        dialog(activity, "ShareDocumentDialog").getView().findViewById(R.id.share_dialog_btn_pdf).performClick();

        List<Uri> shared = sharedStreams(activity);
        assertEquals(1, shared.size());
        try (InputStream in = activity.getContentResolver().openInputStream(shared.get(0));
             PDDocument pdf = PDDocument.load(in)) {
            assertEquals(1, pdf.getNumberOfPages());
        }
    }

    @Test
    public void sharesWholeDocumentAsJpgs() throws Exception {
        Document document = TestData.createDocument("Photos", DocumentViewTest.page("ONE"),
                DocumentViewTest.page("TWO"), DocumentViewTest.page("THREE"));
        DocumentViewActivity activity = openDocumentView(document);

        activity.findViewById(R.id.doc_view_top_right_more).performClick();
        // With no page selected, sharing from the overflow popup covers the whole document, all
        // three pages.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.doc_view_right_more_share, 0);
        dialog(activity, "ShareDocumentDialog").getView().findViewById(R.id.share_dialog_btn_jpg).performClick();

        List<Uri> shared = sharedStreams(activity);
        assertEquals(1, shared.size());
        int entries = 0;
        // The JPG share arrives as a single stream that is a zip archive; counting its entries
        // gives one per page, so three.
        try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(shared.get(0)))) {
            while (zip.getNextEntry() != null) {
                entries++;
            }
        }
        assertEquals(3, entries);
    }

    /** Waits for the share chooser and returns the streams of the intent it offers. */
    static List<Uri> sharedStreams(DocumentViewActivity activity) throws Exception {
        // The send intent is wrapped in a chooser, so the started intent is ACTION_CHOOSER and the
        // real send intent travels in EXTRA_INTENT.
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> uris = new ArrayList<>();
        // ACTION_SEND carries one URI in EXTRA_STREAM; any other action is read as a URI list, as
        // ACTION_SEND_MULTIPLE uses, so callers always get a list.
        if (Intent.ACTION_SEND.equals(send.getAction())) {
            uris.add(send.getParcelableExtra(Intent.EXTRA_STREAM));
        } else {
            uris.addAll(send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        }
        return uris;
    }
}
