/*
 * Shows a modal progress dialog while a given number of files is processed. The bar gets
 * mProcessValueRange (100) units per file. The caller reports finished files through
 * setCountFileDone, which snaps the bar to count × 100. Meanwhile a runnable that reposts itself
 * on the main thread moves the bar forward by 10 units every 40 ms toward the end of the current
 * file, without ever reaching it. The cancel button sets mCancelled, dismisses the dialog and
 * notifies the listener, and callers can poll isCancelled.
 */
package com.zalrorio.documentscanner.views.common.dialogs;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;

public class DocumentCreatorProcessingDialog extends BaseDialog implements View.OnClickListener {

    public static final String TAG = "DocumentProcessingDialo";
    private static final String TOTAL_FILE_KEY = "TOTAL_FILE_KEY";
    private static final String SHOW_CANCEL_BUTTON = "SHOW_CANCEL_BUTTON";
    private static final String TITLE_KEY = "TITLE_KEY";

    private LinearLayout mCancelView;
    public ProgressBar mProgressBar;
    private TextView mCountFileDoneView;
    private TextView mPercentView;
    private TextView mTitle;
    private View mView;

    public int mCountFileDone = 0;
    public int mTotalFile;
    private boolean mCancelled = false;
    private String title;
    private DocumentProcessingDialogListener listener;

    public DocumentCreatorProcessingDialog() {
        // Back presses and outside touches do not dismiss it; only the cancel view or an explicit
        // dismiss does.
        setCancelable(false);
    }

    public static DocumentCreatorProcessingDialog newInstance(int totalFile) {
        // Only the file count is set here: the missing title keeps the layout's default text, and
        // the cancel button defaults to visible.
        DocumentCreatorProcessingDialog fragment = new DocumentCreatorProcessingDialog();
        Bundle args = new Bundle();
        args.putInt(TOTAL_FILE_KEY, totalFile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_waiting_for_creating_doc_from_gallery_dialog;
    }

    @Override
    public void initViews(View v, Bundle savedInstanceState) {
        super.initViews(v, savedInstanceState);
        mView = v;
        mCancelView = (LinearLayout) v.findViewById(R.id.waiting_for_creating_doc_from_gallery_cancel_view);
        mProgressBar = (ProgressBar) v.findViewById(R.id.waiting_for_creating_doc_from_gallery_progress_bar);
        mCountFileDoneView = (TextView) v.findViewById(R.id.waiting_for_creating_doc_from_gallery_count_page_done_view);
        mPercentView = (TextView) v.findViewById(R.id.waiting_for_creating_doc_from_gallery_percent_view);
        mTitle = (TextView) v.findViewById(R.id.waiting_for_creating_doc_from_gallery_title);

        mProgressBar.setProgress(0);

        // getArguments() is used without a null check; both newInstance and Builder.build always
        // set arguments.
        mTotalFile = getArguments().getInt(TOTAL_FILE_KEY);
        title = getArguments().getString(TITLE_KEY);
        if (title != null && !title.isEmpty()) {
            mTitle.setText(title);
        }

        boolean showCancelButton = getArguments().getBoolean(SHOW_CANCEL_BUTTON, true);
        if(showCancelButton) {
            mCancelView.setVisibility(View.VISIBLE);
        } else {
            mCancelView.setVisibility(View.GONE);
        }
        // For example, 3 files give a maximum of 300, so each finished file is worth a third of
        // the bar.
        mProgressBar.setMax(mProcessValueRange * mTotalFile);
        updateUI();

        // The first animation tick runs 40 ms later.
        mMainThread.postDelayed(mProgressUpdaterRunnable, 40);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The tint list needs API 21 or later; older versions recolor the progress drawable
            // with a color filter instead.
            mProgressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#FF6B03")));
        } else {
            mProgressBar.getProgressDrawable().setColorFilter(Color.parseColor("#FF6B03"), PorterDuff.Mode.SRC_IN);
        }
    }

    public Handler mMainThread = new Handler(Looper.getMainLooper());
    public int mProcessValueRange = 100;
    /**
     * Together these give a tick every DELAY_TIME / STEP = 40 ms and a step of mProcessValueRange
     * / STEP = 10 units.
     */
    private final int DELAY_TIME = 400;
    private final int STEP = 10;

    /**
     * Advances the progress bar gradually toward the end of the file currently being processed.
     */
    public final Runnable mProgressUpdaterRunnable = new Runnable() {
        public void run() {
            // If the dialog is not visible when a tick runs, the loop ends and nothing here
            // restarts it.
            if (isVisible()) {
                // Once every file is counted as done, the runnable stops reposting itself.
                if (mCountFileDone < mTotalFile) {
                    int desValue = (mCountFileDone + 1) * mProcessValueRange;
                    // Trace with no files done: desValue is 100, and the bar goes 10, 20 … 90. The
                    // next value, 100, is not below desValue, so the bar waits at 90 while ticks
                    // continue until setCountFileDone moves it on.
                    int nextvalue = mProgressBar.getProgress() + mProcessValueRange / STEP;

                    if (nextvalue < desValue) {
                        updateUI(nextvalue);
                    }

                    mMainThread.postDelayed(mProgressUpdaterRunnable, DELAY_TIME / STEP);
                }
            }
        }
    };

    private void updateUI() {
        // Before initViews, mTotalFile is still 0, so this only skips the update; with the maximum
        // at 0, the percent division below would throw.
        if (mTotalFile != 0) {
            updateUI(mCountFileDone * mProcessValueRange);
        }
    }

    public void updateUI(int process) {
        if (mTotalFile != 0) {
            mProgressBar.setProgress(process);
            // Example: progress 150 of a 300 maximum gives 50; the value is capped at 100 in case
            // the count passes the total.
            int percent = process * 100 / mProgressBar.getMax();
            percent = percent <= 100 ? percent : 100;
            mPercentView.setText(String.format("%s", percent) + "%");
            // The counter shows whole finished files, not the creeping bar value.
            mCountFileDoneView.setText(String.format("%s/%s", mCountFileDone, mTotalFile));
        }
    }

    @Override
    public void bindEvents() {
        mCancelView.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogGray);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.waiting_for_creating_doc_from_gallery_cancel_view) {
            // The cancelling title is set just before dismiss; the listener is told only after the
            // dismiss call.
            mTitle.setText(R.string.dialog_waiting_for_creating_doc_from_gallery_cancelling);
            mCancelled = true;
            dismiss();
            if (listener != null) {
                listener.onDocumentProcessingDialogCancelled();
            }
        }
    }

    public void setCountFileDone(int countFileDone) {
        // Touches the views through updateUI, so it belongs on the main thread; called before
        // initViews, it only stores the count.
        this.mCountFileDone = countFileDone;
        updateUI();
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void setListener(DocumentProcessingDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Each show resets the cancelled flag, so a reused instance starts out uncancelled.
        mCancelled = false;
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // Committing with state loss allowed, and swallowing IllegalStateException, means a
            // show after the state is saved either still commits or simply does not appear.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
        mCancelled = false;
        return super.show(transaction, tag);
    }

    public interface DocumentProcessingDialogListener {
        public void onDocumentProcessingDialogCancelled();
    }

    /**
     * totalTitle is stored under TOTAL_FILE_KEY, so it becomes the file count mTotalFile.
     */
    public static class Builder {

        private int totalTitle;
        private boolean mShowCancelButton = true;
        private String mTitle = "";

        public Builder(int totalTitle) {
            this.totalTitle = totalTitle;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setShowCancelButton(boolean show) {
            mShowCancelButton = show;
            return this;
        }

        public Builder setTotalTitle(int totalTitle) {
            this.totalTitle = totalTitle;
            return this;
        }

        public DocumentCreatorProcessingDialog build() {
            // All three keys are written, so initViews finds a cancel flag and a title; the
            // default empty title keeps the layout's own text.
            DocumentCreatorProcessingDialog dialog = new DocumentCreatorProcessingDialog();
            Bundle args = new Bundle();
            args.putInt(TOTAL_FILE_KEY, totalTitle);
            args.putBoolean(SHOW_CANCEL_BUTTON, mShowCancelButton);
            args.putString(TITLE_KEY, mTitle);
            dialog.setArguments(args);
            return dialog;
        }
    }

}
