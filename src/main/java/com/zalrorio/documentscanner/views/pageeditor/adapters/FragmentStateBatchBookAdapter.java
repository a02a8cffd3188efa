/*
 * Supplies a pager with one BatchBookItemFragment per book in the given list. Each fragment is
 * built from the book at the requested position, and the list size is the page count.
 */
package com.zalrorio.documentscanner.views.pageeditor.adapters;

import androidx.fragment.app.FragmentManager;

import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchBooksPreviewerCallback;
import com.zalrorio.documentscanner.views.common.adapters.ContextFragmentPagerAdapter;
import com.zalrorio.documentscanner.views.pageeditor.fragments.BatchBookItemFragment;

import java.util.List;

public class FragmentStateBatchBookAdapter extends ContextFragmentPagerAdapter<BatchBookItemFragment> {

    /**
     * This is the caller's list, held by reference, so later changes to it change getCount. It
     * must not be null.
     */
    private List<BatchBooksPreviewerCallback.Book> mBookList;

    public FragmentStateBatchBookAdapter(FragmentManager fm, List<BatchBooksPreviewerCallback.Book> list) {
        super(fm);
        mBookList = list;
    }

    @Override
    public BatchBookItemFragment getItem(int position) {
        return BatchBookItemFragment.newInstance(mBookList.get(position));
    }

    @Override
    public int getCount() {
        return mBookList.size();
    }

}
