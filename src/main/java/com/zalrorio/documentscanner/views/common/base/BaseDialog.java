/*
 * DialogFragment base that inflates getLayoutId in onCreateView and runs hooks in order:
 * onPreCreate, initViews, bindEvents, loadData and onPostCreate. It reports showing on each
 * onResume, and dismissal in onDismiss, to an optional DialogStateListener. A dismiss requested
 * while the fragment is not visible is recorded in mRequestingDismissAction and carried out by a
 * runnable posted from onViewCreated. Each show variant clears that flag first. A window animation
 * style can be stored in the arguments under STYLE_KEY and is applied in onActivityCreated.
 */
package com.zalrorio.documentscanner.views.common.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public abstract class BaseDialog extends DialogFragment {
    protected final static String STYLE_KEY = "STYLE_KEY";
    /**
     * Set by dismiss when the fragment is not visible, cleared by every show variant, and read in
     * the runnable posted from onViewCreated; volatile makes each write visible to other threads.
     */
    public volatile boolean mRequestingDismissAction = false;
    private DialogStateListener mDialogStateListener;


    public void setDialogStateListener(DialogStateListener dialogStateListener) {
        mDialogStateListener = dialogStateListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the listener can get onDialogShowing more than once for one
        // display.
        if (mDialogStateListener != null) {
            mDialogStateListener.onDialogShowing();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDialogStateListener != null) {
            mDialogStateListener.onDialogDismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onPreCreate();
        // Removes the dialog title bar; skipped when the fragment has no dialog or the dialog has
        // no window.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(getLayoutId(), container, false);
        initViews(view, savedInstanceState);
        bindEvents();
        loadData();
        onPostCreate();
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting defers the check until the view's message queue runs it after creation, so a
        // dismiss requested before then is carried out here.
        view.post(new Runnable() {
            @Override
            public void run() {
                Log.d("BaseDialog", "onViewCreated  CALLED");
                if (mRequestingDismissAction) {
                    dismiss();
                }
            }
        });
    }

    public void setStyle(int style) {
        // Adds to an existing arguments bundle so other arguments are kept; otherwise a new bundle
        // is created and set.
        if (getArguments() != null) {
            getArguments().putInt(STYLE_KEY, style);
        } else {
            Bundle arguments = new Bundle();
            arguments.putInt(STYLE_KEY, style);
            setArguments(arguments);
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            // -1 marks no stored style, so only a stored value replaces windowAnimations.
            if (getArguments().getInt(STYLE_KEY, -1) != -1 && getDialog().getWindow() != null) {
                getDialog().getWindow().getAttributes().windowAnimations = getArguments().getInt(STYLE_KEY);
            }
        }

    }


    /**
     * @return the id of the dialog layout.
     */
    public abstract int getLayoutId();

    /**
     * do extra stuff before the dialog view is inflated
     */
    public void onPreCreate() {
    }

    /**
     * init and prepare views
     */
    public void initViews(View rootView, Bundle savedInstanceState) {
    }

    /**
     * used with views that need data manipulation like lists
     */
    public void loadData() {
    }

    public void bindEvents() {
    }

    /**
     * do extra stuff after binding events of dialog
     */
    public void onPostCreate() {
    }


    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Clears any earlier pending dismiss so it cannot close this new display.
        mRequestingDismissAction = false;
        int show = super.show(transaction, tag);
        return show;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        mRequestingDismissAction = false;
        super.show(manager, tag);
    }

    @Override
    public void showNow(FragmentManager manager, String tag) {
        mRequestingDismissAction = false;
        super.showNow(manager, tag);
    }

    @Override
    public void dismiss() {
        // not visible yet: defer the dismiss until the view has been created
        if (isVisible()) {
            super.dismiss();
        } else {
            // Carried out later by the runnable posted in onViewCreated.
            mRequestingDismissAction = true;

        }
    }

    public interface DialogStateListener {
        void onDialogShowing();

        void onDialogDismiss();
    }

}
