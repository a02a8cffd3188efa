/*
 * Robolectric tests for tags: assigning and unassigning in the tagger opened for a selected
 * document, adding, renaming and deleting in the tag editor opened from the drawer, refusing names
 * already in use, and the main list's tag filter. Each step is done through the screen's views and
 * then checked against the tags stored by the document manager. tagRow lays out a tag list so its
 * rows can be found by their text. tagNames and names give sorted lists, so the order in which
 * tags were assigned never affects an equality check. tag finds a stored tag by its exact name.
 */
package com.zalrorio.documentscanner.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.TagEditorActivity;
import com.zalrorio.documentscanner.activities.document.TaggerActivity;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Tag;
import com.zalrorio.documentscanner.views.common.dialogs.EnterNameDialog;
import com.zalrorio.documentscanner.views.document.dialogs.DeleteTagConfirmDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Tagging documents from the main screen, the tag editor, and the main list's tag filter. */
public class TagsTest extends MainScreen {

    @Test
    public void taggerAssignsCreatesAndUnassignsTagsOfSelectedDocument() throws Exception {
        // Beta is a second document that is not selected, so the test can show that the tagger
        // changes only Alpha.
        Document alpha = TestData.createDocument("Alpha", TestData.pagePhoto(400, 560, "A"));
        TestData.createDocument("Beta", TestData.pagePhoto(400, 560, "B"));
        MainActivity main = openMain().get();

        // The long click selects Alpha, so the tag button then opens the tagger for that document.
        row(main, "Alpha").performLongClick();
        main.findViewById(R.id.main_button_tag).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TaggerActivity.class.getName(), intent.getComponent().getClassName());
        TaggerActivity tagger = open(TaggerActivity.class, intent).get();
        screenshot(tagger, "tagger.png");

        // Create and assign: type a new name and press Done.
        EditText name = tagger.findViewById(R.id.tagger_et_tag_name_placeholder_view);
        name.setText("Receipts");
        // Calling the editor action directly stands in for the keyboard's Done key, which creates
        // the typed tag and assigns it.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Assign an existing tag: tap its name in the list of all tags.
        String note = tagger.getString(R.string.tag_note);
        tagRow(tagger, R.id.tagger_all_tags_view, note).findViewById(R.id.tag_editor_tv_tag_name).performClick();
        // Alpha already carries the document tag from when it was created, so three names are
        // expected after the two assignments.
        assertEquals(names("Receipts", note, tagger.getString(R.string.tag_document)), tagNames(alpha));

        // Unassign: the remove mark of a selected tag.
        tagRow(tagger, R.id.tagger_all_selected_tags_view, note)
                .findViewById(R.id.tag_editor_selected_tag_item_iv_remove_view).performClick();
        assertEquals(names("Receipts", tagger.getString(R.string.tag_document)), tagNames(alpha));
        // Beta keeps only its document tag, so neither the new tag nor the unassign touched it.
        assertEquals(names(tagger.getString(R.string.tag_document)), tagNames(TestData.document("Beta")));

        // Back on the main screen, the new tag filters the list.
        tagger.findViewById(R.id.tagger_iv_back_view).performClick();
        // Robolectric does not send the result back by itself. The tagger's result code is passed
        // to the main screen under the intent that started the tagger, and idle runs the refresh
        // this triggers.
        shadowOf(main).receiveResult(intent, shadowOf(tagger).getResultCode(), null);
        idle();
        filterBy(main, "Receipts");
        // Only Alpha carries Receipts, so the filtered list has exactly one row.
        assertEquals(1, rowCount(main));
        assertNotNull(row(main, "Alpha"));
    }

    @Test
    public void tagEditorAddsRenamesAndDeletesTags() throws Exception {
        Document alpha = TestData.createDocument("Alpha", TestData.pagePhoto(400, 560, "A"));
        MainActivity main = openMain().get();

        drawerItem(main, R.id.main_nav_item_tag);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TagEditorActivity.class.getName(), intent.getComponent().getClassName());
        TagEditorActivity editor = open(TagEditorActivity.class, intent).get();
        screenshot(editor, "tag_editor.png");

        EditText name = editor.findViewById(R.id.tag_editor_et_tag_name_placeholder_view);
        name.setText("Bills");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(tagRow(editor, R.id.tag_editor_all_tags_view, "Bills"));
        // The new tag has to show both as a row in the list and as a stored tag.
        assertNotNull(tag("Bills"));

        // Rename the document's own tag through the name dialog.
        String documentTag = editor.getString(R.string.tag_document);
        // The pencil icon on the document tag's row opens the rename dialog.
        tagRow(editor, R.id.tag_editor_all_tags_view, documentTag).findViewById(R.id.tag_editor_iv_edit_view).performClick();
        EnterNameDialog rename = dialog(editor, EnterNameDialog.class);
        ((EditText) rename.getView().findViewById(R.id.dialog_rename_edit_text)).setText("Papers");
        rename.getView().findViewById(R.id.dialog_rename_button_ok).performClick();
        idle();
        // Alpha's only tag was the document tag, so after the rename its single name is Papers,
        // with no new tag added.
        assertEquals(names("Papers"), tagNames(alpha));

        // Delete it: the document falls back to the ungrouped tag.
        tagRow(editor, R.id.tag_editor_all_tags_view, "Papers").findViewById(R.id.tag_editor_iv_trash_view).performClick();
        DeleteTagConfirmDialog confirm = dialog(editor, DeleteTagConfirmDialog.class);
        confirm.getView().findViewById(R.id.confirm_dialog_ok_btn).performClick();
        idle();
        assertNull(tag("Papers"));
        assertNull(tagRow(editor, R.id.tag_editor_all_tags_view, "Papers"));
        // Deleting Alpha's only tag leaves it with the ungrouped tag, not with no tag.
        assertEquals(names(editor.getString(R.string.tag_ungrouped)), tagNames(alpha));
    }

    /** Tag names stay unique: adding or renaming to a name in use is refused with a message. */
    @Test
    public void tagEditorRefusesNamesInUse() throws Exception {
        TagEditorActivity editor = open(TagEditorActivity.class, new Intent()).get();
        String note = editor.getString(R.string.tag_note);
        String ppt = editor.getString(R.string.tag_ppt);
        // The tag count taken before the add shows that adding a name already in use stores
        // nothing.
        int tags = TestData.documentManager().getAllTag().size();

        EditText name = editor.findViewById(R.id.tag_editor_et_tag_name_placeholder_view);
        name.setText(note);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(tags, TestData.documentManager().getAllTag().size());

        tagRow(editor, R.id.tag_editor_all_tags_view, note).findViewById(R.id.tag_editor_iv_edit_view).performClick();
        EnterNameDialog rename = dialog(editor, EnterNameDialog.class);
        ((EditText) rename.getView().findViewById(R.id.dialog_rename_edit_text)).setText(ppt);
        rename.getView().findViewById(R.id.dialog_rename_button_ok).performClick();
        idle();
        // Renaming the note tag to the ppt tag's name shows the error toast, and the note tag
        // keeps its name in storage and in the list.
        assertEquals(editor.getString(R.string.error_message_this_tag_name_is_existed), ShadowToast.getTextOfLatestToast());
        assertNotNull(tag(note));
        assertNotNull(tagRow(editor, R.id.tag_editor_all_tags_view, note));
    }

    /**
     * The filter keeps the tag picked from the spinner and matches it against each document's own
     * tag objects: equal by id, so a rename in the tag editor keeps the filter working.
     */
    @Test
    public void tagFilterMatchesTagsByIdAcrossRename() throws Exception {
        TestData.createDocument("Alpha", TestData.pagePhoto(400, 560, "A"));
        MainActivity main = openMain().get();
        String documentTag = main.getString(R.string.tag_document);

        filterBy(main, main.getString(R.string.tag_note));
        // Alpha carries only the document tag, so filtering by note shows no rows.
        assertEquals(0, rowCount(main));
        filterBy(main, documentTag);
        assertNotNull(row(main, "Alpha"));

        drawerItem(main, R.id.main_nav_item_tag);
        Intent intent = shadowOf(main).getNextStartedActivity();
        TagEditorActivity editor = open(TagEditorActivity.class, intent).get();
        // The rename goes straight through the presenter with the tag's id, without the dialog, so
        // only the stored name changes.
        editor.mTagEditorPresenter.updateTagName(tag(documentTag).getId(), "Papers");
        // RESULT_OK as if coming back from the editor: the refreshed list still keeps Alpha under
        // the filter chosen before the rename.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        idle();
        assertNotNull(row(main, "Alpha"));
        assertEquals(1, rowCount(main));
    }

    /**
     * A RecyclerView has no child rows under Robolectric until it is measured and laid out, so a
     * fixed 1080x1920 size is forced first. Only the rows that fit in that height are searched.
     * All-tags rows and selected-tag rows use different name view ids, so both ids are tried on
     * each row. The method returns null when no row matches, which the delete test uses with
     * assertNull.
     */
    private static View tagRow(Activity activity, int listId, String name) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.tag_editor_tv_tag_name, R.id.tag_editor_selected_tag_item_tag_name_view}) {
                TextView text = list.getChildAt(i).findViewById(id);
                // contentEquals compares against the CharSequence the TextView holds, which may
                // not be a String.
                if (text != null && name.contentEquals(text.getText())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    private static List<String> tagNames(Document document) {
        List<String> names = new ArrayList<>();
        // The document is looked up again by its name, so the tags read are the ones stored now
        // and not the ones in the object passed in.
        for (Tag tag : TestData.documentManager().getTagList(TestData.document(document.getName()))) {
            names.add(tag.getName());
        }
        // Sorting lets this list be compared with names() regardless of assignment order.
        java.util.Collections.sort(names);
        return names;
    }

    private static List<String> names(String... names) {
        List<String> list = new ArrayList<>(java.util.Arrays.asList(names));
        java.util.Collections.sort(list);
        return list;
    }

    /**
     * Returns the first stored tag whose name matches exactly, or null when there is none.
     */
    private static Tag tag(String name) {
        for (Tag tag : TestData.documentManager().getAllTag()) {
            if (tag.getName().equals(name)) {
                return tag;
            }
        }
        return null;
    }
}
