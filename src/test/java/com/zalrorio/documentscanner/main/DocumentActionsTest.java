/*
 * Exercises the main screen's document actions through the UI and, where the UI would get in the
 * way, through DocumentManager and DocumentListPresenter directly. Tests create data with
 * TestData, open MainActivity, select rows, then press buttons or the more menu. Actions that
 * leave the screen go through helpers: chooseFolder runs the ChooseDocumentActivity the activity
 * started and hands its result back, share returns the send intent from the share chooser, and
 * zipEntries with names compares zip contents with page file names in order. Many results land in
 * the background, so assertions after an action usually sit behind waitFor.
 */
package com.zalrorio.documentscanner.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.TopGrossingPaymentActivity;
import com.zalrorio.documentscanner.activities.document.ChooseDocumentActivity;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.model.core.Authentication;
import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Folder;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.presenters.document.DocumentListPresenter;
import com.zalrorio.documentscanner.viewcallbacks.IDocumentListViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.document.DocumentItem;
import com.zalrorio.documentscanner.views.common.dialogs.ShareDocumentDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Selection, folders, rename, delete, move, copy, merge, shortcut, gallery and share. */
public class DocumentActionsTest extends MainScreen {

    @Test
    public void selectsByLongPressAndSelectAll() throws Exception {
        TestData.createDocument("Alpha", photo("Alpha"));
        TestData.createDocument("Beta", photo("Beta"));
        TestData.createDocument("Gamma", photo("Gamma"));
        MainActivity activity = openMain().get();

        // Selecting two of three rows enters selection mode: the bottom bar shows and the counter
        // reads "2 selected".
        select(activity, "Alpha", "Gamma");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_bottom_view).getVisibility());
        assertEquals("2 selected", activity.textSelectedCount.getText().toString());

        // The toggle selects every row, taking the count from 2 to 3; idle lets the screen redraw
        // before the counter text is read.
        activity.findViewById(R.id.main_checkbox_toggle_select).performClick();
        idle();
        assertEquals(3, activity.mDocumentListPresenter.countSelected());
        assertEquals("3 selected", activity.textSelectedCount.getText().toString());

        // Back leaves selection mode, clearing the selection and hiding the bottom bar.
        activity.onBackPressed();
        assertEquals(0, activity.mDocumentListPresenter.countSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.main_bottom_view).getVisibility());
    }

    @Test
    public void createsFoldersUpToTheFreeLimitThenOffersTheUpgrade() throws Exception {
        MainActivity activity = openMain().get();
        shadowOf(activity).clickMenuItem(R.id.main_menu_create_folder);
        // The first folder goes through the real menu and name dialog; with no documents, the
        // title list then holds just that folder.
        enterName(activity, "Receipts");
        assertEquals(asList("Receipts"), titles(activity));

        DocumentManager manager = TestData.documentManager();
        // Two more folders are made through the manager so the total reaches three before the menu
        // is pressed again.
        manager.createFolder("Two", null);
        manager.createFolder("Three", null);
        // (no idle while the upgrade dialog shows: its arrow animates without end)
        shadowOf(activity).clickMenuItem(R.id.main_menu_create_folder);
        // At three folders the menu no longer opens the name dialog; the latest dialog is the
        // upgrade offer instead.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("EnterNameDialog"));
        android.app.Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        // Continue starts the payment activity, checked by the class of the next started activity;
        // close then dismisses the offer, and the folder count stays at three.
        upgrade.findViewById(R.id.ll_continue).performClick();
        assertEquals(TopGrossingPaymentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        upgrade.findViewById(R.id.iv_dialog_close).performClick();
        idle();
        assertEquals(3, manager.getFolderList().size());

        // the screen answers again once the upgrade dialog is closed
        shadowOf(activity).clickMenuItem(R.id.main_menu_sort);
        // The sort menu must open a new showing dialog, distinct from the closed upgrade dialog.
        assertTrue(ShadowDialog.getLatestDialog() != upgrade && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void folderLimitHoldsForFreeUsersOnly() throws Exception {
        DocumentManager manager = TestData.documentManager();
        manager.createFolder("One", null);
        manager.createFolder("Two", null);
        // With two folders another is still allowed.
        assertTrue(Authentication.getInstance().isEnableToCreateFolder());
        // The third folder is nested inside the first and still counts: afterwards creation is
        // refused until the role becomes VIP.
        manager.createFolder("Three", manager.getFolderList().get(0));
        assertFalse(Authentication.getInstance().isEnableToCreateFolder());
        Authentication.getInstance().setRole(Authentication.Role.VIP);
        assertTrue(Authentication.getInstance().isEnableToCreateFolder());
    }

    @Test
    public void renamesFromTheRowMenu() throws Exception {
        Document alpha = TestData.createDocument("Alpha", photo("Alpha"));
        MainActivity activity = openMain().get();
        // Rename lives in the row's own options popup, not in the selection bar.
        row(activity, "Alpha").findViewById(R.id.main_list_doc_item_options).performClick();
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu()
                .performIdentifierAction(R.id.doc_item_rename, 0);
        enterName(activity, "Contract");
        assertEquals(asList("Contract"), titles(activity));
        // Both the list title and the stored document must carry the new name.
        assertEquals("Contract", TestData.documentManager().findDocument(alpha.getId()).getName());
    }

    @Test
    public void deletesSelectedDocuments() throws Exception {
        Document alpha = TestData.createDocument("Alpha", photo("Alpha"));
        Document beta = TestData.createDocument("Beta", photo("Beta"));
        TestData.createDocument("Gamma", photo("Gamma"));
        MainActivity activity = openMain().get();
        select(activity, "Alpha", "Beta");
        // Delete asks for confirmation first; confirm answers it and the removal finishes in the
        // background, hence the waits.
        activity.findViewById(R.id.main_button_delete).performClick();
        confirm(activity);
        // Alpha is checked once Beta is gone, without a wait of its own.
        waitFor(() -> TestData.documentManager().findDocument(beta.getId()) == null);
        assertNull(TestData.documentManager().findDocument(alpha.getId()));
        // Only Gamma, which was not selected, stays listed.
        waitFor(() -> titles(activity).equals(asList("Gamma")));
    }

    @Test
    public void movesSelectedDocumentIntoAFolder() throws Exception {
        Document alpha = TestData.createDocument("Alpha", photo("Alpha"));
        Folder folder = TestData.documentManager().createFolder("Invoices", null);
        MainActivity activity = openMain().get();
        select(activity, "Alpha");
        // Move opens the folder chooser, which chooseFolder then drives.
        more(activity, R.id.main_more_move);
        chooseFolder(activity, "Invoices");
        // The document's folder id becomes the chosen folder's id; the root then lists only the
        // folder, since Alpha now lives inside it.
        waitFor(() -> TestData.documentManager().findDocument(alpha.getId()).getFolderId() == folder.getId());
        waitFor(() -> titles(activity).equals(asList("Invoices")));
    }

    /** Backing out of the folder chooser leaves the list refreshing: a document made meanwhile shows on return. */
    @Test
    public void backingOutOfTheFolderChooserKeepsTheListRefreshing() throws Exception {
        TestData.createDocument("Alpha", photo("Alpha"));
        ActivityController<MainActivity> controller = openMain();
        MainActivity activity = controller.get();
        select(activity, "Alpha");
        more(activity, R.id.main_more_move);
        // The chooser's launch is consumed and answered with RESULT_CANCELED and no data, as when
        // the user backs out of it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        activity.onBackPressed();
        TestData.createDocument("Beta", photo("Beta"));
        // Pause then resume is the return to the screen; Beta, made meanwhile, must then show in
        // the list.
        controller.pause().resume();
        waitFor(() -> titles(activity).contains("Beta"));
    }

    @Test
    public void copiesSelectedDocumentIntoAFolder() throws Exception {
        Document alpha = TestData.createDocument("Alpha", photo("Alpha 1"), photo("Alpha 2"));
        Folder folder = TestData.documentManager().createFolder("Invoices", null);
        MainActivity activity = openMain().get();
        select(activity, "Alpha");
        more(activity, R.id.main_more_copy);
        chooseFolder(activity, "Invoices");
        // The copy lands in the chosen folder under the same name; the original must still exist,
        // checked last.
        waitFor(() -> TestData.documentManager().findAllDocuments(folder).size() == 1);
        Document copy = TestData.documentManager().findAllDocuments(folder).get(0);
        assertEquals("Alpha", copy.getName());
        // the copy is stored first, then its pages one by one
        waitFor(() -> pageImages(alpha.getId()).equals(pageImages(copy.getId())));
        assertNotNull(TestData.documentManager().findDocument(alpha.getId()));
    }

    @Test
    public void mergesSelectedDocuments() throws Exception {
        Document alpha = TestData.createDocument("Alpha", photo("Alpha 1"), photo("Alpha 2"));
        Document beta = TestData.createDocument("Beta", photo("Beta 1"));
        // Expected merge order: Alpha's two pages then Beta's one, three in all.
        List<String> pages = new ArrayList<>(pageImages(alpha.getId()));
        pages.addAll(pageImages(beta.getId()));
        MainActivity activity = openMain().get();
        select(activity, "Alpha", "Beta");
        more(activity, R.id.main_more_merge);
        // null keeps the merged document at the root.
        chooseFolder(activity, null);
        enterName(activity, "Both");
        // The alert that follows the name is answered with its negative button; afterwards Alpha
        // and Beta no longer exist and Both holds their pages.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> TestData.document("Both") != null && TestData.document("Alpha") == null);
        assertEquals(pages, pageImages(TestData.document("Both").getId()));
        assertNull(TestData.document("Beta"));
        waitFor(() -> titles(activity).equals(asList("Both")));
    }

    @Test
    public void mergeOfLockedWithUnlockedIsRefusedAndSaysSo() throws Exception {
        Document alpha = TestData.createDocument("Alpha", photo("Alpha"));
        alpha.setLocked(true);
        TestData.documentManager().updateDocument(alpha);
        TestData.createDocument("Beta", photo("Beta"));
        MainActivity activity = openMain().get();
        // both selected without the lock's password prompt: the refusal is the manager's
        activity.mDocumentListPresenter.selectAll();
        activity.mDocumentListPresenter.getDocumentList();
        // The merge is asked for with the name Both and the root folder; mixing a locked with an
        // unlocked document makes it fail, shown by the main_failed toast.
        activity.performMerge("Both", null, false);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.main_failed), ShadowToast.getTextOfLatestToast());
        // The refused merge neither creates Both nor removes either source.
        assertNull(TestData.document("Both"));
        assertNotNull(TestData.document("Alpha"));
        assertNotNull(TestData.document("Beta"));
    }

    @Test
    public void addsAHomeScreenShortcut() throws Exception {
        Document alpha = TestData.createDocument("Alpha", photo("Alpha"));
        MainActivity activity = openMain().get();
        select(activity, "Alpha");
        // Add to home pins a shortcut labelled with the document name whose intent opens
        // DocumentViewActivity with the document's id.
        more(activity, R.id.main_more_add_home);
        Application app = ApplicationProvider.getApplicationContext();
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Alpha", pinned.get(0).getShortLabel().toString());
        Intent intent = pinned.get(0).getIntent();
        assertEquals(DocumentViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(alpha.getId(), intent.getLongExtra(DocumentViewActivity.EXTRA_DOCUMENT_ID, 0));
    }

    @Test
    public void savesSelectedDocumentsToTheGallery() throws Exception {
        Document alpha = TestData.createDocument("Alpha", photo("Alpha"));
        MainActivity activity = openMain().get();
        select(activity, "Alpha");
        more(activity, R.id.main_more_save);
        // The gallery copy is expected under the public Pictures directory, in a subfolder named
        // after the app, with the preview image's file name.
        File saved = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name)), new File(alpha.getPreviewPath()).getName());
        waitFor(saved::isFile);
        // Equal length is the check that the whole preview was copied.
        assertEquals(new File(alpha.getPreviewPath()).length(), saved.length());
    }

    @Test
    public void sharesSelectedDocumentsAsPdf() throws Exception {
        TestData.createDocument("Alpha", photo("Alpha 1"), photo("Alpha 2"));
        TestData.createDocument("Beta", photo("Beta"));
        MainActivity activity = openMain().get();
        select(activity, "Alpha", "Beta");
        Intent send = share(activity, R.id.share_dialog_btn_pdf);
        // Two selected documents give ACTION_SEND_MULTIPLE with one PDF each: Alpha's 2 pages plus
        // Beta's 1 make 3.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        int pages = 0;
        for (Uri uri : uris) {
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 PDDocument pdf = PDDocument.load(in)) {
                pages += pdf.getNumberOfPages();
            }
        }
        assertEquals(3, pages);
    }

    @Test
    public void sharesSelectedDocumentsAsZipsOfJpgs() throws Exception {
        Document alpha = TestData.createDocument("Alpha", photo("Alpha 1"), photo("Alpha 2"));
        MainActivity activity = openMain().get();
        select(activity, "Alpha");
        Intent send = share(activity, R.id.share_dialog_btn_jpg);
        // One selected document shared as JPG gives one zip under ACTION_SEND, typed
        // application/zip, whose entries are its page images in page order.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        assertEquals(names(pageImages(alpha.getId())),
                zipEntries(activity, (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void zipCopyAndMergeKeepTheReorderedPageOrder() throws Exception {
        Document alpha = TestData.createDocument("Alpha", photo("A1"), photo("A2"), photo("A3"));
        Document beta = TestData.createDocument("Beta", photo("B1"));
        DocumentManager manager = TestData.documentManager();
        // Reordering with 2, 0, 1 makes the by-position order differ from the order findAllPages
        // returns, as assertFalse confirms; otherwise the order checks below could pass even if
        // order were ignored.
        manager.reorderPages(manager.findAndSortPagesByPosition(alpha.getId()), asList(2, 0, 1));
        List<String> reordered = pageImages(alpha.getId());
        List<String> stored = new ArrayList<>();
        for (Page page : manager.findAllPages(alpha.getId())) {
            stored.add(page.getMixedImagePath());
        }
        assertFalse(reordered.equals(stored));

        Folder folder = manager.createFolder("Copies", null);
        // The copy must follow the reordered order, not the stored one.
        assertTrue(manager.copyDocument(manager.findDocument(alpha.getId()), folder));
        assertEquals(reordered, pageImages(manager.findAllDocuments(folder).get(0).getId()));

        List<String> merged = new ArrayList<>(reordered);
        merged.addAll(pageImages(beta.getId()));
        // The merge must list Alpha's reordered pages first, then Beta's page.
        Document both = manager.mergeDocument(asList(manager.findDocument(alpha.getId()),
                manager.findDocument(beta.getId())), "Both", null, true);
        assertEquals(merged, pageImages(both.getId()));

        List<File> zips = new ArrayList<>();
        MainActivity activity = openMain().get();
        // This presenter's callback captures the zip files instead of sharing them; only
        // onZipSelectedDocumentList does anything.
        DocumentListPresenter presenter = new DocumentListPresenter(activity, new IDocumentListViewCallback() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onValidateData() {
            }

            @Override
            public void onZipSelectedDocumentList(List<File> files) {
                zips.addAll(files);
            }
        });
        // The item is built by hand with its id set to the document's id, as a selected row would
        // carry it.
        DocumentItem<Document> item = new DocumentItem<>(manager.findDocument(alpha.getId()));
        item.setId(alpha.getId());
        // The assertion right after reads zips, so the callback must have run by then.
        presenter.zipAction(asList(item));
        assertEquals(names(reordered), zipEntries(activity, Uri.fromFile(zips.get(0))));
    }

    /** Presses the share button, picks PDF or JPG in the share sheet and returns the intent offered. */
    private static Intent share(MainActivity activity, int buttonId) throws Exception {
        activity.findViewById(R.id.main_button_share).performClick();
        // The share sheet is looked up by its fragment tag.
        ShareDocumentDialog sheet = dialog(activity, "ShareDocumentDialog");
        sheet.getView().findViewById(buttonId).performClick();
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is returned unwrapped from the chooser.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Follows MainActivity to the folder chooser, opens the named folder (null: stays at the root) and confirms. */
    private static void chooseFolder(MainActivity activity, String folderName) throws Exception {
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The chooser is started with the exact intent MainActivity sent, so it sees the same
        // request extras.
        ChooseDocumentActivity chooser = start(ChooseDocumentActivity.class, request);
        idle();
        if (folderName != null) {
            RecyclerView list = chooser.findViewById(R.id.choose_document_list);
            // Only row views currently in the RecyclerView are searched; each row whose name
            // matches is clicked to open that folder.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.choose_item_name);
                if (name.getText().toString().equals(folderName)) {
                    list.getChildAt(i).performClick();
                }
            }
            idle();
        }
        // OK finishes the chooser with its result, which is then handed back to MainActivity as
        // the result of the original request.
        shadowOf(chooser).clickMenuItem(R.id.choose_document_ok);
        assertTrue(chooser.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // idle lets the main screen act on the result before the caller goes on.
        idle();
    }

    private static List<String> names(List<String> paths) {
        // File names only, because zip entries are compared by name, not full path.
        List<String> names = new ArrayList<>();
        for (String path : paths) {
            names.add(new File(path).getName());
        }
        return names;
    }

    private static List<String> zipEntries(Activity activity, Uri uri) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(uri))) {
            // Entries are read in archive order, so comparing lists checks page order as well.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }
}
