/*
 * Pages through document pages by creating a PageEditorPageViewFragment for each PageItem. Each
 * fragment receives only the item's preview image path and its index.
 */
package com.zalrorio.documentscanner.views.pageeditor.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PageItem;
import com.zalrorio.documentscanner.views.common.adapters.ContextFragmentPagerAdapter;
import com.zalrorio.documentscanner.views.common.fragments.PageEditorPageViewFragment;

import java.util.List;

public class FragmentStatePageEditorAdapter extends ContextFragmentPagerAdapter<PageEditorPageViewFragment> {

    private List<PageItem> mPageItemList;

    public FragmentStatePageEditorAdapter(FragmentManager fm, List<PageItem> list) {
        super(fm);
        this.mPageItemList = list;
    }

    @Override
    public Fragment getItem(int position) {
        // The index goes along with the path. For example, the third page gets the path of
        // mPageItemList.get(2) and the number 2.
        return PageEditorPageViewFragment.newInstance(mPageItemList.get(position).getPreviewImagePath(),position);
    }

    @Override
    public int getCount() {
        return mPageItemList.size();
    }

}
