/*
 * Shows one OCR result as a preview image with editable recognized text, and keeps the edited text
 * in OCRPageResultPresenter. The constructor builds the presenter, initViews feeds it the
 * OCRResult parcel from newInstance, and the presenter answers through onReady. getOrcResult and
 * onStop both copy the trimmed text from the EditText into the presenter before reading the
 * result. onStop also reports that result to the host activity, which must implement
 * ORCTextResultChangedListener.
 */
package com.zalrorio.documentscanner.views.pageeditor.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.pageeditor.OCRPageResultPresenter;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.OCRPageResultCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.OCRRecognitionResultCallback;
import com.zalrorio.documentscanner.views.common.base.BaseFragment;

public class OCRPageResultFragment extends BaseFragment implements OCRPageResultCallback {
    private static final String ORC_RESULT_KEY = "ORC_RESULT_KEY";
    private final OCRPageResultPresenter mOCRPageResultPresenter;
    private ImageView mPreviewImage;
    private EditText mETORCResult;
    private ORCTextResultChangedListener mORCTextResultChangedListener;

    public interface ORCTextResultChangedListener
    {
        void onOCRResultChanged(final OCRRecognitionResultCallback.OCRResult mOCRResult);
    }

    public static OCRPageResultFragment newInstance(final OCRRecognitionResultCallback.OCRResult ocrResult)
    {
        final OCRPageResultFragment ocrPageResultFragment = new OCRPageResultFragment();
        final Bundle arguments = new Bundle();
        arguments.putParcelable(ORC_RESULT_KEY, ocrResult);
        ocrPageResultFragment.setArguments(arguments);

        return ocrPageResultFragment;
    }

    public OCRPageResultFragment()
    {
        // Built in the constructor, so the final presenter exists before any lifecycle callback,
        // including the load in initViews.
        mOCRPageResultPresenter = new OCRPageResultPresenter(this);
    }


    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        mORCTextResultChangedListener = (ORCTextResultChangedListener) getActivity();
    }

    @Override
    public int getFragmentLayoutId() {
        return R.layout.fragment_orc_page_result;
    }

    public void initViews(View root, Bundle bundle) {
        mPreviewImage = root.findViewById(R.id.fragment_orc_page_result_preview_image);
        mETORCResult = root.findViewById(R.id.dialog_batch_orc_page_orc_result_view);
        // With no arguments bundle, nothing is loaded and onLoadFailed is not called. With a
        // bundle that lacks the parcel, onLoadFailed runs instead of load.
        if (getArguments() != null)
        {
            OCRRecognitionResultCallback.OCRResult ocrResult = getArguments().getParcelable(ORC_RESULT_KEY);
            if (ocrResult != null) {
                mOCRPageResultPresenter.load(ocrResult);
            }else{
                onLoadFailed();
            }
        }
    }

    @Override
    public void onReady(final Bitmap previewImage, final String orcResult)
    {
        mPreviewImage.setImageBitmap(previewImage);
        mETORCResult.setText(orcResult);
    }

    @Override
    public void onLoadFailed() {

    }

    public OCRRecognitionResultCallback.OCRResult getOrcResult() {
        // Trimming removes only leading and trailing whitespace, so "  total 12\n" is stored as
        // "total 12".
        mOCRPageResultPresenter.updateOrcResult(mETORCResult.getText().toString().trim());
        return mOCRPageResultPresenter.getOCRResult();
    }

    public void bindEvents() {
        super.bindEvents();
    }

    public void onStop() {
        super.onStop();
        mOCRPageResultPresenter.updateOrcResult(mETORCResult.getText().toString().trim());
        OCRRecognitionResultCallback.OCRResult ocrResult = mOCRPageResultPresenter.getOCRResult();
        // The listener is told only when the presenter holds a result. It is the activity that was
        // cast in onActivityCreated.
        if (ocrResult != null) {
            mORCTextResultChangedListener.onOCRResultChanged(ocrResult);
        }
    }
}
