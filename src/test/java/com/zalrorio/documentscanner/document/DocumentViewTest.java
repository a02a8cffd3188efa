package com.zalrorio.documentscanner.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.ChooseDocumentActivity;
import com.zalrorio.documentscanner.activities.document.DocCreatorActivity;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.activities.document.ImageChooserActivity;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;

/** E1: the document view opened from the main list, on documents made through the app's capture path. */
public class DocumentViewTest extends AppTestCase {

    @Test
    public void opensDocumentAndRenamesIt() throws Exception {
        Document document = TestData.createDocument("Receipts", page("ONE"), page("TWO"));
        DocumentViewActivity activity = openFromMain(document);
        RecyclerView pages = activity.findViewById(R.id.doc_view_list_doc);
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals("1", ((TextView) pages.getChildAt(0).findViewById(R.id.doc_view_list_page_item_page_number)).getText().toString());
        screenshot(activity, "document_view.png");

        activity.findViewById(R.id.doc_view_edit_name).performClick();
        View dialog = dialogView(activity, "EnterNameDialog");
        EditText name = dialog.findViewById(R.id.dialog_rename_edit_text);
        name.setText("Bills 2024");
        dialog.findViewById(R.id.dialog_rename_button_ok).performClick();
        idle();

        assertEquals("Bills 2024", TestData.documentManager().findDocument(document.getId()).getName());
        assertEquals("Bills 2024", ((TextView) activity.findViewById(R.id.doc_view_text_doc_name)).getText().toString());
    }

    @Test
    public void deletesSelectedPages() throws Exception {
        Document document = TestData.createDocument("Three", page("ONE"), page("TWO"), page("THREE"));
        DocumentViewActivity activity = openFromMain(document);
        RecyclerView pages = activity.findViewById(R.id.doc_view_list_doc);
        pages.getChildAt(1).performLongClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.doc_view_bottom_view).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        screenshot(activity, "document_view_selecting.png");

        activity.findViewById(R.id.doc_view_button_delete).performClick();
        dialogView(activity, "ConfirmDialog").findViewById(R.id.confirm_dialog_ok_btn).performClick();
        idle();

        List<Page> left = TestData.documentManager().findAndSortPagesByPosition(document.getId());
        assertEquals(2, left.size());
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.doc_view_bottom_view).getVisibility());
    }

    @Test
    public void savesSelectedPagesToGallery() throws Exception {
        Document document = TestData.createDocument("Gallery", page("ONE"), page("TWO"));
        DocumentViewActivity activity = openFromMain(document);
        RecyclerView pages = activity.findViewById(R.id.doc_view_list_doc);
        pages.getChildAt(0).performLongClick();
        idle();

        activity.findViewById(R.id.doc_view_button_save_gallery).performClick();

        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name));
        String firstPage = new File(TestData.documentManager().findAndSortPagesByPosition(document.getId()).get(0).getMixedImagePath()).getName();
        waitFor(() -> new File(gallery, firstPage).length() > 0);
        assertEquals(1, gallery.list().length);
    }

    @Test
    public void copiesAndMovesPagesToAnotherDocument() throws Exception {
        Document target = TestData.createDocument("Target", page("T1"));
        Document document = TestData.createDocument("Source", page("ONE"), page("TWO"), page("THREE"));
        DocumentViewActivity activity = openFromMain(document);

        selectPage(activity, 0);
        chooseTarget(activity, R.id.doc_view_copy, target);
        waitFor(() -> activity.pendingRequestAction == null);
        assertEquals(2, TestData.documentManager().countPageInDoc(target.getId()));
        assertEquals(3, TestData.documentManager().countPageInDoc(document.getId()));

        selectPage(activity, 1);
        selectPage(activity, 2);
        chooseTarget(activity, R.id.doc_view_move, target);
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.doc_view_list_doc)).getAdapter().getItemCount() == 1);
        assertEquals(4, TestData.documentManager().countPageInDoc(target.getId()));
        assertEquals(1, TestData.documentManager().countPageInDoc(document.getId()));
    }

    @Test
    public void addPageButtonsOpenCameraAndGallery() throws Exception {
        Document document = TestData.createDocument("Adds", page("ONE"));
        DocumentViewActivity activity = openFromMain(document);

        activity.findViewById(R.id.doc_view_btn_collapsed_add_page).performClick();
        activity.findViewById(R.id.doc_view_fab_take_picture).performClick();
        assertEquals(DocCreatorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DocCreatorCurrentState.Type.INSERT_NEW_PAGE, DocCreatorCurrentState.getType());
        assertEquals(document.getId(), DocCreatorCurrentState.getDocId());
        idle();

        activity.findViewById(R.id.doc_view_btn_collapsed_add_page).performClick();
        activity.findViewById(R.id.doc_view_fab_import_from_gallery).performClick();
        assertEquals(ImageChooserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static android.graphics.Bitmap page(String text) {
        return TestData.pagePhoto(600, 800, text);
    }

    static void selectPage(DocumentViewActivity activity, int index) {
        RecyclerView pages = activity.findViewById(R.id.doc_view_list_doc);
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
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(menuItem, 0);
        Intent chooserIntent = shadowOf(activity).getNextStartedActivity();
        ChooseDocumentActivity chooser = Robolectric.buildActivity(ChooseDocumentActivity.class, chooserIntent).setup().visible().get();
        idle();
        rowWithText(chooser.findViewById(R.id.choose_document_list), target.getName()).performClick();
        shadowOf(chooser).clickMenuItem(R.id.choose_document_ok);
        assertTrue(chooser.isFinishing());
        shadowOf(activity).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    static DocumentViewActivity openFromMain(Document document) throws Exception {
        shadowOf(ApplicationProvider.<Application>getApplicationContext()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        View[] row = new View[1];
        waitFor(() -> (row[0] = rowWithText(main.findViewById(R.id.main_list_doc), document.getName())) != null);
        row[0].performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentViewActivity.class.getName(), intent.getComponent().getClassName());
        DocumentViewActivity activity = Robolectric.buildActivity(DocumentViewActivity.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The content view of the dialog fragment shown under the tag. */
    static View dialogView(Activity activity, String tag) {
        idle();
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        return dialog.getView();
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
