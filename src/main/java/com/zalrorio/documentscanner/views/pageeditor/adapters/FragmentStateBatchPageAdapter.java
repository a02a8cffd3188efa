/*
 * Feeds a pager with one BatchPageFragment per captured picture. Each picture is shown in NOCROP
 * mode, and the size of the list passed in is the page count.
 */
package com.zalrorio.documentscanner.views.pageeditor.adapters;

import androidx.fragment.app.FragmentManager;

import com.zalrorio.documentscanner.ui.common.cropview.CropView;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.views.common.adapters.ContextFragmentPagerAdapter;
import com.zalrorio.documentscanner.views.pageeditor.fragments.BatchPageFragment;

import java.util.List;

public class FragmentStateBatchPageAdapter extends ContextFragmentPagerAdapter<BatchPageFragment> {

    /**
     * Holds the caller's list rather than a copy, so adding or removing pictures there changes the
     * page count.
     */
    private List<PictureTaken> mPictureTakens;

    public FragmentStateBatchPageAdapter(FragmentManager fm, List<PictureTaken> list) {
        super(fm);
        mPictureTakens = list;
    }

    @Override
    public BatchPageFragment getItem(int position) {
        // Builds a new fragment on every call. The crop mode is fixed for every page, whatever the
        // position.
        return BatchPageFragment.newInstance(mPictureTakens.get(position) , CropView.CropViewMode.NOCROP);
    }

    @Override
    public int getCount() {
        return mPictureTakens.size();
    }

}
