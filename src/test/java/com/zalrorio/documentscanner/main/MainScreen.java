package com.zalrorio.documentscanner.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.model.entities.Tag;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** Base of the main screen tests: drives MainActivity as a person would (list rows, menus, drawer, dialogs). */
abstract class MainScreen extends AppTestCase {

    /** A small page photo showing the text, for the documents the list shows. */
    static Bitmap photo(String text) {
        return TestData.pagePhoto(400, 560, text);
    }

    /** Starts the activity the intent names, as the system would for the screen that sent it. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        idle();
        return controller;
    }

    /** The titles of the document and folder rows on screen, in order (header rows left out). */
    static List<String> titles(MainActivity activity) {
        idle();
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

    /** The list row (document or folder) with the given name, the list laid out on a full screen. */
    static View row(Activity activity, String name) {
        idle();
        RecyclerView list = activity.findViewById(R.id.main_list_doc);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = rowWithText(list, name);
        if (row == null) {
            throw new AssertionError("no row " + name);
        }
        return row;
    }

    static int rowCount(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.main_list_doc);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Picks an item of the row's own options menu. */
    static void itemMenu(MainActivity main, String name, int itemId) {
        row(main, name).findViewById(R.id.main_list_doc_item_options).performClick();
        clickPopupItem(itemId);
    }

    /** Long press on the first row, then taps on the others: selecting mode with these rows picked. */
    static void select(MainActivity activity, String... titles) {
        row(activity, titles[0]).performLongClick();
        for (int i = 1; i < titles.length; i++) {
            row(activity, titles[i]).performClick();
        }
        idle();
    }

    /** Opens the selection's "more" menu and picks an item. */
    static void more(MainActivity activity, int itemId) {
        activity.findViewById(R.id.main_button_more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Taps an item of the main screen's drawer. */
    static void drawerItem(MainActivity main, int itemId) {
        main.drawerLayout.openDrawer(GravityCompat.START);
        idle();
        main.navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Picks a tag in the main screen's tag filter. */
    static void filterBy(MainActivity main, String tagName) {
        main.findViewById(R.id.main_spinner_tag).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        for (int i = 0; i < popup.getListView().getAdapter().getCount(); i++) {
            if (tagName.equals(((Tag) popup.getListView().getAdapter().getItem(i)).getName())) {
                popup.performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no tag " + tagName + " in the filter");
    }

    /** The dialog of this type the activity shows, or null. */
    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        return null;
    }

    /** Types a name into the open EnterNameDialog and presses OK. */
    static void enterName(MainActivity activity, String name) throws Exception {
        View view = dialog(activity, "EnterNameDialog").getView();
        ((TextView) view.findViewById(R.id.dialog_rename_edit_text)).setText(name);
        view.findViewById(R.id.dialog_rename_button_ok).performClick();
        idle();
    }

    /** Presses OK on the open ConfirmDialog. */
    static void confirm(MainActivity activity) throws Exception {
        View view = dialog(activity, "ConfirmDialog").getView();
        view.findViewById(R.id.confirm_dialog_ok_btn).performClick();
        idle();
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
