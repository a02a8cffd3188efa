/*
 * Lets the user rename one document and rearrange its pages by dragging thumbnails. The document
 * id arrives as an intent extra. The presenter loads the pages on a background HandlerThread and
 * calls onDataLoaded, which fills the dragger view with one item per page, each with its position
 * in the loaded list as its id. Saving reads the ids back in their dragged order, gives them to
 * the presenter, and finishes with RESULT_OK. Back navigation finishes with RESULT_CANCELED.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.pageeditor.ReorderPagesPresenter;
import com.zalrorio.documentscanner.ui.common.ImageDraggerView;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.ReorderPageViewCallback;
import com.zalrorio.documentscanner.views.common.base.LoadingActivity;
import com.zalrorio.documentscanner.views.common.dialogs.EnterNameDialog;

import java.util.ArrayList;
import java.util.List;

public class ReorderPagesActivity extends LoadingActivity implements View.OnClickListener, ReorderPageViewCallback {
    public ReorderPagesPresenter mReorderPagesPresenter;


    private TextView mTotalPagesView;
    public TextView mDocNameView;
    private ImageDraggerView mPageDraggerView;
    private ImageView mBackView, mEditDocNameView, mSaveView;
    private Handler mBackgroundHandler;
    /**
     * Intent extra for the document id; a missing extra reaches the presenter as -1.
     */
    public static String DOC_ID_KEY = "DOC_ID_KEY";

    @Override
    public int getLayoutId() {
        return R.layout.activity_reorder_pages;
    }

    @Override
    public void onPostCreate() {
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mTotalPagesView = findViewById(R.id.reorder_pages_total_pages_view);
        mBackView = findViewById(R.id.recorder_pages_back_view);
        mEditDocNameView = findViewById(R.id.reorder_pages_edit_view);
        mSaveView = findViewById(R.id.reorder_pages_save_view);
        mPageDraggerView = findViewById(R.id.reorder_pages_page_dragger_view);
        mDocNameView = findViewById(R.id.recorder_pages_doc_name_view);
        // The presenter is created before the load is posted, since the runnable calls it on the
        // background thread.
        mReorderPagesPresenter = new ReorderPagesPresenter(this, this, getIntent().getLongExtra(DOC_ID_KEY, -1));
        showLoadingDialog();
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                mReorderPagesPresenter.load();
            }
        });
    }

    @Override
    public void bindEvents() {
        mBackView.setOnClickListener(this);
        mEditDocNameView.setOnClickListener(this);
        mSaveView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (isWaitingForShowingWindow()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.recorder_pages_back_view) {
            onBackPressed();
        } else if (id == R.id.reorder_pages_edit_view) {
            // Set before the dialog is shown so the guard at the top of onClick drops further
            // taps. The activity is passed as the dialog's state listener.
            setWaitingForShowingWindow(true);
            EnterNameDialog enterNameDialog = EnterNameDialog.newInstance(getString(R.string.dialog_enter_name_title_rename), mReorderPagesPresenter.getDocument().getName());
            enterNameDialog.setDialogStateListener(this);
            enterNameDialog.setActionListener(new EnterNameDialog.RenameDialogListener() {
                @Override
                public void onDialogNameConfirmed(EnterNameDialog dialog, String responseNewName) {
                    // The title only changes when the presenter accepts the new name.
                    if (mReorderPagesPresenter.editDocumentName(responseNewName)) {
                        mDocNameView.setText(responseNewName);
                    }
                }
            });
            enterNameDialog.show(getSupportFragmentManager(), "EnterNameDialog");
        } else if (id == R.id.reorder_pages_save_view) {
            // The ids are the original page positions in their current on-screen order, e.g.
            // dragging the third of three pages to the front gives [2, 0, 1].
            ArrayList<Integer> orderData = new ArrayList<Integer>();
            for (ImageDraggerView.Item item : mPageDraggerView.getItemList()) {
                orderData.add(item.getID());
            }
            // save is called directly on the UI thread, not through the background handler. The
            // result is set before finish so the caller receives it.
            mReorderPagesPresenter.save(orderData);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDataLoaded() {
        hideLoadingDialog();
        List<PageItem> pageItems = mReorderPagesPresenter.getPageItemList();
        // The total-pages string is formatted with the page count, e.g. a five-page document
        // passes 5 as its argument.
        mTotalPagesView.setText(getString(R.string.activity_reorder_pages_total_pages, pageItems.size()));
        ArrayList<ImageDraggerView.Item> itemList = new ArrayList<>();
        for (int i = 0; i < pageItems.size(); i++) {
            // Item id i is the page's index in the presenter list, which is the value save later
            // sends back.
            itemList.add(new ImageDraggerView.Item(i, pageItems.get(i).getPreview()));
        }
        mPageDraggerView.setItemList(itemList);
        mDocNameView.setText(mReorderPagesPresenter.getDocument().getName());
    }

    @Override
    public void onDataLoadFailed() {
        hideLoadingDialog();
    }

    /**
     * Lazily starts one HandlerThread and reuses its handler; onDestroy stops its looper and
     * clears the field.
     */
    private Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            final HandlerThread thread = new HandlerThread("ReorderPagesActivity background");
            thread.start();
            mBackgroundHandler = new Handler(thread.getLooper());
        }
        return mBackgroundHandler;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBackgroundHandler != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) mBackgroundHandler.getLooper().quitSafely();
            else mBackgroundHandler.getLooper().quit();
            mBackgroundHandler = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed finishes the activity. The back icon also routes here, so
        // it reports cancellation too.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
