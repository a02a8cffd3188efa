/*
 * Tests book mode, where a generated photo of an open book is split at its gutter into a left and
 * a right page. The first test runs the whole flow through the camera screen and the previewer,
 * moves the spine by touch and checks the saved page regions and image widths. The second uses
 * BookTabHandlerPresenter directly to check that a photo taken while another is still being split
 * is split afterwards, once, in order. The third uses BatchBookPreviewerPresenter directly to
 * check which book is shown after a deletion. bookPhoto supplies the pictures, jpeg encodes them
 * for onPictureTaken, drag moves lines in the view, and currentBook finds the shown fragment.
 */
package com.zalrorio.documentscanner.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.garterix.lib.page.detection.PageRegion;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocCreatorActivity;
import com.zalrorio.documentscanner.activities.pageeditor.BatchBooksPreviewerActivity;
import com.zalrorio.documentscanner.model.core.PendingObjectManager;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.presenters.document.BookTabHandlerPresenter;
import com.zalrorio.documentscanner.presenters.pageeditor.BatchBookPreviewerPresenter;
import com.zalrorio.documentscanner.presenters.pageeditor.PageBuilder;
import com.zalrorio.documentscanner.ui.common.AnimationTextView;
import com.zalrorio.documentscanner.ui.common.LineSegmentView;
import com.zalrorio.documentscanner.viewcallbacks.document.BookTabHandlerViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchBooksPreviewerCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.views.pageeditor.fragments.BatchBookItemFragment;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BookScanTest extends CaptureTestCase {

    /**
     * An open book seen from above: a light spread on a dark table, 1000x700 with its gutter (a
     * dark line) at x = 540, turned a quarter right as the phone held sideways takes it.
     */
    static Bitmap bookPhoto(String left, String right) {
        // The spread is drawn unturned on 1000x700, so every coordinate below is in that frame,
        // and the saved regions are checked in the same numbers.
        Bitmap spread = Bitmap.createBitmap(1000, 700, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(spread);
        canvas.drawColor(Color.rgb(40, 40, 45));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(245, 245, 240));
        // The page outline is a slightly skewed quadrilateral with corners (80, 70), (930, 80),
        // (920, 640) and (90, 630), so its edges are not axis-aligned.
        Path book = new Path();
        book.moveTo(80, 70);
        book.lineTo(930, 80);
        book.lineTo(920, 640);
        book.lineTo(90, 630);
        book.close();
        canvas.drawPath(book, paint);
        paint.setColor(Color.rgb(90, 90, 90));
        paint.setStrokeWidth(8);
        // The gutter runs from y = 75 to 635, just inside the book's top and bottom edges.
        canvas.drawLine(540, 75, 540, 635, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        // Each half gets its own text, at x = 140 and x = 600, so the two pages differ.
        canvas.drawText(left, 140, 200, paint);
        canvas.drawText(right, 600, 200, paint);
        Matrix turn = new Matrix();
        turn.postRotate(90);
        // Rotating by 90 degrees with filtering turns the 1000x700 spread into a 700x1000 bitmap.
        return Bitmap.createBitmap(spread, 0, 0, 1000, 700, turn, true);
    }

    @Test
    public void bookPhotoIsSplitPreviewedWithMovedSpineAndSaved() throws Exception {
        TestData.useCameraImage(bookPhoto("Left", "Right"));
        final DocCreatorActivity creator = openCamera();

        RecyclerView slider = creator.findViewById(R.id.document_creator_mode_nav_view);
        // Tapping the slider's BOOK item switches the pager, and the check after it waits for the
        // pager to reach that tab.
        slider.findViewHolderForAdapterPosition(DocCreatorActivity.TabIndex.BOOK).itemView.performClick();
        settle(() -> creator.mLockableViewPager.getCurrentItem() == DocCreatorActivity.TabIndex.BOOK);
        View tab = creator.getTab(DocCreatorActivity.TabIndex.BOOK).getView();
        tab.findViewById(R.id.fragment_book_startnow_btn).performClick();
        screenshot(creator, "camera-book.png");
        creator.findViewById(R.id.document_creator_iv_take_picture_view).performClick();
        final AnimationTextView count = creator.findViewById(R.id.document_creator_iv_page_count_view);
        // One book shot yields two pages, so the counter reads "2" after a single tap.
        settle(() -> "2".contentEquals(count.mTextView.getText()) && !creator.isLoadingDialogVisible());
        creator.findViewById(R.id.document_creator_doc_preview).performClick();

        final BatchBooksPreviewerActivity preview = start(BatchBooksPreviewerActivity.class,
                nextStarted(creator));
        final BatchBookItemFragment page = currentBook(preview);
        final LineSegmentView lines = page.getView().findViewById(R.id.batch_book_item_view);
        // Three segments are expected: a left edge, the spine and a right edge, with the spine in
        // the middle.
        settle(() -> lines.isReady() && lines.getLineSegments().size() == 3);
        idle();
        screenshot(preview, "book-preview.png");
        // The spine (the middle line) found at the gutter, then dragged 60 px of the photo to the left.
        LineSegmentView.LineSegment spine = lines.getLineSegments().get(1);
        // The start point is in photo coordinates, so the spine must be within 8 px of the drawn
        // gutter.
        assertEquals(540, spine.getStartPoint().x, 8);
        // The crop control is tapped before dragging.
        preview.findViewById(R.id.abs_batch_pages_bottom_control_pannel_2_crop_view).performClick();
        // calculateScaledPoints is called so the view-space points match the current layout before
        // they are used for touches.
        spine.calculateScaledPoints();
        // Converts 60 photo pixels into view pixels, using the ratio between the view distance and
        // the photo distance from the left edge to the spine. For example, with the spine at 540
        // and the left edge at 80 (460 px apart) but 230 px apart on screen, the ratio is 0.5 and
        // shift is 30.
        int shift = Math.round(60f * (spine.mScaledStartPoint.x - lines.getLineSegments().get(0).mScaledStartPoint.x)
                / (spine.getStartPoint().x - lines.getLineSegments().get(0).getStartPoint().x));
        // Both ends are moved by the same amount, so the spine shifts sideways as a whole.
        drag(lines, spine.mScaledStartPoint.x, spine.mScaledStartPoint.y, -shift);
        drag(lines, spine.mScaledEndPoint.x, spine.mScaledEndPoint.y, -shift);
        preview.findViewById(R.id.abs_batch_pages_bottom_control_pannel_1_save_view).performClick();
        // Save-all is only tapped once the loading dialog from the page save is gone.
        settle(() -> !preview.isLoadingDialogVisible());
        preview.findViewById(R.id.abs_batch_pages_save_all_view).performClick();
        nextStarted(preview, MainActivity.class);

        List<Document> documents = TestData.rootDocuments();
        assertEquals(1, documents.size());
        List<Page> pages = TestData.documentManager().findAndSortPagesByPosition(documents.get(0).getId());
        assertEquals(2, pages.size());
        // Left page from the book's left edge to the moved spine, right page from there on.
        PageRegion left = pages.get(0).getDetectedRegion();
        PageRegion right = pages.get(1).getDetectedRegion();
        // The spine moved from 540 to about 480, so the left page spans 80 to 480 and the right
        // page spans 480 to 930, each within 8 px.
        assertEquals(80, left.getTopLeft().getX(), 8);
        assertEquals(480, left.getTopRight().getX(), 8);
        assertEquals(480, right.getTopLeft().getX(), 8);
        assertEquals(930, right.getTopRight().getX(), 8);
        Bitmap leftImage = BitmapFactory.decodeFile(pages.get(0).getMixedImagePath());
        Bitmap rightImage = BitmapFactory.decodeFile(pages.get(1).getMixedImagePath());
        // The regions are about 400 and 450 wide, so a gap of more than 40 between the image
        // widths confirms that the cut follows the moved spine.
        assertTrue(rightImage.getWidth() > leftImage.getWidth() + 40);
    }

    /**
     * Sends a horizontal drag of dx from (x, y) as down, move and up events at times 0, 10 and 20
     * ms.
     */
    private static void drag(View view, int x, int y, int dx) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /**
     * Returns the first BatchBookItemFragment among the activity's fragments that is resumed; if
     * there is none it throws, so the test fails with a message.
     */
    private static BatchBookItemFragment currentBook(BatchBooksPreviewerActivity preview) {
        for (androidx.fragment.app.Fragment fragment : preview.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BatchBookItemFragment && fragment.isResumed()) {
                return (BatchBookItemFragment) fragment;
            }
        }
        throw new AssertionError("no book shown");
    }

    @Test
    public void photoTakenWhileAnotherIsSplitIsSplitNextInTurn() throws Exception {
        // The second photo is scaled to 560x800, which is what makes the widths of 1000 and 800 in
        // the check below tell the two photos apart.
        final byte[] second = jpeg(Bitmap.createScaledBitmap(bookPhoto("Two", "Two"), 560, 800, true));
        // A one-element array lets the anonymous callback reach the presenter, which only exists
        // after the constructor that receives the callback returns.
        final BookTabHandlerPresenter[] presenter = new BookTabHandlerPresenter[1];
        presenter[0] = new BookTabHandlerPresenter(ApplicationProvider.getApplicationContext(), new BookTabHandlerViewCallback() {
            private boolean mSecondTaken = false;

            @Override
            public float getPictureAspect() {
                // Asked while the first photo is being split: the second photo is taken now.
                if (!mSecondTaken) {
                    // The flag is set before the nested call, so a further getPictureAspect during
                    // that call does not take a third photo.
                    mSecondTaken = true;
                    presenter[0].onPictureTaken(second);
                }
                return 0;
            }

            @Override
            public void updateThumbnail(Bitmap thumbnail, int id) {
            }

            @Override
            public void onProcessingBook() {
            }

            @Override
            public void onTakePictureFailed() {
            }

            @Override
            public void onProcessBookDone() {
            }
        });
        presenter[0].onPictureTaken(jpeg(bookPhoto("One", "One")));
        // The condition requires at least four pictures and no split still running, so a late
        // extra page would still be seen by the exact count below.
        settle(() -> presenter[0].getPictureTakenList().size() >= 4 && !presenter[0].isProcessingBook());

        // Each photo once, in the order taken: the first (1000 wide once turned) then the second.
        List<PictureTaken> pages = presenter[0].getPictureTakenList();
        // Exactly four means each photo was split once into two halves, with none dropped or
        // repeated.
        assertEquals(4, pages.size());
        int[] widths = {1000, 1000, 800, 800};
        for (int i = 0; i < 4; i++) {
            assertEquals(widths[i], pages.get(i).getOriginalWidth());
        }
        // The first half's right edge lies at or left of the second half's left edge, so the
        // halves are stored left page first.
        assertTrue(pages.get(0).getPageRegion().getTopRight().getX() <= pages.get(1).getPageRegion().getTopLeft().getX());
        for (PictureTaken page : pages) {
            PendingObjectManager.waitingForSaving(page.getId());
        }
        presenter[0].onDestroy();
    }

    @Test
    public void deletingABookShowsTheBookAfterIt() {
        // Three books are split by the book detector into halves without saving images. Each
        // half's original path is set to its book's name, so the checks can tell the books apart.
        ArrayList<PictureTaken> pictures = new ArrayList<>();
        for (String name : new String[]{"first", "second", "third"}) {
            List<PictureTaken> halves = PageBuilder.get().buildPictureTakenNotSaveImage(bookPhoto(name, name), true,
                    PageBuilder.DetectorType.BOOK_DETECTOR);
            for (PictureTaken half : halves) {
                half.setOriginalImagePath(name);
                pictures.add(half);
            }
        }
        BatchBookPreviewerPresenter presenter = new BatchBookPreviewerPresenter(ApplicationProvider.getApplicationContext(),
                new BatchBooksPreviewerCallback() {
                    @Override
                    public void onReady(List<Book> pageCouples) {
                    }

                    @Override
                    public void onLoadDataFailed() {
                    }
                });
        presenter.load(pictures, "Book");
        // Deleting the first book leaves two, and index 0 now holds "second". Pictures are two per
        // book, so book i starts at picture 2 * i.
        presenter.deleteCurrentPage();
        assertEquals(2, presenter.getTotalPages());
        assertEquals(0, presenter.getCurrentPageIndex());
        assertEquals("second", presenter.getDocPictures().get(2 * presenter.getCurrentPageIndex()).getOriginalImagePath());
        // The last book deleted: the one before it is shown.
        presenter.selectPageIndex(1);
        presenter.deleteCurrentPage();
        assertEquals(0, presenter.getCurrentPageIndex());
        assertEquals("second", presenter.getDocPictures().get(0).getOriginalImagePath());
    }

    /**
     * JPEG bytes at quality 95, the form that onPictureTaken takes.
     */
    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}
