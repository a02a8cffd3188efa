/*
 * Supplies the scanner tabs of a pager. Each page position is looked up in a list of tab codes,
 * and the code picks which scan fragment to create, each one built with the same camera preview
 * view.
 */
package com.zalrorio.documentscanner.views.document.adapters;

import androidx.fragment.app.FragmentManager;

import com.zalrorio.documentscanner.ui.common.camera.CameraSourcePreview;
import com.zalrorio.documentscanner.views.common.adapters.ContextFragmentPagerAdapter;
import com.zalrorio.documentscanner.views.common.base.BaseFragment;
import com.zalrorio.documentscanner.views.document.fragments.BookTabFragment;
import com.zalrorio.documentscanner.views.document.fragments.DocsTabFragment;
import com.zalrorio.documentscanner.views.document.fragments.IDCardScannerTabFragment;
import com.zalrorio.documentscanner.views.document.fragments.OCRTabFragment;
import com.zalrorio.documentscanner.views.document.fragments.QRCodeTabFragment;

import java.util.List;

public class FragmentStateDocCreatorTabAdapter extends ContextFragmentPagerAdapter<BaseFragment> {

    private CameraSourcePreview mCameraView;
    private List<Integer> mTabIndexList;

    public FragmentStateDocCreatorTabAdapter(FragmentManager fragmentManager, List<Integer> tabIndexList, CameraSourcePreview cameraView) {
        super(fragmentManager);
        mTabIndexList = tabIndexList;
        mCameraView = cameraView;
    }

    /**
     * Codes 0 to 4 map in order to IDCardScannerTabFragment, DocsTabFragment, BookTabFragment,
     * QRCodeTabFragment and OCRTabFragment, and any other code returns null. For example, the list
     * [1, 4] gives DocsTabFragment at position 0 and OCRTabFragment at position 1.
     */
    public BaseFragment getItem(int position) {
        int value = mTabIndexList.get(position);
        if (value == 0) return IDCardScannerTabFragment.getInstance(mCameraView);
        else if (value == 1) return DocsTabFragment.getInstance(mCameraView);
        else if (value == 2) return BookTabFragment.getInstance(mCameraView);
        else if (value == 3) return QRCodeTabFragment.getInstance(mCameraView);
        else if (value == 4) return OCRTabFragment.getInstance(mCameraView);
        else return null;
    }

    @Override
    public int getCount() {
        return mTabIndexList.size();
    }

}
