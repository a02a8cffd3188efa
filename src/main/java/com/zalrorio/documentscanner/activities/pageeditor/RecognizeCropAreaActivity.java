/*
 * Shows a stored page image in a crop view, lets the user mark a region, and hands that region to
 * a presenter for text recognition. initViews builds the presenter with the recognizer type from
 * the intent (LOCAL when absent), reads the page id and name, then posts the page load to a lazily
 * created background thread. The presenter reports back through onLoadDone or onLoadFailed. A tap
 * on the recognize button sends the crop points, and onRecognizeSuccess forwards the text lines to
 * RecognizeResultActivity and closes this screen. Every load and recognize callback hides the
 * loading dialog shown before the request.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.tapi.cam.textrecognizer.TextRecognizer;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.pageeditor.RecognizeCropAreaPresenter;
import com.zalrorio.documentscanner.ui.common.cropview.CropView;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.RecognizeCropAreaViewCallback;
import com.zalrorio.documentscanner.views.common.base.LoadingActivity;

import java.util.ArrayList;

public class RecognizeCropAreaActivity extends LoadingActivity implements View.OnClickListener, RecognizeCropAreaViewCallback {

    /**
     * Intent extra keys. RecognizeResultActivity also reads PAGE_ID_KEY and PAGE_NAME, so changing
     * their values affects both screens.
     */
    public static final String TYPE_RECOGNIZE = "TYPE_RECOGNIZE";
    public static final String PAGE_ID_KEY = "PAGE_ID_KEY";
    public static final String PAGE_NAME = "PAGE_NAME";


    public RecognizeCropAreaPresenter mRecognizeCropAreaPresenter;
    /**
     * -1 means no page id was passed, and the background load is skipped in that case.
     */
    public long pageId = -1;
    private String pageName = "";
    private CropView cropView;
    private TextView mTxtName;

    @Override
    public int getLayoutId() {
        return R.layout.activity_recognize_crop_area;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        TextRecognizer.Type type = (TextRecognizer.Type) getIntent().getSerializableExtra(TYPE_RECOGNIZE);
        if (type == null) {
            type = TextRecognizer.Type.LOCAL;
        }
        mRecognizeCropAreaPresenter = new RecognizeCropAreaPresenter(this, type, this);
        // Views must be looked up before getData, because getData writes the page name into
        // mTxtName.
        funFindViewId();
        showLoadingDialog();
        getData();
        // The load runs on the background HandlerThread, off the UI thread. pageId is already set
        // when the runnable runs, because getData runs before the post.
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                if (pageId != -1) {
                    mRecognizeCropAreaPresenter.load(pageId);
                }
            }
        });
    }

    @Override
    public void onPostCreate() {

    }

    private void funFindViewId() {
        findViewById(R.id.recognize_crop_area_cancel_btn).setOnClickListener(this);
        findViewById(R.id.recognize_crop_area_back_btn).setOnClickListener(this);
        findViewById(R.id.recognize_crop_area_recognize_btn).setOnClickListener(this);
        mTxtName = findViewById(R.id.recognize_crop_area_name_txt);
        cropView = findViewById(R.id.recognize_crop_view);
    }

    private void getData() {
        pageId = getIntent().getLongExtra(PAGE_ID_KEY, -1);
        if (getIntent().getStringExtra(PAGE_NAME) != null) {
            pageName = getIntent().getStringExtra(PAGE_NAME);
            mTxtName.setText(pageName);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recognize_crop_area_cancel_btn:
                finish();
                break;
            case R.id.recognize_crop_area_back_btn:
                finish();
                break;
            case R.id.recognize_crop_area_recognize_btn:
                // An invalid crop shape is rejected with a toast and no loading dialog is shown,
                // so no recognize callback is expected.
                if (cropView.isInvalidShape()) {
                    Toast.makeText(RecognizeCropAreaActivity.this, getString(R.string.error_messgae_cannot_crop_image), Toast.LENGTH_SHORT).show();
                } else {
                    showLoadingDialog();
                    mRecognizeCropAreaPresenter.recognize(cropView.getCropPoints());
                }
                break;
        }
    }

    @Override
    public void onLoadDone(Bitmap bitmap, Point tl, Point tr, Point bl, Point br) {
        cropView.setImageBitmap(bitmap);
        hideLoadingDialog();
    }

    @Override
    public void onLoadFailed() {
        hideLoadingDialog();
    }

    @Override
    public void onRecognizeFailure(Exception e) {
        hideLoadingDialog();
        Log.d("abc", "onRecognizeFailure: " + e);
        Toast.makeText(this, "" + e, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecognizeSuccess(ArrayList<String> result) {
        hideLoadingDialog();
        Intent mIntent = new Intent(RecognizeCropAreaActivity.this, RecognizeResultActivity.class);
        mIntent.putStringArrayListExtra(RecognizeResultActivity.BUNDLE_LIST_STRING_RESULT, result);
        mIntent.putExtra(PAGE_ID_KEY, pageId);
        mIntent.putExtra(PAGE_NAME, pageName);
        startActivity(mIntent);
        // Finishing removes this screen, so going back from the result screen skips the crop step.
        finish();
    }

    private Handler mBackgroundHandler;

    /**
     * Creates one HandlerThread on first use and reuses its handler afterwards; onDestroy stops
     * it.
     */
    private Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            final HandlerThread thread = new HandlerThread("BatchPageRegionAdjustmentActivity background");
            thread.start();
            mBackgroundHandler = new Handler(thread.getLooper());
        }
        return mBackgroundHandler;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBackgroundHandler != null) {
            // quitSafely, available from API 18, lets messages that are already due run before the
            // looper stops. Older versions fall back to quit, which drops pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) mBackgroundHandler.getLooper().quitSafely();
            else mBackgroundHandler.getLooper().quit();
            // Cleared so that a later getBackgroundHandler call would start a fresh thread instead
            // of posting to a stopped looper.
            mBackgroundHandler = null;
        }
    }
}
