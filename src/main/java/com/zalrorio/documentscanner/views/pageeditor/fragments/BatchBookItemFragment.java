/*
 * Shows one book item's preview image with three editable border lines (top, right and bottom),
 * and writes the user's edits back through BatchBookItemPresenter. initViews builds the presenter
 * from the Book parcel that newInstance stored. onActivityCreated then has the host activity, cast
 * to BatchPageFragment.BatchPageFragmentController, run the presenter's load on the background
 * runnable. The presenter replies through onReady, onRefreshLineSegments or onLoadDataFailed. save
 * reads the lines back out of the LineSegmentView and hands them to the presenter.
 */
package com.zalrorio.documentscanner.views.pageeditor.fragments;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.pageeditor.BatchBookItemPresenter;
import com.zalrorio.documentscanner.ui.common.LineSegmentView;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchBookItemViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchBooksPreviewerCallback;
import com.zalrorio.documentscanner.views.common.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class BatchBookItemFragment extends BaseFragment implements BatchBookItemViewCallback {
    private static final String BOOK_KEY = "BOOK_KEY";
    public BatchBookItemPresenter mBatchBookItemPresenter;
    private BatchPageFragment.BatchPageFragmentController mBatchPageFragmentController;
    private LineSegmentView mLineSegmentView;
    /**
     * Kept as one final instance so that onDestroy can pass stop the same Runnable that
     * runBackground received. It dereferences mBatchBookItemPresenter, so initViews must have set
     * that field before the runnable runs.
     */
    private final Runnable mLoadPageRunnable = new Runnable() {
        @Override
        public void run()
        {
            mBatchBookItemPresenter.load();
        }
    };

    public static BatchBookItemFragment newInstance(final BatchBooksPreviewerCallback.Book book)
    {
        BatchBookItemFragment fragment = new BatchBookItemFragment();
        Bundle args = new Bundle();
        args.putParcelable(BOOK_KEY, book);
        fragment.setArguments(args);
        return fragment;
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The host activity must implement BatchPageFragmentController, or this cast throws
        // ClassCastException.
        mBatchPageFragmentController = (BatchPageFragment.BatchPageFragmentController) getActivity();
        mBatchPageFragmentController.runBackground(mLoadPageRunnable);
    }

    public void initViews(View root, Bundle bundle) {
        mLineSegmentView = root.findViewById(R.id.batch_book_item_view);

        mBatchBookItemPresenter =
                new BatchBookItemPresenter((BatchBooksPreviewerCallback.Book) getArguments().getParcelable(BOOK_KEY), this);
    }

    @Override
    public void onReady(final Bitmap previewBitmap
            , final BatchBooksPreviewerCallback.Line topBorderLine
            , final BatchBooksPreviewerCallback.Line rightBorderLine
            , final BatchBooksPreviewerCallback.Line bottombBorderLine)
    {
        // Clearing first keeps a repeated call from stacking a second set of segments on the view.
        mLineSegmentView.clearAll();
        // The two arrays pair by index, so start i and end i form segment i, in the order top,
        // right, bottom.
        mLineSegmentView.addLineSegments(
                new Point[]{topBorderLine.getP1(), rightBorderLine.getP1() ,bottombBorderLine.getP1()}
                , new Point[]{topBorderLine.getP2(), rightBorderLine.getP2(), bottombBorderLine.getP2()});

        mLineSegmentView.setImageBitmap(previewBitmap);
    }

    @Override
    public void onLoadDataFailed()
    {
        if (getContext() != null)
        {
            Toast.makeText(getContext(), R.string.messgae_load_preivew_image_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRefreshLineSegments(final BatchBooksPreviewerCallback.Line topBorderLine
            , final BatchBooksPreviewerCallback.Line rightBorderLine
            , final BatchBooksPreviewerCallback.Line bottombBorderLine)
    {
        // Unlike onReady, this redraws only the three segments and leaves the current bitmap in
        // place.
        mLineSegmentView.clearAll();
        mLineSegmentView.addLineSegments(
                new Point[]{topBorderLine.getP1(), rightBorderLine.getP1() ,bottombBorderLine.getP1()}
                , new Point[]{topBorderLine.getP2(), rightBorderLine.getP2(), bottombBorderLine.getP2()});
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mBatchPageFragmentController.stop(mLoadPageRunnable);
        mBatchBookItemPresenter.onDestroy();
    }

    @Override
    public int getFragmentLayoutId() {
        return R.layout.fragment_batch_item_book;
    }

    public BatchBooksPreviewerCallback.Book save()
    {
        // The presenter receives the current segments before the book is read, so the returned
        // book carries the user's latest edits.
        mBatchBookItemPresenter.edit(convert(mLineSegmentView.getLineSegments()));
        return mBatchBookItemPresenter.getBook();

    }

    private List<BatchBooksPreviewerCallback.Line> convert(final List<LineSegmentView.LineSegment> lineSegments)
    {
        final ArrayList<BatchBooksPreviewerCallback.Line> result =
                new ArrayList<BatchBooksPreviewerCallback.Line>();
        // The view's order is kept, and each segment's start and end become the Line's first and
        // second point. An empty segment list gives an empty line list.
        for (final LineSegmentView.LineSegment lineSegment : lineSegments)
        {
            result.add(new BatchBooksPreviewerCallback.Line(lineSegment.getStartPoint(), lineSegment.getEndPoint()));
        }

        return result;
    }

    public boolean isValidShape() {
        return mLineSegmentView.isValidShape();
    }

    public void changeCropViewMode(final LineSegmentView.Mode cropViewMode)
    {
        // Before initViews assigns the view, this call does nothing and the mode is not kept for
        // later.
        if (mLineSegmentView != null)
        {
            mLineSegmentView.setMode(cropViewMode);
        }
    }

    public void restoreLineSegments()
    {
        mBatchBookItemPresenter.restore();
    }
}
