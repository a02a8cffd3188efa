/*
 * Lets the user review and edit OCR text page by page before returning it. The launcher passes a
 * list of OCRResult through an intent extra, and the presenter loads it and calls onReady. onReady
 * fills a ViewPager with one fragment per result. Each time the page changes, the text of the page
 * being left is read from its fragment and pushed into the presenter before the new index is
 * selected, so the presenter holds the edited results. Save does the same for the current page and
 * returns the whole list with RESULT_OK. Back returns RESULT_CANCELED.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.pageeditor.OCRRecognitionResultPresenter;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.OCRRecognitionResultCallback;
import com.zalrorio.documentscanner.views.common.base.BaseActivity;
import com.zalrorio.documentscanner.views.pageeditor.adapters.FragmentStateOCRResultAdapter;
import com.zalrorio.documentscanner.views.pageeditor.fragments.OCRPageResultFragment;

import java.util.ArrayList;
import java.util.List;

public class OCRRecognitionResultActivity extends BaseActivity implements View.OnClickListener, OCRRecognitionResultCallback, OCRPageResultFragment.ORCTextResultChangedListener {
    /**
     * The same key carries the list both in the launching intent and in the result intent.
     */
    public final static String ORC_RESULT_KEY = "ORC_RESULT_KEY";
    public final OCRRecognitionResultPresenter mOCRRecognitionResultPresenter = new OCRRecognitionResultPresenter(this);
    public RelativeLayout mPaginationGroupView;
    public FragmentStateOCRResultAdapter mDocFragmentPagerAdapter;
    private ViewPager mPageListViewer;
    private TextView mPageIndexView;
    private ImageView mBackView;
    private ImageView mSaveView;

    ImageView mNextPageView;
    ImageView mPrevPageView;

    /**
     * Starts the screen for a result. On save, the edited list comes back under ORC_RESULT_KEY.
     */
    public static void startActivityForResult(Activity activity, ArrayList<OCRResult> ocrResults, int requestCode) {
        Intent it = new Intent(activity, OCRRecognitionResultActivity.class);
        it.putParcelableArrayListExtra(ORC_RESULT_KEY, ocrResults);
        activity.startActivityForResult(it, requestCode);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_orc_recognition_result;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mPageListViewer = findViewById(R.id.abs_batch_pages_viewer_preview);

        mBackView = findViewById(R.id.orc_recognition_result_back_view);
        mSaveView = findViewById(R.id.orc_recognition_result_save_view);
        mPageIndexView = findViewById(R.id.abs_batch_pages_page_index_view);
        mPaginationGroupView = findViewById(R.id.orc_recognition_result_list_viewer_pagination);

        mPrevPageView = findViewById(R.id.abs_batch_pages_prev_page_view);
        mNextPageView = findViewById(R.id.abs_batch_pages_next_page_view);


        // Without the extra the presenter is never loaded, so onReady is not reached from here.
        final ArrayList<OCRResult> ocrResults = getIntent().getParcelableArrayListExtra(ORC_RESULT_KEY);
        if (ocrResults != null) {
            mOCRRecognitionResultPresenter.load(ocrResults);
        }
    }

    @Override
    public void bindEvents() {
        super.bindEvents();

        mBackView.setOnClickListener(this);
        mSaveView.setOnClickListener(this);
        mPrevPageView.setOnClickListener(this);
        mNextPageView.setOnClickListener(this);


        mPageListViewer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Copies the text of the page being left into the presenter. The copy is skipped
                // when the presenter reports -1 for its current index or when the same page is
                // selected again.
                if (mOCRRecognitionResultPresenter.getCurrentPageIndex() != position && mOCRRecognitionResultPresenter.getCurrentPageIndex() != -1) {
                    OCRResult result = mDocFragmentPagerAdapter.findItem(mOCRRecognitionResultPresenter.getCurrentPageIndex()).getOrcResult();
                    if (result != null) {
                        mOCRRecognitionResultPresenter.update(result);
                    }
                }
                // The index is updated only after that copy, because the copy looks up the old
                // page by the presenter's current index.
                mOCRRecognitionResultPresenter.selectPageIndex(position);
                requestPaginationView();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Hides the pagination bar while the soft keyboard is open and shows it again when the
        // keyboard closes.
        setKeyboardVisibilityListener(new OnKeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (visible) {
                    mPaginationGroupView.setVisibility(View.GONE);
                } else {
                    mPaginationGroupView.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.abs_batch_pages_next_page_view:
                // The arrows only move the pager. The presenter's index changes through
                // onPageSelected, as it does for swipes.
                if (!mOCRRecognitionResultPresenter.isLastPage()) {
                    mPageListViewer.setCurrentItem(mPageListViewer.getCurrentItem() + 1);
                }
                break;

            case R.id.abs_batch_pages_prev_page_view:
                if (!mOCRRecognitionResultPresenter.isFirstPage()) {
                    mPageListViewer.setCurrentItem(mPageListViewer.getCurrentItem() - 1);
                }
                break;

            case R.id.orc_recognition_result_back_view:
                setResult(RESULT_CANCELED);
                onBackPressed();
                break;

            case R.id.orc_recognition_result_save_view:
                // The page on screen has not gone through onPageSelected, so its fragment's text
                // is pushed into the presenter here before the list is collected.
                OCRResult result = mDocFragmentPagerAdapter.findItem(mOCRRecognitionResultPresenter.getCurrentPageIndex()).getOrcResult();
                if (result != null) {
                    mOCRRecognitionResultPresenter.update(result);
                }
                Intent data = new Intent();
                data.putParcelableArrayListExtra(ORC_RESULT_KEY, mOCRRecognitionResultPresenter.getOCRResults());
                setResult(Activity.RESULT_OK, data);
                onBackPressed();
                break;
        }
    }

    @Override
    public void onReady(List<OCRResult> ocrResults) {
        // A new adapter is built from the list the presenter supplies, and the page fragments are
        // hosted by the support fragment manager.
        mDocFragmentPagerAdapter = new FragmentStateOCRResultAdapter(getSupportFragmentManager(), ocrResults);
        mPageListViewer.setAdapter(mDocFragmentPagerAdapter);

        requestPaginationView();
    }

    /**
     * Fragments report text edits as they happen, which keeps the presenter current even between
     * page changes.
     */
    @Override
    public void onOCRResultChanged(OCRResult ocrResult) {
        mOCRRecognitionResultPresenter.update(ocrResult);
    }

    /**
     * Greys out an arrow at either end of the list and shows a 1-based position. For example,
     * index 0 of 3 pages shows "1/3" with the previous arrow grey.
     */
    public void requestPaginationView() {
        if (mOCRRecognitionResultPresenter.isLastPage()) {
            mNextPageView.setColorFilter(Color.parseColor("#AAAAAA"));
        } else {
            mNextPageView.setColorFilter(Color.parseColor("#ffffff"));
        }
        if (mOCRRecognitionResultPresenter.isFirstPage()) {
            mPrevPageView.setColorFilter(Color.parseColor("#AAAAAA"));
        } else {
            mPrevPageView.setColorFilter(Color.parseColor("#ffffff"));
        }
        mPageIndexView.setText(String.format("%s/%s", mOCRRecognitionResultPresenter.getCurrentPageIndex() + 1, mOCRRecognitionResultPresenter.getTotalPages()));
    }
}
