/*
 * Abstract base for screens that page through a document's pictures in a LockableViewPager, with
 * two bottom panels that replace each other: a page-list panel (view mode) and a page-adjustment
 * panel (edit mode). Subclasses supply the presenter and implement the edit, done-editing and
 * save-all actions. Tapping crop locks swiping and swaps in the adjustment panel; its save button
 * swaps back only if onEditViewDoneClicked returns true. The prev/next buttons and swipes keep the
 * presenter's page index in step with the pager, and requestPaginationView redraws the arrows and
 * the "n/total" label. Back either finishes editing or returns the pictures and name to the
 * caller.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.pageeditor.AbsBatchPagesPreviewerPresenter;
import com.zalrorio.documentscanner.ui.common.LockableViewPager;
import com.zalrorio.documentscanner.views.common.base.LoadingActivity;
import com.zalrorio.documentscanner.views.common.dialogs.EnterNameDialog;

/**
 * this activity is used to preview multiple pages of a document in a view pager
 */
public abstract class AbsBatchPagesPreviewActivity extends LoadingActivity
        implements View.OnClickListener {

    /**
     * Page list key
     */
    public static final String DOC_PICTURE_LIST_KEY = "DOC_PICTURE_LIST_KEY";
    /**
     * Document name key
     */
    public static final String DOC_NAME_KEY = "DOC_NAME_KEY";
    /**
     * Whether the save all view is shown together with the page list panel
     */
    public boolean mEnableDeleteAction = true;


    /**
     * Edit mode
     */
    protected Mode mMode = Mode.VIEW;
    /**
     * Previous page button
     */
    protected ImageView mPrevPageView;
    /**
     * Next page button
     */
    protected ImageView mNextPageView;
    /**
     * Edit document name button
     */
    protected View mEditDocNameView;
    /**
     * Back button
     */
    protected View mBackView;
    /**
     * Pagination view
     */
    private TextView mPageIndexView;
    /**
     * Document name view
     */
    protected TextView mDocNameView;
    /**
     * View pager
     */
    protected LockableViewPager mPageListViewer;

    /**
     * Activity presenter
     */
    public AbsBatchPagesPreviewerPresenter mPresenter;

    @Override
    public void initViews(Bundle savedInstanceState) {
        mPrevPageView = (ImageView) findViewById(R.id.abs_batch_pages_prev_page_view);
        mPrevPageView = (ImageView) findViewById(R.id.abs_batch_pages_prev_page_view);
        mNextPageView = (ImageView) findViewById(R.id.abs_batch_pages_next_page_view);
        mEditDocNameView = findViewById(R.id.abs_batch_pages_doc_name_view);
        mBackView = findViewById(R.id.abs_batch_pages_back_view);
        mPageIndexView = (TextView) findViewById(R.id.abs_batch_pages_page_index_view);
        mDocNameView = (TextView) findViewById(R.id.abs_batch_pages_document_name);
        mPageListViewer = (LockableViewPager) findViewById(R.id.abs_batch_pages_viewer_preview);
        // getPresenter is called once here and its result is cached in mPresenter, so a subclass
        // must be able to return its presenter at this point.
        mPresenter = getPresenter();
        // The panel handlers are field initializers, so they already exist here. Each handler's
        // initViews finds its own views and binds its own clicks. The screen starts in list mode:
        // show sets Mode.VIEW, and the adjustment panel is hidden.
        mPageListControlPanelHandler.initViews();
        mPageAdjustmentControlPanelHandler.initViews();
        mPageListControlPanelHandler.show();
        mPageAdjustmentControlPanelHandler.hidden();
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        mPrevPageView.setOnClickListener(this);
        mNextPageView.setOnClickListener(this);
        mEditDocNameView.setOnClickListener(this);
        mBackView.setOnClickListener(this);
        mPageListViewer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe, or a programmatic setCurrentItem, reports the new position to the
                // presenter before the pagination view is redrawn.
                mPresenter.selectPageIndex(position);
                requestPaginationView();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Only called from initViews; the returned presenter backs every navigation and naming call in
     * this class.
     */
    public abstract AbsBatchPagesPreviewerPresenter getPresenter();

    /**
     * Bottom control panel handlers
     */
    public final PageAdjustmentControlPanelHandler mPageAdjustmentControlPanelHandler =
            new PageAdjustmentControlPanelHandler();
    /**
     * Both handlers are inner classes that use the activity's findViewById, fields and abstract
     * callbacks directly.
     */
    public final PageListControlPanelHandler mPageListControlPanelHandler =
            new PageListControlPanelHandler();

    @Override
    public void onClick(View view) {
        if (isWaitingForShowingWindow()) {
            return;
        }
        switch (view.getId()) {
            case R.id.abs_batch_pages_back_view:
                onBackPressed();
                break;
            case R.id.abs_batch_pages_doc_name_view:
                // The flag is set before the dialog is shown, so repeated taps are ignored.
                // Because the dialog is not cancelable, it closes only through its own buttons.
                setWaitingForShowingWindow(true);
                EnterNameDialog dialog = EnterNameDialog.newInstance(getString(R.string.dialog_enter_name_title_rename), mPresenter.getDocumentName());
                dialog.setCancelable(false);
                dialog.setDialogStateListener(this);
                dialog.setActionListener(new EnterNameDialog.RenameDialogListener() {
                    @Override
                    public void onDialogNameConfirmed(EnterNameDialog dialog, String newName) {
                        // The presenter stores the new name, and the title view is updated
                        // directly with the same text.
                        mPresenter.editDocName(newName);
                        mDocNameView.setText(newName);
                    }
                });
                dialog.show(getSupportFragmentManager(), "EnterNameDialog");
                break;
            case R.id.abs_batch_pages_prev_page_view:
                // The button is a no-op on the first page. Otherwise the presenter moves first and
                // then the pager; the page change also fires onPageSelected, which passes the new
                // position to selectPageIndex and refreshes the pagination view.
                if (!mPresenter.isFirstPage()) {
                    mPresenter.prevPage();
                    mPageListViewer.setCurrentItem(mPageListViewer.getCurrentItem() - 1);
                }
                break;
            case R.id.abs_batch_pages_next_page_view:
                if (!mPresenter.isLastPage()) {
                    mPresenter.nextPage();
                    mPageListViewer.setCurrentItem(mPageListViewer.getCurrentItem() + 1);
                }
                break;
        }
    }

    /**
     * Change edit mode
     */
    public void changeMode(Mode mode) {
        // Only records the mode and changes no views. The panel show methods call this: the list
        // panel sets VIEW and the adjustment panel sets EDIT.
        mMode = mode;
    }

    /**
     * Called by PageListControlPanelHandler
     * when user clicked on the crop button, after swipe is locked
     */
    public abstract void onEditViewClicked();

    /**
     * Called by PageAdjustmentControlPanelHandler
     * when done editing page
     */
    public abstract boolean onEditViewDoneClicked();

    /**
     * Save all pages
     */
    public abstract void onSaveAllClicked();

    @Override
    public void onBackPressed() {
        // While swiping is locked, the screen is in page-adjustment mode, so back acts as a tap on
        // the save view. onEditViewDoneClicked then decides whether to leave edit mode, and the
        // activity stays open.
        if (mPageListViewer.getSwipeLocked()) {
            mPageAdjustmentControlPanelHandler.onClick(mPageAdjustmentControlPanelHandler.getSaveView());
        } else {
            // The caller receives the presenter's current pictures and document name, even though
            // the result code is RESULT_CANCELED.
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra(DOC_PICTURE_LIST_KEY, mPresenter.getDocPictures());
            intent.putExtra(DOC_NAME_KEY, mPresenter.getDocumentName());
            setResult(Activity.RESULT_CANCELED, intent);
            super.onBackPressed();
        }
    }

    /**
     * Page adjustment panel controller
     */
    class PageAdjustmentControlPanelHandler implements View.OnClickListener {
        private RelativeLayout mPageAdjustmentControlPanel;
        private View mSaveView;

        public void initViews() {
            mPageAdjustmentControlPanel = (RelativeLayout) findViewById(R.id.abs_batch_pages_bottom_control_pannel_1);
            mSaveView = findViewById(R.id.abs_batch_pages_bottom_control_pannel_1_save_view);
            bindEvents();
        }

        public void bindEvents() {
            mSaveView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only the save view is handled. If onEditViewDoneClicked returns false, the
            // adjustment panel stays visible.
            if (view.getId() == R.id.abs_batch_pages_bottom_control_pannel_1_save_view) {
                if (onEditViewDoneClicked()) {
                    hidden();
                    mPageListControlPanelHandler.show();
                }
            }
        }

        /**
         * Showing this panel switches the mode to EDIT. Hiding it leaves the mode unchanged until
         * the list panel's show sets VIEW.
         */
        public void show() {
            mPageAdjustmentControlPanel.setVisibility(View.VISIBLE);
            changeMode(Mode.EDIT);
        }

        public void hidden() {
            // INVISIBLE keeps the panel's layout space, unlike GONE.
            mPageAdjustmentControlPanel.setVisibility(View.INVISIBLE);
        }

        public View getSaveView() {
            return mSaveView;
        }
    }

    /**
     * Page list panel controller
     */
    class PageListControlPanelHandler implements View.OnClickListener {
        private RelativeLayout mPageListControlPanel;
        private LinearLayout mCropPageView;
        private View mSaveAllView;
        private RelativeLayout mPaginationView;

        public void initViews() {
            mCropPageView = (LinearLayout) findViewById(R.id.abs_batch_pages_bottom_control_pannel_2_crop_view);
            mPageListControlPanel = (RelativeLayout) findViewById(R.id.abs_batch_pages_bottom_control_pannel_2);
            mSaveAllView = findViewById(R.id.abs_batch_pages_save_all_view);
            mPaginationView = (RelativeLayout) findViewById(R.id.abs_batch_page_pagination_view);
            bindEvents();
        }

        public void bindEvents() {
            mCropPageView.setOnClickListener(this);
            mSaveAllView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.abs_batch_pages_bottom_control_pannel_2_crop_view:
                    // Swiping is locked before the edit starts so the pager stays on the page
                    // being edited. The list panel is then hidden, the subclass prepares the edit,
                    // and the adjustment panel is shown, which sets Mode.EDIT.
                    mPageListViewer.setSwipeLocked(true);
                    hidden();
                    onEditViewClicked();
                    mPageAdjustmentControlPanelHandler.show();
                    break;
                case R.id.abs_batch_pages_save_all_view:
                    onSaveAllClicked();
                    break;
            }
        }

        public void show() {
            mPaginationView.setVisibility(View.VISIBLE);
            mPageListControlPanel.setVisibility(View.VISIBLE);
            // The save-all view is toggled only when mEnableDeleteAction is true; otherwise its
            // visibility is left as it is.
            if (mEnableDeleteAction) {
                mSaveAllView.setVisibility(View.VISIBLE);
            }
            mEditDocNameView.setVisibility(View.VISIBLE);
            changeMode(Mode.VIEW);
        }

        public void hidden() {
            mPaginationView.setVisibility(View.INVISIBLE);
            mPageListControlPanel.setVisibility(View.INVISIBLE);
            if (mEnableDeleteAction) {
                mSaveAllView.setVisibility(View.INVISIBLE);
            }
            mEditDocNameView.setVisibility(View.INVISIBLE);
        }
    }

    protected enum Mode {
        VIEW,
        EDIT
    }


    /**
     * Update pagination view for the current page
     */
    public void requestPaginationView() {
        // The arrows are greyed (#AAAAAA) at either end and white otherwise. This only changes
        // their look; onClick still checks the boundaries itself.
        if (mPresenter.isLastPage()) {
            mNextPageView.setColorFilter(Color.parseColor("#AAAAAA"));
        } else {
            mNextPageView.setColorFilter(Color.parseColor("#ffffff"));
        }

        if (mPresenter.isFirstPage()) {
            mPrevPageView.setColorFilter(Color.parseColor("#AAAAAA"));
        } else {
            mPrevPageView.setColorFilter(Color.parseColor("#ffffff"));
        }

        // The presenter's index is zero-based, so one is added. For example, index 0 of 5 pages
        // shows "1/5".
        mPageIndexView.setText(String.format("%s/%s", mPresenter.getCurrentPageIndex() + 1, mPresenter.getTotalPages()));
    }
    private Handler mBackgroundHandler;

    /**
     * Create background handler
     * @return Handler
     */
    public Handler getBackgroundHandler() {
        // The HandlerThread is created lazily on the first call, and later calls reuse the same
        // thread and handler.
        if (mBackgroundHandler == null) {
            HandlerThread backgroundThread = new HandlerThread("AbsBatchPagesPreviewActivity background");
            backgroundThread.start();
            mBackgroundHandler = new Handler(backgroundThread.getLooper());
        }
        return mBackgroundHandler;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBackgroundHandler != null) {
            // quitSafely, available from API 18, still handles messages that are already due and
            // drops later delayed ones. Older versions use quit, which drops all pending messages.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            // The field is cleared so a later getBackgroundHandler call would start a fresh thread
            // instead of reusing the stopped looper.
            mBackgroundHandler = null;
        }
    }
}
