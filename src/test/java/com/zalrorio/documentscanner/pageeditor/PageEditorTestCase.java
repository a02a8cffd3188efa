package com.zalrorio.documentscanner.pageeditor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.activities.pageeditor.PageListEditorActivity;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;

/** Opens the page editor as a person does: the document's row on the main screen, then one of its pages. */
public abstract class PageEditorTestCase extends AppTestCase {

    /** A document of the given number of page photos, each page's text naming its number. */
    protected static Document createDocument(String name, int pages) {
        return TestData.createDocument(name, photos(pages));
    }

    /** A document of page photos captured with the page detected (as a camera scan saves it). */
    protected static Document createScannedDocument(String name, int pages) {
        return TestData.createDocument(name, true, photos(pages));
    }

    private static Bitmap[] photos(int pages) {
        Bitmap[] photos = new Bitmap[pages];
        for (int i = 0; i < pages; i++) {
            photos[i] = TestData.pagePhoto(600, 800, "PAGE " + (i + 1));
        }
        return photos;
    }

    /** The document's first page, read again from the database. */
    protected static Page page(Document document) {
        return TestData.documentManager().findAndSortPagesByPosition(document.getId()).get(0);
    }

    /** MainActivity → the document's row → DocumentViewActivity → its page at pageIndex → the page editor, loaded. */
    protected static PageListEditorActivity openPageEditor(final Document document, final int pageIndex) throws Exception {
        DocumentViewActivity docView = openDocumentView(document);
        final RecyclerView pages = docView.findViewById(R.id.doc_view_list_doc);
        waitFor(() -> pages.findViewHolderForAdapterPosition(pageIndex) != null);
        pages.findViewHolderForAdapterPosition(pageIndex).itemView.performClick();
        final PageListEditorActivity editor = start(PageListEditorActivity.class, shadowOf(docView).getNextStartedActivity());
        // The editor is started for a result; that record is taken too, so that a later wait for
        // the next result-start (which takes the most recent) can't pick it up while it waits.
        shadowOf(docView).getNextStartedActivityForResult();
        waitForPageShown(editor);
        return editor;
    }

    /** Waits until the editor shows its current page's image (it refuses page actions before). */
    protected static void waitForPageShown(final PageListEditorActivity editor) throws Exception {
        waitFor(() -> editor.mPageListView.getAdapter() != null && editor.getCurrentFragment() != null
                && shownImage(editor.getCurrentFragment().getView()) != null);
    }

    /** One touch event of a finger gesture that began at downTime. */
    protected static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
