/*
 * Checks the page editor's navigation, rename, note, delete and recognise actions, with each
 * action driven by clicks on its views and dialogs. Results are checked both in the stored pages
 * and in the editor's index label and current page. Pages are fetched in position order first, so
 * a page can be identified by id after moves and deletions. Actions that need a shown page first
 * wait through waitForPageShown.
 */
package com.zalrorio.documentscanner.pageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.pageeditor.PageListEditorActivity;
import com.zalrorio.documentscanner.activities.pageeditor.RecognizeCropAreaActivity;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The page editor, opened from the main screen through the document's page list. */
public class PageEditorTest extends PageEditorTestCase {

    @Test
    public void pageThroughRenameAndNote() throws Exception {
        Document document = createDocument("Three", 3);
        List<Page> pages = TestData.documentManager().findAndSortPagesByPosition(document.getId());
        PageListEditorActivity editor = openPageEditor(document, 0);
        TextView index = editor.findViewById(R.id.page_list_editor_page_index_view);
        // The index label reads current position over page count, counting from 1.
        assertEquals("1/3", index.getText().toString());

        editor.findViewById(R.id.page_list_editor_next_page_view).performClick();
        waitForPageShown(editor);
        assertEquals("2/3", index.getText().toString());
        assertEquals(pages.get(1).getId(), editor.mPageListEditorPresenter.getCurrentPage().getId());
        // Going back and forward again must end on the second page.
        editor.findViewById(R.id.page_list_editor_prev_page_view).performClick();
        editor.findViewById(R.id.page_list_editor_next_page_view).performClick();
        waitForPageShown(editor);
        // One extra second of main-looper time lets delayed view work finish before the
        // screenshot.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        screenshot(editor, "page_editor.png");

        editor.findViewById(R.id.page_list_editor_edit_doc_name_view).performClick();
        DialogFragment rename = dialog(editor, "EnterNameDialog");
        ((EditText) rename.getView().findViewById(R.id.dialog_rename_edit_text)).setText("Receipt");
        rename.getView().findViewById(R.id.dialog_rename_button_ok).performClick();
        idle();
        // The rename applies to the current page, the second, and is checked both in storage and
        // in the editor's name view.
        assertEquals("Receipt", TestData.documentManager().getPage(pages.get(1).getId()).getName());
        assertEquals("Receipt", editor.mPageNameView.getText().toString());

        editor.findViewById(R.id.page_list_editor_more_view).performClick();
        // The note command sits in the popup opened by the more view.
        clickPopupItem(R.id.page_list_editor_right_more_note_btn);
        DialogFragment note = dialog(editor, "PageNoteDialog");
        ((EditText) note.getView().findViewById(R.id.dialog_page_note_content_view)).setText("paid in cash");
        note.getView().findViewById(R.id.dialog_page_note_edit_view).performClick();
        idle();
        assertEquals("paid in cash", TestData.documentManager().getPage(pages.get(1).getId()).getNote());
    }

    @Test
    public void newIntentShowsItsDocument() throws Exception {
        Document other = createDocument("Two", 2);
        PageListEditorActivity editor = openPageEditor(createDocument("Three", 3), 0);
        // A new intent carrying another document's id must switch the editor to that document; its
        // two pages give the label 1/2.
        editor.onNewIntent(new Intent(editor, PageListEditorActivity.class).putExtra(PageListEditorActivity.DOC_ID_KEY, other.getId()));
        TextView index = editor.findViewById(R.id.page_list_editor_page_index_view);
        waitFor(() -> "1/2".equals(index.getText().toString()));
    }

    /** Deleting a page leaves the editor on the page that followed it (and on the new last page at the end). */
    @Test
    public void deletePageShowsTheFollowingPage() throws Exception {
        Document document = createDocument("Three", 3);
        List<Page> pages = TestData.documentManager().findAndSortPagesByPosition(document.getId());
        PageListEditorActivity editor = openPageEditor(document, 0);
        TextView index = editor.findViewById(R.id.page_list_editor_page_index_view);

        // Deleting the first of three pages leaves the former second and third, and the editor
        // shows the former second as 1/2.
        deleteCurrentPage(editor);
        List<Page> left = TestData.documentManager().findAndSortPagesByPosition(document.getId());
        assertEquals(2, left.size());
        assertEquals(pages.get(1).getId(), left.get(0).getId());
        assertEquals(pages.get(2).getId(), left.get(1).getId());
        assertEquals(pages.get(1).getId(), editor.mPageListEditorPresenter.getCurrentPage().getId());
        assertEquals("1/2", index.getText().toString());

        editor.findViewById(R.id.page_list_editor_next_page_view).performClick();
        // From the last page, next moves to 2/2, and deleting it leaves the former second page as
        // the only one, shown as 1/1.
        deleteCurrentPage(editor);
        assertEquals(pages.get(1).getId(), editor.mPageListEditorPresenter.getCurrentPage().getId());
        assertEquals("1/1", index.getText().toString());
    }

    private static void deleteCurrentPage(PageListEditorActivity editor) throws Exception {
        // The editor refuses page actions until its page is shown, so the menu would do nothing
        // before that.
        waitForPageShown(editor);
        editor.findViewById(R.id.page_list_editor_more_view).performClick();
        clickPopupItem(R.id.page_list_editor_right_more_delete_btn);
        DialogFragment confirm = dialog(editor, "DeletePageConfirmDialog");
        confirm.getView().findViewById(R.id.confirm_dialog_ok_btn).performClick();
        idle();
    }

    @Test
    public void recogniseOpensTheRecogniseScreenForThePage() throws Exception {
        Document document = createDocument("One", 1);
        PageListEditorActivity editor = openPageEditor(document, 0);

        editor.findViewById(R.id.page_list_editor_recognize_view).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The local recognition option starts the next screen immediately instead of for a result.
        sheet.findViewById(R.id.recognize_bottom_sheet_option_local).performClick();
        idle();

        Intent started = shadowOf(editor).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(RecognizeCropAreaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(editor.mPageListEditorPresenter.getCurrentPage().getId(),
                started.getLongExtra(PageListEditorActivity.PAGE_ID_KEY, -1));
    }
}
