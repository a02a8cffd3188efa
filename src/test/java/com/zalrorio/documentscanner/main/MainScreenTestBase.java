package com.zalrorio.documentscanner.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListPopupWindow;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Tag;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.android.controller.ActivityController;

/** Opens the app's main screen as a person would, with the storage permission granted. */
abstract class MainScreenTestBase extends AppTestCase {

    protected static ActivityController<MainActivity> startMain() {
        Application application = ApplicationProvider.getApplicationContext();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle();
        return controller;
    }

    /** Starts the activity the intent names, as the system would for the screen that sent it. */
    protected static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        idle();
        return controller;
    }

    /** The list row (document or folder) with the given name. */
    protected static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.main_list_doc);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            android.widget.TextView title = child.findViewById(R.id.main_list_doc_item_text_title);
            if (title != null && name.contentEquals(title.getText())) {
                return child;
            }
        }
        return null;
    }

    /** Taps an item of the main screen's drawer. */
    protected static void drawerItem(MainActivity main, int itemId) {
        main.drawerLayout.openDrawer(androidx.core.view.GravityCompat.START);
        idle();
        main.navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Picks a tag in the main screen's tag filter. */
    protected static void filterBy(MainActivity main, String tagName) {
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

    /** The stored document with the given name, read again from the database. */
    protected static Document document(String name) {
        for (Document document : TestData.documentManager().findAllDocuments(DocumentManager.ROOT_FOLDER_ID)) {
            if (document.getName().equals(name)) {
                return document;
            }
        }
        throw new AssertionError("no document " + name);
    }

    protected static int rowCount(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.main_list_doc);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        return null;
    }
}
