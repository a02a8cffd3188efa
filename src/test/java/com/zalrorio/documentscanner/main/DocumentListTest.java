/*
 * Drives MainActivity through the MainScreen helpers to check the document list: walking into and
 * out of folders, opening a document, confirming exit, switching grid and list layouts, sorting
 * from the sort sheet, searching by name and filtering by tag. Each test seeds its documents
 * through TestData, and sometimes edits their stored times, before calling openMain, so the list
 * the activity builds on start already holds them. Orders are read back with titles, which skips
 * header rows and keeps only rows that have the item image.
 */
package com.zalrorio.documentscanner.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.db.tables.DocumentTable;
import com.zalrorio.documentscanner.model.db.tables.TableRegister;
import com.zalrorio.documentscanner.model.db.tables.TagTable;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Folder;
import com.zalrorio.documentscanner.model.entities.Tag;
import com.zalrorio.documentscanner.utils.PreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/** Browsing the document list, grid/list, sort, search and the tag filter. */
public class DocumentListTest extends MainScreen {

    @Test
    public void browsesFoldersOpensDocumentAndAsksBeforeExit() throws Exception {
        Document alpha = TestData.createDocument("Alpha", photo("Alpha"));
        Document gamma = TestData.createDocument("Gamma", photo("Gamma"));
        DocumentManager manager = TestData.documentManager();
        // Moving Gamma into the new folder takes it out of the root listing, so the root shows
        // only the folder Invoices and the document Alpha.
        manager.moveDocument(gamma, manager.createFolder("Invoices", null));
        MainActivity activity = openMain().get();
        assertNotNull(activity.getSupportActionBar());
        // Invoices comes before Alpha, which is also the alphabetical order, so this alone does
        // not show folders placed first; sortOrderKeepsFoldersFirst checks that.
        assertEquals(asList("Invoices", "Alpha"), titles(activity));

        row(activity, "Invoices").performClick();
        assertEquals(asList("Gamma"), titles(activity));
        RecyclerView crumbs = activity.findViewById(R.id.main_folder_navigation_view);
        // Inside Invoices the breadcrumb adapter holds two entries, root and Invoices, and tapping
        // the first one returns to the root listing.
        assertEquals(2, crumbs.getAdapter().getItemCount());
        crumbs.getChildAt(0).performClick();
        assertEquals(asList("Invoices", "Alpha"), titles(activity));

        row(activity, "Invoices").performClick();
        // Back inside a folder goes up one level and does not start the exit prompt.
        activity.onBackPressed();
        assertEquals(asList("Invoices", "Alpha"), titles(activity));

        row(activity, "Alpha").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentViewActivity.class.getName(), started.getComponent().getClassName());
        // getLongExtra falls back to 0 when the extra is missing, so a missing document id makes
        // this comparison fail.
        assertEquals(alpha.getId(), started.getLongExtra(DocumentViewActivity.EXTRA_DOCUMENT_ID, 0));

        activity.onBackPressed();
        // At the root, back only shows the ConfirmDialog; the activity finishes once confirm
        // presses its OK button.
        assertFalse(activity.isFinishing());
        confirm(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchesBetweenGridAndList() throws Exception {
        TestData.createDocument("Alpha", photo("Alpha"));
        TestData.createDocument("Beta", photo("Beta"));
        MainActivity activity = openMain().get();
        RecyclerView list = activity.findViewById(R.id.main_list_doc);
        // A fresh install starts in the grid layout.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        screenshot(activity, "main-grid.png");

        activity.findViewById(R.id.main_button_toggle_view_type).performClick();
        assertEquals(asList("Alpha", "Beta"), titles(activity));
        // The adapter count on the next line has Alpha and Beta plus one header each for A and B,
        // so 4, while titles still returns two names because header rows have no item image.
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        // list rows come under letter headers
        assertEquals(4, list.getAdapter().getItemCount());
        screenshot(activity, "main-list.png");

        // A second activity instance opens in list layout, so the chosen layout outlives the first
        // activity.
        MainActivity reopened = openMain().get();
        RecyclerView reopenedList = reopened.findViewById(R.id.main_list_doc);
        assertFalse(reopenedList.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void sortsFromTheSortSheet() throws Exception {
        TestData.createDocument("beta", photo("beta"));
        TestData.createDocument("Alpha", photo("Alpha"));
        TestData.createDocument("Gamma", photo("Gamma"));
        setTimes("Gamma", 1, 1);
        setTimes("Alpha", 2, 3);
        setTimes("beta", 3, 2);
        MainActivity activity = openMain().get();
        // With no sort picked, rows come in ascending name order regardless of case, so lowercase
        // beta falls between Alpha and Gamma.
        assertEquals(asList("Alpha", "beta", "Gamma"), titles(activity));

        pickSort(activity, R.id.bottom_sheet_sort_name);
        // Picking name, the field already in use, reverses the order to descending.
        assertEquals(asList("Gamma", "beta", "Alpha"), titles(activity));

        pickSort(activity, R.id.bottom_sheet_sort_date_created);
        pickSort(activity, R.id.bottom_sheet_sort_date_created);
        // After two taps on created, the order is descending by created day: beta 3, Alpha 2,
        // Gamma 1.
        assertEquals(asList("beta", "Alpha", "Gamma"), titles(activity));
    }

    @Test
    public void sortOrderKeepsFoldersFirst() throws Exception {
        TestData.createDocument("Alpha", photo("Alpha"));
        TestData.createDocument("Beta", photo("Beta"));
        TestData.documentManager().createFolder("Zeta", null);
        setTimes("Alpha", 1, 2);
        setTimes("Beta", 2, 1);
        MainActivity activity = openMain().get();
        // The folder Zeta is listed before Alpha and Beta, although it would come last by name.
        assertEquals(asList("Zeta", "Alpha", "Beta"), titles(activity));

        // the same field again turns the direction round
        pickSort(activity, R.id.bottom_sheet_sort_name);
        assertEquals(asList("Zeta", "Beta", "Alpha"), titles(activity));
        pickSort(activity, R.id.bottom_sheet_sort_date_modified);
        // Modified days are Alpha 2 and Beta 1, so Beta, Alpha is ascending by modified day; the
        // second tap gives descending, Alpha then Beta.
        assertEquals(asList("Zeta", "Beta", "Alpha"), titles(activity));
        pickSort(activity, R.id.bottom_sheet_sort_date_modified);
        assertEquals(asList("Zeta", "Alpha", "Beta"), titles(activity));
        pickSort(activity, R.id.bottom_sheet_sort_date_created);
        // Created days are Alpha 1 and Beta 2, so Beta, Alpha is descending by created day, and
        // Zeta stays first through every pick.
        assertEquals(asList("Zeta", "Beta", "Alpha"), titles(activity));
        // The last picked field is stored in preferences under KEY_SORT_TYPE.
        assertEquals("CREATED", PreferencesHelper.get().getString("KEY_SORT_TYPE", ""));
    }

    @Test
    public void searchesByName() throws Exception {
        TestData.createDocument("Alpha", photo("Alpha"));
        TestData.createDocument("Beta", photo("Beta"));
        TestData.createDocument("Alphabet", photo("Alphabet"));
        MainActivity activity = openMain().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The search item is expanded before its SearchView is fetched and given a query.
        toolbar.getMenu().findItem(R.id.main_menu_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.main_menu_search).getActionView();

        search.setQuery("alp", false);
        // Matching is by substring and ignores case, so "alp" keeps Alpha and Alphabet and drops
        // Beta; waitFor polls because the list may change after setQuery returns.
        waitFor(() -> titles(activity).equals(asList("Alpha", "Alphabet")));
        search.setQuery("nothing", false);
        waitFor(() -> titles(activity).isEmpty());
        // With no match, the empty-list view is shown.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.main_list_empty).getVisibility());
    }

    @Test
    public void filtersByTagFromTheTagSpinner() throws Exception {
        TestData.createDocument("Alpha", photo("Alpha"));
        Document beta = TestData.createDocument("Beta", photo("Beta"));
        TagTable tags = (TagTable) TableRegister.get().getTable("tbl_tag");
        // NOTE is one of the tag table's built-in tags, found here by its default name.
        Tag note = tags.getTagByName(tags.getDefaultTagName(TagTable.DefaultTag.NOTE));
        beta.addTagId(note.getId());
        // Beta gets the tag and is saved before the activity opens, so the filter has one tagged
        // document to keep.
        TestData.documentManager().updateDocument(beta);
        MainActivity activity = openMain().get();
        assertEquals(asList("Alpha", "Beta"), titles(activity));

        activity.spinnerTag.performClick();
        ShadowListPopupWindow.getLatestListPopupWindow()
                .performItemClick(activity.mDocumentListPresenter.getAllTag().indexOf(note));
        assertEquals(asList("Beta"), titles(activity));
        TextView shown = (TextView) activity.spinnerTag.getChildAt(0);
        // After the pick, the spinner's first child shows the chosen tag's name.
        assertEquals(note.getName(), shown.getText().toString());

        activity.spinnerTag.performClick();
        // Position 0 in the tag popup brings both documents back.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        assertEquals(asList("Alpha", "Beta"), titles(activity));
    }

    /**
     * Opens the sort sheet from the menu, taps one option in the newest dialog, and idles so the
     * list is re-sorted before titles reads it.
     */
    private static void pickSort(MainActivity activity, int optionId) {
        shadowOf(activity).clickMenuItem(R.id.main_menu_sort);
        ShadowDialog.getLatestDialog().findViewById(optionId).performClick();
        idle();
    }

    /** Sets a document's created and modified day (days since the epoch). */
    private static void setTimes(String name, int createdDay, int modifiedDay) {
        // Days are turned into epoch milliseconds at 86400000 per day, so day 3 becomes 259200000.
        // The row is written straight to the document table, so this must run before openMain for
        // the list to show the new times.
        Document document = TestData.document(name);
        document.setCreated(createdDay * 86400000L);
        document.setModified(modifiedDay * 86400000L);
        ((DocumentTable) TableRegister.get().getTable("tbl_document")).update(document);
    }
}
