/*
 * Backs a pager that shows one OCRPageResultFragment per recognition result, one page for each
 * entry of the list passed in.
 */
package com.zalrorio.documentscanner.views.pageeditor.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalrorio.documentscanner.viewcallbacks.pageeditor.OCRRecognitionResultCallback;
import com.zalrorio.documentscanner.views.common.adapters.ContextFragmentPagerAdapter;
import com.zalrorio.documentscanner.views.pageeditor.fragments.OCRPageResultFragment;

import java.util.List;

public class FragmentStateOCRResultAdapter extends ContextFragmentPagerAdapter<OCRPageResultFragment> {

    /**
     * Shared with the caller rather than copied, so entries added or removed there change
     * getCount. Positions index it directly.
     */
    private List<OCRRecognitionResultCallback.OCRResult> mOCRResultList;

    public FragmentStateOCRResultAdapter(FragmentManager fm, List<OCRRecognitionResultCallback.OCRResult> list) {
        super(fm);
        mOCRResultList = list;
    }

    @Override
    public Fragment getItem(int position) {
        // Position must lie in 0 to size-1. A new fragment is built from that result on every
        // call.
        return OCRPageResultFragment.newInstance(mOCRResultList.get(position));
    }

    @Override
    public int getCount() {
        return mOCRResultList.size();
    }

}
