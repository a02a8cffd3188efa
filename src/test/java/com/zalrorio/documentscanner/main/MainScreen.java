package com.zalrorio.documentscanner.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.TestData;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** Drives the document list of MainActivity as a person would: rows, menus and dialogs. */
final class MainScreen {

    private MainScreen() {
    }

    /** Opens the app with storage and camera granted, as after the first run's permission prompt. */
    static ActivityController<MainActivity> open() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller;
    }

    /** The titles of the document and folder rows on screen, in order (header rows left out). */
    static List<String> titles(MainActivity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.main_list_doc);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.findViewById(R.id.main_list_doc_item_image) != null) {
                titles.add(((TextView) child.findViewById(R.id.main_list_doc_item_text_title)).getText().toString());
            }
        }
        return titles;
    }

    static View row(MainActivity activity, String title) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.main_list_doc);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView text = child.findViewById(R.id.main_list_doc_item_text_title);
            if (child.findViewById(R.id.main_list_doc_item_image) != null && text.getText().toString().equals(title)) {
                return child;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Long press on the first row, then taps on the others: selecting mode with these rows picked. */
    static void select(MainActivity activity, String... titles) {
        row(activity, titles[0]).performLongClick();
        for (int i = 1; i < titles.length; i++) {
            row(activity, titles[i]).performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the selection's "more" menu and picks an item. */
    static void more(MainActivity activity, int itemId) {
        activity.findViewById(R.id.main_button_more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static <T extends DialogFragment> T dialog(MainActivity activity, String tag) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked")
        T dialog = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null) {
            throw new AssertionError("no dialog " + tag);
        }
        return dialog;
    }

    /** Types a name into the open EnterNameDialog and presses OK. */
    static void enterName(MainActivity activity, String name) {
        View view = dialog(activity, "EnterNameDialog").getView();
        ((TextView) view.findViewById(R.id.dialog_rename_edit_text)).setText(name);
        view.findViewById(R.id.dialog_rename_button_ok).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Presses OK on the open ConfirmDialog. */
    static void confirm(MainActivity activity) {
        View view = dialog(activity, "ConfirmDialog").getView();
        view.findViewById(R.id.confirm_dialog_ok_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Document document(String name) {
        for (Document document : TestData.documentManager().findAllDocuments(-1L)) {
            if (document.getName().equals(name)) {
                return document;
            }
        }
        return null;
    }

    /** The page images of a document in page order (by position). */
    static List<String> pageImages(long docId) {
        List<String> paths = new ArrayList<>();
        for (Page page : TestData.documentManager().findAndSortPagesByPosition(docId)) {
            paths.add(page.getMixedImagePath());
        }
        return paths;
    }
}
