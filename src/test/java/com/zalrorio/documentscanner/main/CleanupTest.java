/*
 * Checks that the image cleanup MainActivity starts deletes files in the image folders that
 * nothing refers to. Each test builds documents through TestData, opens the main screen, and runs
 * the cleanup with runCleanup, which takes the service intent the activity queued, starts
 * GarbageCollector.BackgroundService through Robolectric and polls until the collector reports
 * STOPPED. pageFiles gathers the paths a document's pages point at, storedImages lists what is on
 * disk across the SMALL, ORIGINAL, SIGNATURE and THUMB folders, and the assertions compare the two
 * sets.
 */
package com.zalrorio.documentscanner.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.model.core.GarbageCollector;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.views.common.dialogs.ConfirmDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** The background cleanup that MainActivity starts removes the images no document uses. */
public class CleanupTest extends MainScreen {

    @Test
    public void imagesOfDeletedDocumentAreRemovedAtNextStart() throws Exception {
        TestData.createDocument("Alpha", TestData.pagePhoto(400, 560, "A"));
        TestData.createDocument("Beta", TestData.pagePhoto(400, 560, "B"));
        // The paths are read up front because once Beta is deleted its pages can no longer be
        // looked up to learn which files were its.
        Set<String> alphaFiles = pageFiles("Alpha");
        Set<String> betaFiles = pageFiles("Beta");

        MainActivity main = openMain().get();
        // A first cleanup leaves Beta's images in place, so the later removal is shown to come
        // from the deletion and not from cleanup alone.
        runCleanup(main);
        assertTrue(storedImages().containsAll(betaFiles));
        itemMenu(main, "Beta", R.id.doc_item_delete);
        dialog(main, ConfirmDialog.class).getView().findViewById(R.id.confirm_dialog_ok_btn).performClick();
        // Deletion completes in the background; the wait ends once only Alpha remains among the
        // root documents.
        waitFor(() -> TestData.rootDocuments().size() == 1);

        // Opening the main screen again queues a fresh cleanup service, the next start that must
        // remove Beta's files, leaving exactly Alpha's.
        MainActivity again = openMain().get();
        runCleanup(again);
        assertEquals(alphaFiles, storedImages());
    }

    /**
     * Kept: the files pages name and the saved signatures. Removed: any other file in the image
     * folders (a stray file, the crop made while capturing that the page re-made).
     */
    @Test
    public void cleanupKeepsOnlyImagesInUse() throws Exception {
        TestData.createDocument("Alpha", TestData.pagePhoto(400, 560, "A"));
        Set<String> used = pageFiles("Alpha");
        LocalStorageManager storage = LocalStorageManager.get();
        File stray = TestData.writeJpeg(TestData.pagePhoto(100, 100),
                new File(storage.getFolderPath(LocalStorageManager.Folder.ORIGINAL), "stray.jpg"));
        File signature = TestData.writeJpeg(TestData.pagePhoto(100, 100),
                new File(storage.getFolderPath(LocalStorageManager.Folder.SIGNATURE), "signature.jpg"));
        // The saved-signature preference holds the signature's absolute path followed by ';',
        // which is what makes cleanup count this file as in use.
        PreferencesHelper.get().putString("KEY_SAVED_SIGNATURES", signature.getAbsolutePath() + ";");

        MainActivity main = openMain().get();
        runCleanup(main);
        assertFalse(stray.exists());
        assertTrue(signature.exists());
        // The expected set is the page files plus the signature: the stray file is gone and
        // nothing else may remain.
        used.add(signature.getAbsolutePath());
        assertEquals(used, storedImages());
    }

    /** Runs the cleanup service the activity asked for, as the system would, until it is done. */
    private static void runCleanup(MainActivity activity) throws Exception {
        // getNextStartedService consumes the queued intent, so each runCleanup call needs its own
        // preceding activity start.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(GarbageCollector.BackgroundService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) delivers the intent with no flags and start id 1, as the system would
        // after create().
        Robolectric.buildService(GarbageCollector.BackgroundService.class, intent).create().startCommand(0, 1);
        // String.valueOf lets the state be compared with the text STOPPED whatever its type, and
        // turns null into "null" instead of throwing.
        waitFor(() -> "STOPPED".equals(String.valueOf(GarbageCollector.get().mCurrentState)));
    }

    /** The original, page and thumbnail images of the document's pages. */
    private static Set<String> pageFiles(String name) {
        // A set, so a path named by more than one page or image kind counts once.
        Set<String> files = new HashSet<>();
        for (Page page : TestData.documentManager().findAllPages(TestData.document(name).getId())) {
            files.add(page.getOriginalImagePath());
            files.add(page.getMixedImagePath());
            files.add(page.getThumbnailMixedImagePath());
        }
        return files;
    }

    private static Set<String> storedImages() {
        Set<String> files = new HashSet<>();
        // These four folders are what the cleanup tests treat as image storage; any leftover file
        // in one of them makes the set comparisons fail.
        for (LocalStorageManager.Folder folder : new LocalStorageManager.Folder[]{LocalStorageManager.Folder.SMALL,
                LocalStorageManager.Folder.ORIGINAL, LocalStorageManager.Folder.SIGNATURE, LocalStorageManager.Folder.THUMB}) {
            files.addAll(LocalStorageManager.get().getAllFiles(folder));
        }
        return files;
    }
}
