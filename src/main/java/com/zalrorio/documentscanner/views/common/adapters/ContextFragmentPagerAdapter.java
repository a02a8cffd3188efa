/*
 * Tracks, by page position, the fragments a state-saving pager currently has attached, so callers
 * can reach a live page without creating one. instantiateItem records each fragment the base class
 * returns, and destroyItem drops the entry before the base class tears the fragment down, so
 * findItem yields null for any page not currently instantiated.
 */
package com.zalrorio.documentscanner.views.common.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalrorio.documentscanner.views.common.base.BaseFragment;

public abstract class ContextFragmentPagerAdapter<T extends BaseFragment> extends FragmentStatePagerAdapter {

    protected SparseArray<T> registeredFragments = new SparseArray<>();

    public ContextFragmentPagerAdapter(FragmentManager fm) {
        // Only the page on screen is resumed; neighbours kept alive stay merely started.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public T findItem(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T fragment = (T) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }


}
