/*
 * Draws a red stroke across the middle of a page on the highlight screen and checks the saved
 * mixed image and the editor's preview. The test starts the highlight activity from the editor's
 * recorded result intent and clicks through its tutorial. It then dispatches a horizontal touch
 * gesture and saves. After that it inspects the page re-read from storage and hands RESULT_OK back
 * to the editor with the same intent.
 */
package com.zalrorio.documentscanner.pageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.pageeditor.BoldTextActivity;
import com.zalrorio.documentscanner.activities.pageeditor.PageListEditorActivity;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;

import org.junit.Test;

/** Highlight text on a page (page editor → Highlight → draw → save). */
public class HighlightTest extends PageEditorTestCase {

    @Test
    public void aStrokeAcrossTheMiddleTintsThatRowOfThePage() throws Exception {
        Document document = createDocument("One", 1);
        PageListEditorActivity editor = openPageEditor(document, 0);

        editor.findViewById(R.id.page_list_editor_bold_text_view).performClick();
        // The intent is kept so that receiveResult at the end can return the result under it.
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        final BoldTextActivity bold = start(BoldTextActivity.class, intent);
        // A non-null signature bitmap is the sign that the drawing pad has loaded.
        settle(() -> bold.mHighlightTextBiew.getSignatureBitmap() != null);
        // the first visit shows a two-step tutorial; the save button appears after it
        bold.findViewById(R.id.bold_text_tutorial_btn_next).performClick();
        bold.findViewById(R.id.bold_text_tutorial_btn_next).performClick();
        final View save = bold.findViewById(R.id.bold_text_save_btn);
        settle(() -> save.getVisibility() == View.VISIBLE);
        screenshot(bold, "highlight.png");

        // Red is chosen before drawing so that the stroke has a colour the later pixel checks can
        // tell from grey paper.
        bold.findViewById(R.id.signature_button_red).performClick();
        View pad = bold.mHighlightTextBiew;
        // The stroke runs at half the pad's height from 30% to 70% of its width. All three events
        // share one down time.
        float y = pad.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(pad, down, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.3f, y);
        touch(pad, down, MotionEvent.ACTION_MOVE, pad.getWidth() * 0.5f, y);
        touch(pad, down, MotionEvent.ACTION_UP, pad.getWidth() * 0.7f, y);
        save.performClick();
        settle(bold::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bold).getResultCode());

        Page page = page(document);
        assertTrue(page.isHighLighted());
        Bitmap mixed = LocalStorageManager.get().readImage(page.getMixedImagePath());
        // The centre pixel lies on the stroke's row; the one at a quarter height lies well above
        // it.
        int marked = mixed.getPixel(mixed.getWidth() / 2, mixed.getHeight() / 2);
        int clear = mixed.getPixel(mixed.getWidth() / 2, mixed.getHeight() / 4);
        // Marked means red exceeds green by over 20. Clear means red and green differ by under 8,
        // as on neutral paper or text.
        assertTrue(Integer.toHexString(marked), Color.red(marked) > Color.green(marked) + 20);
        assertTrue(Integer.toHexString(clear), Math.abs(Color.red(clear) - Color.green(clear)) < 8);

        // back on the editor the page shows the highlighted image
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, null);
        // The editor counts as updated once its current page previews the mixed image path.
        settle(() -> page.getMixedImagePath().equals(editor.mPageListEditorPresenter.getCurrentPage().getPreviewImagePath()));
    }
}
