/*
 * Each test creates a document through TestData, opens DocumentViewActivity on it with
 * openDocumentView, and drives its buttons, long-click selection mode, tag-found dialogs and
 * menus. It then checks both the stored data through TestData.documentManager and the views on
 * screen. Copy and move go through ChooseDocumentActivity: chooseTarget starts it from the
 * launched intent, picks a row, and hands its result back with receiveResult. The helpers page,
 * selectPage and createPdfPassword are package-level so the PDF tests reuse them.
 */
package com.zalrorio.documentscanner.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.document.ChooseDocumentActivity;
import com.zalrorio.documentscanner.activities.document.DocCreatorActivity;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.activities.document.ImageChooserActivity;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;

/** The document view opened from the main list, on documents made through the app's capture path. */
public class DocumentViewTest extends AppTestCase {

    @Test
    public void opensDocumentAndRenamesIt() throws Exception {
        Document document = TestData.createDocument("Receipts", page("ONE"), page("TWO"));
        DocumentViewActivity activity = openDocumentView(document);
        RecyclerView pages = activity.findViewById(R.id.doc_view_list_doc);
        assertEquals(2, pages.getAdapter().getItemCount());
        // Page number labels count from 1, so the first row shows "1".
        assertEquals("1", ((TextView) pages.getChildAt(0).findViewById(R.id.doc_view_list_page_item_page_number)).getText().toString());
        screenshot(activity, "document_view.png");

        activity.findViewById(R.id.doc_view_edit_name).performClick();
        // The rename dialog is found by its fragment tag, and its view holds the text field and
        // the OK button.
        View dialog = dialog(activity, "EnterNameDialog").getView();
        EditText name = dialog.findViewById(R.id.dialog_rename_edit_text);
        name.setText("Bills 2024");
        dialog.findViewById(R.id.dialog_rename_button_ok).performClick();
        idle();

        // After idle, the new name must appear both in storage and in the header text.
        assertEquals("Bills 2024", TestData.documentManager().findDocument(document.getId()).getName());
        assertEquals("Bills 2024", ((TextView) activity.findViewById(R.id.doc_view_text_doc_name)).getText().toString());
    }

    @Test
    public void deletesSelectedPages() throws Exception {
        Document document = TestData.createDocument("Three", page("ONE"), page("TWO"), page("THREE"));
        DocumentViewActivity activity = openDocumentView(document);
        RecyclerView pages = activity.findViewById(R.id.doc_view_list_doc);
        // A long click on a row starts selecting mode with that page selected, which shows the
        // bottom bar.
        pages.getChildAt(1).performLongClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.doc_view_bottom_view).getVisibility());
        // This advances the main looper clock by 100 ms, so work posted with a delay up to that
        // runs before the screenshot.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        screenshot(activity, "document_view_selecting.png");

        activity.findViewById(R.id.doc_view_button_delete).performClick();
        // Delete asks for confirmation in a ConfirmDialog. After OK, 3 - 1 = 2 pages remain in
        // storage and in the adapter, and the bottom bar is gone.
        dialog(activity, "ConfirmDialog").getView().findViewById(R.id.confirm_dialog_ok_btn).performClick();
        idle();

        List<Page> left = TestData.documentManager().findAndSortPagesByPosition(document.getId());
        assertEquals(2, left.size());
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.doc_view_bottom_view).getVisibility());
    }

    @Test
    public void savesSelectedPagesToGallery() throws Exception {
        Document document = TestData.createDocument("Gallery", page("ONE"), page("TWO"));
        DocumentViewActivity activity = openDocumentView(document);
        RecyclerView pages = activity.findViewById(R.id.doc_view_list_doc);
        pages.getChildAt(0).performLongClick();
        idle();

        activity.findViewById(R.id.doc_view_button_save_gallery).performClick();

        // Saved pictures go to Pictures/<app name>, each under the file name of the page's mixed
        // image.
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name));
        String firstPage = new File(TestData.documentManager().findAndSortPagesByPosition(document.getId()).get(0).getMixedImagePath()).getName();
        // The file is polled with waitFor because it may not be written yet when the click
        // returns.
        waitFor(() -> new File(gallery, firstPage).length() > 0);
        // Only the one long-clicked page of the two is saved, so the folder holds a single file.
        assertEquals(1, gallery.list().length);
    }

    @Test
    public void copiesAndMovesPagesToAnotherDocument() throws Exception {
        Document target = TestData.createDocument("Target", page("T1"));
        Document document = TestData.createDocument("Source", page("ONE"), page("TWO"), page("THREE"));
        DocumentViewActivity activity = openDocumentView(document);

        selectPage(activity, 0);
        chooseTarget(activity, R.id.doc_view_copy, target);
        // pendingRequestAction returns to null once the chooser answer is handled. Then the target
        // has 1 + 1 = 2 pages and the source keeps its 3, because copying removes nothing.
        waitFor(() -> activity.pendingRequestAction == null);
        assertEquals(2, TestData.documentManager().countPageInDoc(target.getId()));
        assertEquals(3, TestData.documentManager().countPageInDoc(document.getId()));

        // selectPage picks a click or a long click from the current mode, so this works whether or
        // not the copy left selecting mode on.
        selectPage(activity, 1);
        selectPage(activity, 2);
        chooseTarget(activity, R.id.doc_view_move, target);
        // Moving two pages leaves the source 3 - 2 = 1 page and gives the target 2 + 2 = 4. The
        // adapter count reaching 1 marks the end of the move.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.doc_view_list_doc)).getAdapter().getItemCount() == 1);
        assertEquals(4, TestData.documentManager().countPageInDoc(target.getId()));
        assertEquals(1, TestData.documentManager().countPageInDoc(document.getId()));
    }

    /** A chooser answer that finds no copy or move pending, as after a recreation, changes nothing. */
    @Test
    public void chooserAnswerWithNothingPendingChangesNothing() throws Exception {
        Document target = TestData.createDocument("Target", page("T1"));
        Document document = TestData.createDocument("Source", page("ONE"));
        DocumentViewActivity activity = openDocumentView(document);
        // The chooser answer is delivered directly, without a copy or move first started from the
        // menu. Both documents keep their single page.
        activity.onActivityResult(DocumentViewActivity.REQUEST_CODE_CHOOSE_DOCUMENT, android.app.Activity.RESULT_OK,
                new Intent().putExtra(DocumentViewActivity.EXTRA_DOCUMENT_ID, target.getId()));
        idle();
        assertEquals(1, TestData.documentManager().countPageInDoc(target.getId()));
        assertEquals(1, TestData.documentManager().countPageInDoc(document.getId()));
    }

    @Test
    public void newIntentShowsItsDocument() throws Exception {
        Document other = TestData.createDocument("Other", page("X"));
        Document document = TestData.createDocument("First", page("ONE"), page("TWO"));
        DocumentViewActivity activity = openDocumentView(document);
        // onNewIntent with an intent built for the other document switches the header and the list
        // to it, which has one page.
        activity.onNewIntent(DocumentViewActivity.buildIntentToStartActivity(activity, other.getId()));
        idle();
        assertEquals("Other", ((TextView) activity.findViewById(R.id.doc_view_text_doc_name)).getText().toString());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.doc_view_list_doc)).getAdapter().getItemCount());
    }

    @Test
    public void addPageButtonsOpenCameraAndGallery() throws Exception {
        Document document = TestData.createDocument("Adds", page("ONE"));
        DocumentViewActivity activity = openDocumentView(document);

        // The collapsed add button opens the floating choices. Take picture launches
        // DocCreatorActivity and records in DocCreatorCurrentState that a new page goes into this
        // document.
        activity.findViewById(R.id.doc_view_btn_collapsed_add_page).performClick();
        activity.findViewById(R.id.doc_view_fab_take_picture).performClick();
        assertEquals(DocCreatorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DocCreatorCurrentState.Type.INSERT_NEW_PAGE, DocCreatorCurrentState.getType());
        assertEquals(document.getId(), DocCreatorCurrentState.getDocId());
        idle();

        activity.findViewById(R.id.doc_view_btn_collapsed_add_page).performClick();
        activity.findViewById(R.id.doc_view_fab_import_from_gallery).performClick();
        // The gallery choice launches ImageChooserActivity instead.
        assertEquals(ImageChooserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * This makes a 600x800 portrait page photo that carries the given text.
     */
    static android.graphics.Bitmap page(String text) {
        return TestData.pagePhoto(600, 800, text);
    }

    static void selectPage(DocumentViewActivity activity, int index) {
        RecyclerView pages = activity.findViewById(R.id.doc_view_list_doc);
        // In selecting mode a plain click picks the row; outside it, only a long click starts
        // selecting.
        if (activity.adapter.isSelectingMode()) {
            pages.getChildAt(index).performClick();
        } else {
            pages.getChildAt(index).performLongClick();
        }
        idle();
    }

    /** Picks the copy or move item of the bottom "more" menu, then the target in ChooseDocumentActivity. */
    private static void chooseTarget(DocumentViewActivity activity, int menuItem, Document target) throws Exception {
        activity.findViewById(R.id.doc_view_button_more).performClick();
        // performIdentifierAction runs the copy or move item as if it were tapped in the shown
        // menu.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(menuItem, 0);
        Intent chooserIntent = shadowOf(activity).getNextStartedActivity();
        ChooseDocumentActivity chooser = start(ChooseDocumentActivity.class, chooserIntent);
        idle();
        rowWithText(chooser.findViewById(R.id.choose_document_list), target.getName()).performClick();
        // OK finishes the chooser with its result. receiveResult then delivers the result code and
        // intent for the recorded chooser intent to the document view's onActivityResult.
        shadowOf(chooser).clickMenuItem(R.id.choose_document_ok);
        assertTrue(chooser.isFinishing());
        shadowOf(activity).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    /** Types the password twice into the open PdfPasswordCreateDialog and presses OK. */
    static void createPdfPassword(FragmentActivity activity, String password) throws Exception {
        // The dialog is found by its tag, and both fields get the same text before OK.
        View create = dialog(activity, "PdfPasswordCreateDialog").getView();
        ((EditText) create.findViewById(R.id.password_create_edt_password)).setText(password);
        ((EditText) create.findViewById(R.id.password_create_edt_repassword)).setText(password);
        create.findViewById(R.id.password_create_btn_ok).performClick();
        idle();
    }
}
