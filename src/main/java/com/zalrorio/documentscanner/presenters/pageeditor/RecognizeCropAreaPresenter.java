/*
 * Loads one page's mixed image, offers its full bounds as the starting crop, and runs text
 * recognition on a quadrilateral chosen by the user, saving the recognized lines onto the page.
 * load must succeed before recognize, because recognize crops previewImage and writes to
 * mCurrentPage, both of which load fills. The recognizer is built once, in the constructor, from
 * the type given there. Load results are posted on the main thread; recognition results reach the
 * view from the recognizer's listener.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.android.tapi.cam.textrecognizer.TextBlock;
import com.android.tapi.cam.textrecognizer.TextRecognizer;
import com.zalrorio.documentscanner.CamScannerApplication;
import com.zalrorio.documentscanner.model.core.Authentication;
import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.core.ImageEditor;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.ui.common.cropview.CropPoint;
import com.zalrorio.documentscanner.utils.FileAndroidUtils;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.RecognizeCropAreaViewCallback;
import com.garterix.lib.page.detection.PagePoint;
import com.garterix.lib.page.detection.PageRegion;

import java.util.ArrayList;
import java.util.List;

public class RecognizeCropAreaPresenter {
    public final DocumentManager mDocumentManager;
    public RecognizeCropAreaViewCallback mViewCallback;
    public Page mCurrentPage;
    public Bitmap previewImage;
    private Handler mMainThread = new Handler(Looper.getMainLooper());
    public TextRecognizer mTextRecognizer;
    private TextRecognizer.Type typeRecognize;

    public RecognizeCropAreaPresenter(Context context, TextRecognizer.Type typeRecognize, RecognizeCropAreaViewCallback viewCallback) {
        mViewCallback = viewCallback;
        this.typeRecognize = typeRecognize;
        mDocumentManager = new DocumentManager(context);
        createTextRecognizer();
    }

    private void createTextRecognizer() {
        mTextRecognizer = new TextRecognizer.Builder(typeRecognize).setLanguageList(PreferencesHelper.get().getSelectedLanguages()).build();
    }

    public void load(final long pageId) {
        if (loadPage(pageId)) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    // The initial crop is the whole image: for an 800x600 bitmap the corners are
                    // (0,0), (800,0), (800,600) and (0,600), in top-left, top-right, bottom-right,
                    // bottom-left order.
                    mViewCallback.onLoadDone(previewImage, new Point(0, 0), new Point(previewImage.getWidth(), 0),
                            new Point(previewImage.getWidth(), previewImage.getHeight()), new Point(0, previewImage.getHeight()));
                }
            });
        } else {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mViewCallback.onLoadFailed();
                }
            });
        }
    }

    private boolean loadPage(long pageId) {
        mCurrentPage = mDocumentManager.getPage(pageId);
        // Fails on an unknown id, or when the mixed image file is not on disk, before any decode
        // is tried.
        if (mCurrentPage == null || !FileAndroidUtils.exist(mCurrentPage.getMixedImagePath())) {
            return false;
        }
        previewImage = LocalStorageManager.get().readImage(mCurrentPage.getMixedImagePath());
        return previewImage != null;
    }

    public void recognize(CropPoint[] cropPoints) {
        // cropPoints needs at least four entries, read as the four PageRegion corners in array
        // order. The crop is taken from previewImage, so load must have succeeded first.
        mTextRecognizer.process(ImageEditor.crop(CamScannerApplication.getContext(), previewImage, new PageRegion(new PagePoint(cropPoints[0].x, cropPoints[0].y), new PagePoint(cropPoints[1].x, cropPoints[1].y), new PagePoint(cropPoints[2].x, cropPoints[2].y), new PagePoint(cropPoints[3].x, cropPoints[3].y)), true), new TextRecognizer.OnRecognitionListener() {
            @Override
            public void onSuccess(List<TextBlock> blocks) {
                // Only the COULD type counts toward OCR usage, and only on a successful result.
                if(mTextRecognizer.getType() == TextRecognizer.Type.COULD) Authentication.getInstance().increaseOCRUsingTime();
                ArrayList<String> list = new ArrayList<>();
                for (TextBlock block : blocks) {
                    list.add(block.getText());
                }
                // The text is set on mCurrentPage before storing, so it stays in memory even if
                // updatePage fails.
                mCurrentPage.setOrcTextList(list);
                if (mDocumentManager.updatePage(mCurrentPage)) {
                    mViewCallback.onRecognizeSuccess(list);
                } else {
                    mViewCallback.onRecognizeFailure(new Exception("save to database failed"));
                }
            }

            @Override
            public void onFailure(Exception e) {
                mViewCallback.onRecognizeFailure(e);
            }
        });
    }

    /**
     * Changes only the stored field; createTextRecognizer reads it but is called only from the
     * constructor.
     */
    public void setTypeRecognize(TextRecognizer.Type typeRecognize) {
        this.typeRecognize = typeRecognize;
    }
}
