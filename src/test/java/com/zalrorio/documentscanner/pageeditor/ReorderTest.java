/*
 * Drives the page-reorder screen under Robolectric, starting from a three-page document opened in
 * the document view, whose more menu's manual-sorting item launches the reorder activity for
 * result; the test then starts that activity itself from the launched intent. One test drags the
 * first tile past the third with a synthetic finger gesture, saves, and reads the stored page
 * order back through the document manager. The other renames the document through the screen's
 * name dialog and checks the stored preview path is untouched. The gesture helper idles the main
 * looper between touch events so the grid sees time pass as it would on a device.
 */
package com.zalrorio.documentscanner.pageeditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.activities.pageeditor.ReorderPagesActivity;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

/** Reorder a document's pages by dragging them (document view → more → manual sorting). */
public class ReorderTest extends PageEditorTestCase {

    @Test
    public void dragFirstPageToTheEndAndSave() throws Exception {
        Document document = createDocument("Three", 3);
        // Taken before any change and sorted by position, so indices 0, 1, 2 are the original
        // order the asserts compare against.
        List<Page> before = TestData.documentManager().findAndSortPagesByPosition(document.getId());
        DocumentViewActivity docView = openDocumentView(document);

        docView.findViewById(R.id.doc_view_top_right_more).performClick();
        clickPopupItem(R.id.doc_view_right_more_manual_sorting);
        // The menu item only records a for-result start; the test pulls that intent and launches
        // the reorder screen itself.
        Intent intent = shadowOf(docView).getNextStartedActivityForResult().intent;
        final ReorderPagesActivity reorder = start(ReorderPagesActivity.class, intent);
        final RecyclerView grid = reorder.findViewById(R.id.reorder_pages_page_dragger_view);
        // The grid binds items after layout, and findViewHolderForAdapterPosition answers null for
        // unbound ones; drag needs holders for both 0 and 2.
        settle(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(2) != null);
        screenshot(reorder, "reorder.png");
        // numbered from 1, as in the document view
        TextView first = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_page_dragger_item_number);
        assertEquals("1", first.getText().toString());

        // With pages A, B, C, moving position 0 onto 2 gives B, C, A, which is what the three
        // asserts below check.
        drag(grid, 0, 2);
        reorder.findViewById(R.id.reorder_pages_save_view).performClick();
        // Saving hands RESULT_OK back to the document view that asked for this screen.
        assertEquals(Activity.RESULT_OK, shadowOf(reorder).getResultCode());

        List<Page> after = TestData.documentManager().findAndSortPagesByPosition(document.getId());
        assertEquals(before.get(1).getId(), after.get(0).getId());
        assertEquals(before.get(2).getId(), after.get(1).getId());
        assertEquals(before.get(0).getId(), after.get(2).getId());
        // the first page is the document's preview
        assertEquals(after.get(0).getMixedImagePath(), TestData.documentManager().findDocument(document.getId()).getPreviewPath());
    }

    /** A rename on this screen keeps the document's preview. */
    @Test
    public void renameKeepsThePreview() throws Exception {
        Document document = createDocument("Three", 3);
        String preview = TestData.documentManager().findDocument(document.getId()).getPreviewPath();
        DocumentViewActivity docView = openDocumentView(document);
        docView.findViewById(R.id.doc_view_top_right_more).performClick();
        clickPopupItem(R.id.doc_view_right_more_manual_sorting);
        ReorderPagesActivity reorder = start(ReorderPagesActivity.class, shadowOf(docView).getNextStartedActivityForResult().intent);
        idle();

        reorder.findViewById(R.id.reorder_pages_edit_view).performClick();
        DialogFragment rename = dialog(reorder, "EnterNameDialog");
        ((EditText) rename.getView().findViewById(R.id.dialog_rename_edit_text)).setText("Renamed");
        rename.getView().findViewById(R.id.dialog_rename_button_ok).performClick();
        idle();
        Document stored = TestData.documentManager().findDocument(document.getId());
        assertEquals("Renamed", stored.getName());
        // The rename path rewrites the document's stored record, and the preview captured before
        // the rename must come back unchanged.
        assertEquals(preview, stored.getPreviewPath());
    }

    /** Long-presses the item at from and drags it onto the item at to, as a finger does. */
    private static void drag(RecyclerView grid, int from, int to) {
        View source = grid.findViewHolderForAdapterPosition(from).itemView;
        View target = grid.findViewHolderForAdapterPosition(to).itemView;
        // The press starts at the source tile's centre; a tile at left 0 and width 200 gives x =
        // 100.
        float x = source.getLeft() + source.getWidth() / 2f;
        float y = source.getTop() + source.getHeight() / 2f;
        // a little past the target's middle: a dragged item swaps once its edge passes the target's
        float endX = target.getLeft() + target.getWidth() / 2f + Math.signum(to - from) * 10;
        float endY = target.getTop() + target.getHeight() / 2f;
        // Every event reuses this down time so the grid reads them as one gesture.
        long down = SystemClock.uptimeMillis();
        touch(grid, down, MotionEvent.ACTION_DOWN, x, y);
        // Holding for a second before any move lets the long-press fire, which is what picks the
        // tile up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int step = 1; step <= 10; step++) {
            // Ten evenly spaced moves; at step 5 the finger is halfway, x + (endX - x) / 2.
            touch(grid, down, MotionEvent.ACTION_MOVE, x + (endX - x) * step / 10, y + (endY - y) * step / 10);
            // The 50 ms pause after each move lets the grid handle it and run any swap before the
            // next.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        touch(grid, down, MotionEvent.ACTION_UP, endX, endY);
        // Idling after the lift lets the drop settle and the adapter take its new order before
        // save is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
