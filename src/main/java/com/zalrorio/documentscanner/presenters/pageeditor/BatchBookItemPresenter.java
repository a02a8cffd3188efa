/*
 * Drives one book in a batch preview, a pair of pictures for the left and right pages. load waits
 * for both pages to be saved, reads the left page's preview image and scales the pages' regions to
 * it, then posts three vertical lines to the view on the main thread: the left page's left edge,
 * its right edge as the middle line, and the right page's right edge. edit takes the three lines
 * back from the view, recrops whichever page changed from the left page's original image, and
 * stores the new regions in original image coordinates.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.core.PendingObjectManager;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchBookItemViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchBooksPreviewerCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.garterix.lib.page.detection.PagePoint;
import com.garterix.lib.page.detection.PageRegion;
import com.garterix.lib.page.detection.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BatchBookItemPresenter {
  public BatchBooksPreviewerCallback.Book mBook;
  public BatchBookItemViewCallback mViewCallback;
  public Bitmap mPreviewImage;
  public BatchBooksPreviewerCallback.Line mLeftLine;
  public BatchBooksPreviewerCallback.Line mMiddleLine;
  public BatchBooksPreviewerCallback.Line mRightLine;
  /**
   * Preview width divided by the left page's original width; e.g. 800 and 3200 give 0.25, so
   * preview x 100 is original x 400.
   */
  public float mScaleRatio;

  /**
   * Volatile so a flag set by onDestroy on one thread is seen by load running on another.
   */
  private volatile boolean mDestroyed = false;
  private final Comparator<BatchBooksPreviewerCallback.Line> mLineComparator = new Comparator<BatchBooksPreviewerCallback.Line>() {
    @Override
    public int compare(BatchBooksPreviewerCallback.Line o1, BatchBooksPreviewerCallback.Line o2) {
      // Lines are ordered by the x of their midpoints, using integer division: a line from (10,0)
      // to (15,100) has midpoint x 12.
      Point o1Center = new Point((o1.getP1().x + o1.getP2().x) / 2, (o1.getP1().y + o1.getP2().y) / 2);
      Point o2Center = new Point((o2.getP1().x + o2.getP2().x) / 2, (o2.getP1().y + o2.getP2().y) / 2);
      return (o1Center.x == o2Center.x) ? 0 : ((o1Center.x > o2Center.x) ? 1 : -1);
    }
  };

  private Handler mMainThread = new Handler(Looper.getMainLooper());

  public BatchBookItemPresenter(BatchBooksPreviewerCallback.Book book, BatchBookItemViewCallback viewCallback) {
    this.mViewCallback = viewCallback;
    this.mBook = book;
  }

  /**
   * The view hears of the result only through posts to the main looper: onLoadDataFailed when the
   * preview cannot be read, otherwise onReady.
   */
  public void load() {
    PendingObjectManager.waitingForSaving(mBook.getLeftPage().getId());
    PendingObjectManager.waitingForSaving(mBook.getRightPage().getId());

    // A presenter destroyed while waiting skips reading and posts nothing.
    if (!mDestroyed) {
      mPreviewImage = LocalStorageManager.get().readImage(mBook.getLeftPage().getPreviewImagePath());
      if (null == mPreviewImage) {
        mMainThread.post(new Runnable() {
          @Override
          public void run() {
            mViewCallback.onLoadDataFailed();
          }
        });
        return;
      }
      mScaleRatio = 1.0f * mPreviewImage.getWidth() / mBook.getLeftPage().getOriginalWidth();
      onLoadingSuccess();
    }
  }

  private void onLoadingSuccess() {
    mMainThread.post(new Runnable() {
      @Override
      public void run() {
        // Regions are scaled here on the main thread, so mScaleRatio must be set before
        // onLoadingSuccess is called.
        PageRegion leftPageRegion = mBook.getLeftPage().getPageRegion().mul(mScaleRatio);
        PageRegion rightPageRegion = mBook.getRightPage().getPageRegion().mul(mScaleRatio);
        mLeftLine = new BatchBooksPreviewerCallback.Line(convert(leftPageRegion.getTopLeft()), convert(leftPageRegion.getBottomLeft()));
        mMiddleLine = new BatchBooksPreviewerCallback.Line(convert(leftPageRegion.getTopRight()), convert(leftPageRegion.getBottomRight()));
        mRightLine = new BatchBooksPreviewerCallback.Line(convert(rightPageRegion.getTopRight()), convert(rightPageRegion.getBottomRight()));

        mViewCallback.onReady(mPreviewImage, mLeftLine, mMiddleLine, mRightLine);
      }
    });
  }

  public Point convert(PagePoint pt) {
    return new Point(pt.getX(), pt.getY());
  }

  public void onDestroy() {
    mDestroyed = true;

    if (mBook != null) {
      if (!LocalStorageManager.get().isCached(mBook.getLeftPage().getPreviewImagePath())) {
        // cached images are left alone, only uncached ones are recycled
        if (mPreviewImage != null && !mPreviewImage.isRecycled()) {
          mPreviewImage.recycle();
        }
      }
    }
  }

  public void restore() {
    // Sends lines built from the detected regions rather than the current ones, and changes
    // neither the stored lines nor either page's region.
    PageRegion leftPageRegion = mBook.getLeftPage().getDetectedPageRegion().mul(mScaleRatio);
    PageRegion rightPageRegion = mBook.getRightPage().getDetectedPageRegion().mul(mScaleRatio);
    mViewCallback.onRefreshLineSegments(
            new BatchBooksPreviewerCallback.Line(convert(leftPageRegion.getTopLeft()), convert(leftPageRegion.getBottomLeft())),
            new BatchBooksPreviewerCallback.Line(convert(leftPageRegion.getTopRight()), convert(leftPageRegion.getBottomRight())),
            new BatchBooksPreviewerCallback.Line(convert(rightPageRegion.getTopRight()), convert(rightPageRegion.getBottomRight()))
    );
  }

  public void edit(List<BatchBooksPreviewerCallback.Line> lines) {
    // Anything but exactly three lines is ignored. Sorting reorders the caller's list in place, so
    // afterwards it reads left, middle, right.
    if (lines.size() == 3) {
      Collections.sort(lines, mLineComparator);

      BatchBooksPreviewerCallback.Line leftLine = lines.get(0);
      BatchBooksPreviewerCallback.Line middleLine = lines.get(1);
      BatchBooksPreviewerCallback.Line rightLine = lines.get(2);

      if (!mLeftLine.equals(leftLine) || !mMiddleLine.equals(middleLine) || !mRightLine.equals(rightLine)) {
        PendingObjectManager.waitingForSaving(mBook.getLeftPage().getId());

        // Both pages are cropped from the left page's original image; if it cannot be read,
        // nothing changes.
        Bitmap originalImg = LocalStorageManager.get().readImage(mBook.getLeftPage().getOriginalImagePath());
        if (originalImg != null) {
          if (!mLeftLine.equals(leftLine) || !mMiddleLine.equals(middleLine)) {
            PictureTaken leftPage = mBook.getLeftPage();
            PageRegion leftPageRegion = createPageRegion(leftLine, middleLine);
            // The stored lines are rebuilt from the sorted region corners rather than copied from
            // the input.
            mLeftLine = new BatchBooksPreviewerCallback.Line(convert(leftPageRegion.getTopLeft()), convert(leftPageRegion.getBottomLeft()));
            mMiddleLine = new BatchBooksPreviewerCallback.Line(convert(leftPageRegion.getTopRight()), convert(leftPageRegion.getBottomRight()));

            // Dividing by mScaleRatio maps the region from preview to original image coordinates
            // before cropping.
            PageRegion originPageRegion = leftPageRegion.mul(1.0f / mScaleRatio);
            Bitmap croppedImg = PageBuilder.get().buildCroppedImage(originalImg, originPageRegion);
            // The old cropped file is deleted before the new crop is saved under the same path.
            LocalStorageManager.get().deleteFile(leftPage.getCroppedImagePath());
            LocalStorageManager.get().saveImage(leftPage.getCroppedImagePath(), croppedImg);
            leftPage.setPageRegion(originPageRegion);
          }

          if (!mRightLine.equals(rightLine) || !mRightLine.equals(middleLine)) {
            PictureTaken rightPage = mBook.getRightPage();
            PageRegion rightPageRegion = createPageRegion(rightLine, middleLine);
            mRightLine = new BatchBooksPreviewerCallback.Line(convert(rightPageRegion.getTopRight()), convert(rightPageRegion.getBottomRight()));
            PageRegion originPageRegion = rightPageRegion.mul(1.0f / mScaleRatio);
            Bitmap croppedImg = PageBuilder.get().buildCroppedImage(originalImg, originPageRegion);
            LocalStorageManager.get().deleteFile(rightPage.getCroppedImagePath());
            LocalStorageManager.get().saveImage(rightPage.getCroppedImagePath(), croppedImg);
            rightPage.setPageRegion(originPageRegion);
          }
        }
      }
    }
  }

  /**
   * Creates the page region from 2 line
   */
  private PageRegion createPageRegion(BatchBooksPreviewerCallback.Line line1, BatchBooksPreviewerCallback.Line line2) {
    // Collects the four endpoints and passes them to PageRegion in the order
    // Utils.sortRectVertices returns them.
    List<Point> pts = new ArrayList<>();
    pts.add(line1.getP1());
    pts.add(line1.getP2());
    pts.add(line2.getP1());
    pts.add(line2.getP2());

    pts = Utils.sortRectVertices(pts);

    return new PageRegion(
            new PagePoint(pts.get(0)),
            new PagePoint(pts.get(1)),
            new PagePoint(pts.get(2)),
            new PagePoint(pts.get(3))
    );
  }

  public BatchBooksPreviewerCallback.Book getBook() {
    return mBook;
  }
}
