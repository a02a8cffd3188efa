/*
 * The first two tests drive PDFSettingActivity, opened from the document view's top-right menu,
 * and PDFSizeActivity, opened from it. They change orientation, margin, page size, custom sizes
 * and password, then check labels, toasts and stored settings. The remaining tests skip the
 * screens: they set the entity's PDFSettings, store them with updateDocument, and write a PDF with
 * PdfExporter through export. PdfBox then reads back page boxes, in points, and page pictures.
 * export collects the exporter's success list and requires exactly one written file.
 */
package com.zalrorio.documentscanner.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.activities.document.PDFSettingActivity;
import com.zalrorio.documentscanner.activities.document.PDFSizeActivity;
import com.zalrorio.documentscanner.model.PDFSettings;
import com.zalrorio.documentscanner.model.core.PdfExporter;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The PDF settings and page sizes of a document, and what they make of the written PDF. */
public class PdfSettingTest extends AppTestCase {

    @Test
    public void settingsChangeOrientationMarginSizeAndPassword() throws Exception {
        Document document = TestData.createDocument("Settings", DocumentViewTest.page("ONE"));
        ActivityController<PDFSettingActivity> controller = openSettings(document);
        PDFSettingActivity settings = controller.get();
        TextView sizeLabel = settings.findViewById(R.id.pdf_setting_tv_page_size_selected);
        // A4 is the selected size at first, labelled in centimetres to two decimals.
        assertEquals("A4 21.00cm x 29.70cm", sizeLabel.getText().toString());
        screenshot(settings, "pdf_setting.png");

        settings.findViewById(R.id.pdf_setting_btn_pdf_page_orientation).performClick();
        dialog(settings, "PDFPageOrientationDialog").getView()
                .findViewById(R.id.pdf_page_orientation_dialog_option_landscape_group_view).performClick();
        idle();
        assertEquals(settings.getString(R.string.pdf_setting_page_orientation_landscape),
                ((TextView) settings.findViewById(R.id.pdf_setting_pdf_txt_page_orientation_selected)).getText().toString());

        settings.findViewById(R.id.pdf_setting_btn_pdf_page_margin).performClick();
        // After the margin row is tapped, its switch must be checked.
        assertTrue(((SwitchCompat) settings.findViewById(R.id.pdf_setting_pdf_margin_page_switch_view)).isChecked());

        settings.findViewById(R.id.pdf_setting_btn_pdf_page_size).performClick();
        Intent sizeIntent = shadowOf(settings).getNextStartedActivity();
        // The settings controller is paused and stopped while the size screen is in front, then
        // restarted and resumed after the result is handed over, which mirrors moving between the
        // two screens.
        controller.pause().stop();
        PDFSizeActivity sizes = start(PDFSizeActivity.class, sizeIntent);
        idle();
        row(sizes, "A5").performClick();
        // Back finishes the size screen, and its result code and intent are passed to the settings
        // screen with receiveResult.
        sizes.onBackPressed();
        shadowOf(settings).receiveResult(sizeIntent, shadowOf(sizes).getResultCode(), shadowOf(sizes).getResultIntent());
        controller.restart().resume();
        assertEquals("A5 14.80cm x 21.00cm", sizeLabel.getText().toString());

        // the settings screen sets a PDF password without the preview's VIP check, as its code does
        settings.findViewById(R.id.pdf_setting_btn_pdf_password).performClick();
        DocumentViewTest.createPdfPassword(settings, "pw");
        assertEquals(settings.getString(R.string.pdf_setting_clear_pdf_password),
                ((TextView) settings.findViewById(R.id.pdf_setting_pdf_password_title)).getText().toString());

        // The document is read again from storage, so the password and A5 size set on the screens
        // are written.
        File pdf = export(TestData.documentManager().findDocument(document.getId()));
        try (PDDocument opened = PDDocument.load(pdf)) {
            fail("opened without the password");
        } catch (InvalidPasswordException expected) {
        }
        try (PDDocument opened = PDDocument.load(pdf, "pw")) {
            PDRectangle box = opened.getPage(0).getMediaBox();
            int margin = PDFSettings.getDefaultMargin(settings);
            // Landscape swaps the A5 sides, and a margin is added on each side. The PdfBox A5 is
            // about 419.5 x 595.3 points, so width ≈ 595.3 + 2·margin and height ≈ 419.5 +
            // 2·margin.
            assertEquals(PDRectangle.A5.getHeight() + 2 * margin, box.getWidth(), 0.5);
            assertEquals(PDRectangle.A5.getWidth() + 2 * margin, box.getHeight(), 0.5);
        }
    }

    @Test
    public void addsAndDeletesCustomPageSizes() throws Exception {
        Document document = TestData.createDocument("Sizes", DocumentViewTest.page("ONE"));
        PDFSettingActivity settings = openSettings(document).get();
        settings.findViewById(R.id.pdf_setting_btn_pdf_page_size).performClick();
        PDFSizeActivity sizes = start(PDFSizeActivity.class, shadowOf(settings).getNextStartedActivity());
        idle();

        // The three sizes use the three units: Card in millimetres, Half in inches (5.5 x 8.5 in x
        // 72 = 396 x 612 points) and Tall in points.
        addSize(sizes, "Card", R.id.dialog_add_pdf_page_size_rb_mm_option, "85.6", "54");
        addSize(sizes, "Half", R.id.dialog_add_pdf_page_size_rb_inch_option, "5.5", "8.5");
        addSize(sizes, "Tall", R.id.dialog_add_pdf_page_size_rb_points_option, "200", "2000");
        // out of range and a name already taken are refused
        addSize(sizes, "Huge", R.id.dialog_add_pdf_page_size_rb_points_option, "3000", "200");
        // A 3000-point width is refused with the invalid-size toast. addSize then cancels the
        // dialog that stayed open.
        assertEquals(settings.getString(R.string.dialog_add_new_pdf_page_size_invalid_height_or_width), ShadowToast.getTextOfLatestToast());
        addSize(sizes, "Card", R.id.dialog_add_pdf_page_size_rb_points_option, "100", "100");
        assertEquals(settings.getString(R.string.activity_pdf_size_item_name_existed), ShadowToast.getTextOfLatestToast());
        screenshot(sizes, "pdf_size.png");

        List<PDFSettings.PageSize> stored = TestData.documentManager().findDocument(document.getId()).getPDFSettings().getPageSizeList();
        // Only the three accepted sizes are stored, so 12 - 3 = 9 sizes were already in the list;
        // deleting Card leaves 11.
        assertEquals(12, stored.size());
        assertEquals(Utils.mmToPoints(85.6f), size(stored, "Card").getWidth(), 0.01);
        // Millimetres become points at 72 / 25.4, so 54 mm ≈ 153.07 points.
        assertEquals(54 * 72 / 25.4f, size(stored, "Card").getHeight(), 0.01);
        assertEquals(396, size(stored, "Half").getWidth(), 0.01);
        assertEquals(612, size(stored, "Half").getHeight(), 0.01);
        assertEquals(2000, size(stored, "Tall").getHeight(), 0.01);
        // The row label shows centimetres to two decimals, so 85.6 mm x 54 mm reads 8.56cm x
        // 5.40cm.
        assertEquals("8.56cm x 5.40cm", ((TextView) row(sizes, "Card").findViewById(R.id.pdf_size_tv_size)).getText().toString());

        // A long click on a size row asks for deletion in DeletePageSizeDialog.
        row(sizes, "Card").performLongClick();
        dialog(sizes, "DeletePageSizeDialog").getView().findViewById(R.id.confirm_dialog_ok_btn).performClick();
        idle();
        stored = TestData.documentManager().findDocument(document.getId()).getPDFSettings().getPageSizeList();
        assertEquals(11, stored.size());
        assertNull(size(stored, "Card"));
    }

    @Test
    public void writtenPdfTakesChosenPageSizeAndOrientation() throws Exception {
        Document document = TestData.createDocument("Letter", DocumentViewTest.page("ONE"),
                TestData.pagePhoto(800, 600, "WIDE"));
        select(document, "Letter");
        document.getPDFSettings().setPageOrientation(PDFSettings.PageOrientation.PORTRAIT);
        // Letter is 8.5 x 11 in, or 612 x 792 points. No margin is enabled here, so with PORTRAIT
        // both pages have exactly that box.
        assertPages(document, new float[]{612, 792}, new float[]{612, 792});

        document.getPDFSettings().setPageOrientation(PDFSettings.PageOrientation.LANDSCAPE);
        assertPages(document, new float[]{792, 612}, new float[]{792, 612});

        // AUTO turns each page as its picture is turned
        document.getPDFSettings().setPageOrientation(PDFSettings.PageOrientation.AUTO);
        // Under AUTO, the 600x800 page stays 612x792, and the 800x600 page turns to 792x612.
        assertPages(document, new float[]{612, 792}, new float[]{792, 612});
    }

    @Test
    public void pdfPagesFollowTheSetPageOrder() throws Exception {
        Document document = TestData.createDocument("Order", DocumentViewTest.page("TALL"),
                TestData.pagePhoto(800, 600, "WIDE"));
        document.getPDFSettings().setPageOrientation(PDFSettings.PageOrientation.AUTO);
        TestData.documentManager().updateDocument(document);
        List<Page> pages = TestData.documentManager().findAndSortPagesByPosition(document.getId());
        // reorderPages with [1, 0] puts the wide page first. With the default A4 (595 x 842
        // points) and AUTO, the first PDF page is 842x595 and the second 595x842.
        TestData.documentManager().reorderPages(pages, Arrays.asList(1, 0));

        assertPages(document, new float[]{842, 595}, new float[]{595, 842});
    }

    @Test
    public void authorStripIsTheSameWithFixedOrAutoOrientation() throws Exception {
        Document document = TestData.createDocument("Strip", DocumentViewTest.page("ONE"));
        document.getPDFSettings().setPageOrientation(PDFSettings.PageOrientation.AUTO);
        // The strip's pixel size is taken twice from the same page, once under AUTO and once under
        // PORTRAIT, and both must match.
        int[] auto = stripSize(document);
        document.getPDFSettings().setPageOrientation(PDFSettings.PageOrientation.PORTRAIT);
        int[] portrait = stripSize(document);
        assertEquals(auto[0], portrait[0]);
        assertEquals(auto[1], portrait[1]);
    }

    static ActivityController<PDFSettingActivity> openSettings(Document document) throws Exception {
        DocumentViewActivity view = openDocumentView(document);
        view.findViewById(R.id.doc_view_top_right_more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.doc_view_right_more_pdf_setting, 0);
        Intent intent = shadowOf(view).getNextStartedActivity();
        assertEquals(PDFSettingActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built with Robolectric.buildActivity, so the test keeps the controller
        // that pauses, stops and restarts it later.
        ActivityController<PDFSettingActivity> settings = Robolectric.buildActivity(PDFSettingActivity.class, intent).setup().visible();
        idle();
        return settings;
    }

    private static void addSize(PDFSizeActivity sizes, String name, int unit, String width, String height) throws Exception {
        sizes.findViewById(R.id.pdf_page_size_btn_add_new_pdf_page_size).performClick();
        View dialog = dialog(sizes, "AddNewPdfPageSizeDialog").getView();
        ((EditText) dialog.findViewById(R.id.dialog_add_pdf_page_size_et_name)).setText(name);
        // The checked radio button sets the unit in which width and height are read.
        dialog.<android.widget.RadioButton>findViewById(unit).setChecked(true);
        ((EditText) dialog.findViewById(R.id.dialog_add_pdf_page_size_et_width)).setText(width);
        ((EditText) dialog.findViewById(R.id.dialog_add_pdf_page_size_et_height)).setText(height);
        dialog.findViewById(R.id.add_new_pdf_page_size_ok_btn).performClick();
        idle();
        // If the dialog is still attached after OK, the input was refused. Cancelling closes it so
        // the next call finds a fresh dialog.
        if (sizes.getSupportFragmentManager().findFragmentByTag("AddNewPdfPageSizeDialog") != null) {
            dialog.findViewById(R.id.add_new_pdf_page_size_cancel_btn).performClick();
            idle();
        }
    }

    private static View row(PDFSizeActivity sizes, String name) {
        RecyclerView list = sizes.findViewById(R.id.pdf_size_rv_pdf_size_list);
        // The list lays out only the rows on screen, so each position is scrolled into view and
        // idled before its text is searched. The method throws if no row matches.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            View row = rowWithText(list, name);
            if (row != null) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static PDFSettings.PageSize size(List<PDFSettings.PageSize> sizes, String name) {
        for (PDFSettings.PageSize size : sizes) {
            // It returns null when no size has the name, which lets the deleted size be asserted
            // absent.
            if (size.getName().equals(name)) {
                return size;
            }
        }
        return null;
    }

    private static void select(Document document, String name) {
        for (PDFSettings.PageSize size : document.getPDFSettings().getPageSizeList()) {
            // Setting every size, not just the named one, leaves exactly that one selected,
            // assuming the name is in the list.
            size.setSelected(size.getName().equals(name));
        }
    }

    /** Writes the document as the main list's PDF share does and checks each page's width and height. */
    private static void assertPages(Document document, float[]... expected) throws Exception {
        // The entity's current settings are stored before each export.
        TestData.documentManager().updateDocument(document);
        try (PDDocument pdf = PDDocument.load(export(document))) {
            assertEquals(expected.length, pdf.getNumberOfPages());
            for (int i = 0; i < expected.length; i++) {
                PDRectangle box = pdf.getPage(i).getMediaBox();
                assertEquals("width of page " + i, expected[i][0], box.getWidth(), 1);
                assertEquals("height of page " + i, expected[i][1], box.getHeight(), 1);
            }
        }
    }

    /** Pixel size of the smallest picture on the first page: the author strip of the free version. */
    private static int[] stripSize(Document document) throws Exception {
        TestData.documentManager().updateDocument(document);
        int[] smallest = null;
        try (PDDocument pdf = PDDocument.load(export(document))) {
            for (COSName name : pdf.getPage(0).getResources().getXObjectNames()) {
                PDImageXObject image = (PDImageXObject) pdf.getPage(0).getResources().getXObject(name);
                // Sizes are compared by height to find the smallest picture, and the cast assumes
                // every XObject on the page is an image.
                if (smallest == null || image.getHeight() < smallest[1]) {
                    smallest = new int[]{image.getWidth(), image.getHeight()};
                }
            }
        }
        assertNotNull(smallest);
        return smallest;
    }

    static File export(Document document) {
        List<PdfExporter.PdfInfo> written = new ArrayList<>();
        // Only the success callback keeps anything. Started, progress and failure are ignored, so
        // a failed export shows up as the size check below failing.
        PdfExporter exporter = new PdfExporter(ApplicationProvider.getApplicationContext(), new PdfExporter.PdfExportCallback() {
            @Override
            public void onPdfExportStarted(int maxProcess) {
            }

            @Override
            public void onPdfExportingUpdate(int process) {
            }

            @Override
            public void onPdfExportSuccess(List<PdfExporter.PdfInfo> pdfInfoList) {
                written.addAll(pdfInfoList);
            }

            @Override
            public void onPdfExportFailed(String path) {
            }
        });
        exporter.processDocument(exporter.convert(Arrays.asList(document)));
        // The list is checked right after processDocument returns, so this relies on the export
        // finishing within that call.
        assertEquals(1, written.size());
        return new File(written.get(0).getPath());
    }
}
