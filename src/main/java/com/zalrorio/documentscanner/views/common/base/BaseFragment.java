/*
 * Fragment base that inflates getFragmentLayoutId, then calls initViews and bindEvents once the
 * view exists. It keeps a visible-to-user flag from setMenuVisibility. onVisible and onInVisible
 * fire when that flag changes while the fragment is resumed, and on resume and pause while the
 * flag is set.
 */
package com.zalrorio.documentscanner.views.common.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    protected boolean mIsVisibleToUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so it precedes the fragment's own creation work.
        onPreCreate();
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getFragmentLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view, savedInstanceState);
        bindEvents();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsVisibleToUser) {
            onVisible();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: onInVisible fires on pause only when onVisible would have fired on
        // resume.
        if (mIsVisibleToUser) {
            onInVisible();
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.mIsVisibleToUser = menuVisible;
        if (!isResumed()) { //If we are not resumed, then fragment is not ready yet
            return;
        }
        // E.g. a resumed fragment whose menu visibility becomes false gets onInVisible at once; a
        // later resume then calls neither hook.
        if (mIsVisibleToUser) {
            onVisible();
        } else {
            onInVisible();
        }
    }

    public void onPreCreate() {
    }


    public abstract int getFragmentLayoutId();

    public abstract void initViews(View view, Bundle savedInstanceState);

    public void bindEvents() {
    }

    public void onVisible() {
    }

    public void onInVisible() {
    }

    public boolean isVisibleToUser() {
        return mIsVisibleToUser;
    }
}
