package com.zalrorio.documentscanner.pageeditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.activities.pageeditor.PageListEditorActivity;
import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.db.tables.TagTable;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.presenters.pageeditor.DocBuilder;
import com.zalrorio.documentscanner.presenters.pageeditor.PageBuilder;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Opens the page editor as a person does: the document's row on the main screen, then one of its pages. */
public abstract class PageEditorTestCase extends AppTestCase {

    /** A document of the given number of page photos, each page's text naming its number. */
    protected static Document createDocument(String name, int pages) {
        Bitmap[] photos = new Bitmap[pages];
        for (int i = 0; i < pages; i++) {
            photos[i] = TestData.pagePhoto(600, 800, "PAGE " + (i + 1));
        }
        return TestData.createDocument(name, photos);
    }

    /** A document of page photos captured with the page detected (as a camera scan saves it). */
    protected static Document createScannedDocument(String name, int pages) {
        List<PictureTaken> pictures = new ArrayList<>();
        for (int i = 0; i < pages; i++) {
            pictures.add(PageBuilder.get().buildPictureTaken(TestData.pagePhoto(600, 800, "PAGE " + (i + 1)), true, true));
        }
        DocBuilder.get().createDoc(pictures, name, TagTable.DefaultTag.DOCUMENT);
        for (Document document : TestData.documentManager().findAllDocuments(DocumentManager.ROOT_FOLDER_ID)) {
            if (document.getName().equals(name)) {
                return document;
            }
        }
        throw new AssertionError("document not created");
    }

    /** Like waitFor, but also moves the main looper's clock on, so delayed posts (animations) run. */
    protected static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits for the activity to start another one, and returns that intent. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Starts the activity of the intent the calling screen started, and shows it. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** The camera and storage permissions the screens ask for, as a person grants them. */
    protected static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** MainActivity → the document's row → DocumentViewActivity, with its pages listed. */
    protected static DocumentViewActivity openDocumentView(final Document document) throws Exception {
        grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        final RecyclerView docs = main.findViewById(R.id.main_list_doc);
        waitFor(() -> findRow(docs, document.getName()) != null);
        findRow(docs, document.getName()).performClick();
        DocumentViewActivity docView = start(DocumentViewActivity.class, shadowOf(main).getNextStartedActivity());
        final RecyclerView pages = docView.findViewById(R.id.doc_view_list_doc);
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() > 0
                && pages.findViewHolderForAdapterPosition(0) != null);
        return docView;
    }

    /** MainActivity → the document's row → DocumentViewActivity → its page at pageIndex → the page editor, loaded. */
    protected static PageListEditorActivity openPageEditor(final Document document, final int pageIndex) throws Exception {
        DocumentViewActivity docView = openDocumentView(document);
        final RecyclerView pages = docView.findViewById(R.id.doc_view_list_doc);
        waitFor(() -> pages.findViewHolderForAdapterPosition(pageIndex) != null);
        pages.findViewHolderForAdapterPosition(pageIndex).itemView.performClick();
        final PageListEditorActivity editor = start(PageListEditorActivity.class, shadowOf(docView).getNextStartedActivity());
        waitForPageShown(editor);
        return editor;
    }

    /** Waits until the editor shows its current page's image (it refuses page actions before). */
    protected static void waitForPageShown(final PageListEditorActivity editor) throws Exception {
        waitFor(() -> editor.mPageListView.getAdapter() != null && editor.getCurrentFragment() != null
                && shownImage(editor.getCurrentFragment().getView()) != null);
    }

    /** The bitmap the first ImageView under the view shows, or null. */
    protected static Bitmap shownImage(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Bitmap bitmap = shownImage(((ViewGroup) view).getChildAt(i));
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        return null;
    }

    /** The dialog fragment the activity shows under this tag, once its view is there. */
    protected static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        @SuppressWarnings("unchecked")
        T dialog = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog;
    }

    /** One touch event of a finger gesture that began at downTime. */
    protected static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Clicks the item of the popup menu the screen showed last. */
    protected static void clickPopupItem(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    private static View findRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (containsText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean containsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
