/*
 * Backs a pager with a list the caller fills: getItem and getCount read straight from it, so page
 * positions follow insertion order.
 */
package com.zalrorio.documentscanner.views.common.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalrorio.documentscanner.views.common.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * An extension of FragmentStatePagerAdapter that keeps a list of added fragments and methods to operate on it.
 */

public class CustomFragmentPagerAdapter<T extends BaseFragment> extends FragmentStatePagerAdapter {

    private final List<T> mFragmentList = new ArrayList<>();

    public CustomFragmentPagerAdapter(FragmentManager fragmentManager) {
        // Only the page on screen is resumed; other attached pages stay started.
        super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addFragment(T fragment) {
        mFragmentList.add(fragment);
    }

    public void clear() {
        mFragmentList.clear();
    }

    public void removeFragment(int position) {
        // Removes by index and shifts later fragments down one position; an index outside 0 to
        // size minus one throws IndexOutOfBoundsException.
        mFragmentList.remove(position);
    }

    @Override
    public T getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

}
