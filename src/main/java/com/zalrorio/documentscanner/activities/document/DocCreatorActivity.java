/*
 * Runs a camera screen with five scanning modes, each shown as a pager fragment with a matching
 * slider entry, and each backed by a TabHandler stored in mTabHandlerMap under its TabIndex.
 * Preview frames, captured pictures, resume events and activity results are forwarded only to the
 * handler whose isTabSelected returns true. Setup is split: initViews builds the camera source and
 * fragments on a background HandlerThread, then hops to the main thread to attach the adapter, run
 * initData and set mSetupDone, and only after that can startCameraIfReady open the camera. The
 * slider and pager are kept in step through onTabSelectedIndex, and the flash choice lives in
 * preferences under "KEY_FLASH_OPTION", read back by CameraSettingHandler.
 */
package com.zalrorio.documentscanner.activities.document;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.vision.Frame;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.core.GarbageCollector;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.ui.common.LockableViewPager;
import com.zalrorio.documentscanner.ui.common.camera.CameraSource;
import com.zalrorio.documentscanner.ui.common.camera.CameraSourcePreview;
import com.zalrorio.documentscanner.ui.common.slider.SliderView;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.views.common.adapters.CustomFragmentPagerAdapter;
import com.zalrorio.documentscanner.views.common.base.BaseFragment;
import com.zalrorio.documentscanner.views.common.base.PermissionsActivity;
import com.zalrorio.documentscanner.views.document.adapters.TabSliderAdapter;
import com.zalrorio.documentscanner.views.document.dialogs.DocCreatorExitConfirmDialog;
import com.zalrorio.documentscanner.views.document.fragments.BookTabFragment;
import com.zalrorio.documentscanner.views.document.fragments.DocCreatorFragment;
import com.zalrorio.documentscanner.views.document.fragments.DocsTabFragment;
import com.zalrorio.documentscanner.views.document.fragments.IDCardScannerTabFragment;
import com.zalrorio.documentscanner.views.document.fragments.OCRTabFragment;
import com.zalrorio.documentscanner.views.document.fragments.QRCodeTabFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listens for clicks itself; bindEvents registers it on the close and flash buttons only.
 */
public class DocCreatorActivity extends PermissionsActivity implements View.OnClickListener {

    public static final String TAG = "DocCreatorActivity";
    /**
     * Public request codes; this class never checks them and only forwards results by code to the
     * selected handler in onActivityResult.
     */
    public static final int REQUEST_CODE_PAGE_BATCH_PREVIEWER = 1;
    public static final int REQUEST_CODE_CREATE_DOCUMENT_FROM_IMPORT_GALLERY = 2;
    public static final int REQUEST_CODE_ID_CARD_PREVIEW = 3;

    public LockableViewPager mLockableViewPager;
    public SliderView mDocTabLayout;
    private ImageView mCloseView;
    public CameraSourcePreview mCameraView;
    public TextView mSelectedTabView;
    public ImageView mFlashView;
    public CameraSource mCameraSource;
    public CameraSettingHandler mCameraSettingHandler = new CameraSettingHandler();
    /**
     * Empty until initData runs, so every loop over it before then does nothing. Keys are TabIndex
     * values, which are also pager and slider positions.
     */
    public HashMap<Integer, TabHandler> mTabHandlerMap = new HashMap<>();
    /**
     * Passes each preview frame to every handler reporting itself selected; onTabSelectedIndex
     * unselects the old tab before selecting the new one.
     */
    private CameraSource.FrameCallback mFrameCallback = new CameraSource.FrameCallback() {
        @Override
        public void onFrameReceived(Frame frame) {
            for (int index : mTabHandlerMap.keySet()) {
                if (mTabHandlerMap.get(index).isTabSelected()) {
                    mTabHandlerMap.get(index).onFrameReceived(frame);
                }
            }
        }
    };
    /**
     * Used to return from the background thread to the UI thread after setup.
     */
    public Handler mMainThread = new Handler(Looper.getMainLooper());
    /**
     * Receives the JPEG bytes requested in takePicture and hands them to the selected handler, the
     * same way frames are routed.
     */
    private CameraSource.PictureCallback mPictureCallback = new CameraSource.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes) {
            for (int index : mTabHandlerMap.keySet()) {
                if (mTabHandlerMap.get(index).isTabSelected()) {
                    mTabHandlerMap.get(index).onPictureTaken(bytes);
                }
            }
        }
    };
    public CustomFragmentPagerAdapter mDocCreatorPagerAdapter;
    /**
     * Set to true only at the end of the main-thread setup step; startCameraIfReady refuses to
     * open the camera while it is false.
     */
    public boolean mSetupDone = false;
    public TabSliderAdapter mTabSliderAdapter;
    /**
     * Created on first use by getBackgroundHandler and shut down in onDestroy.
     */
    private Handler mBackgroundHandler;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, DocCreatorActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mDocTabLayout = findViewById(R.id.document_creator_mode_nav_view);
        mLockableViewPager = findViewById(R.id.document_creator_view_pager);
        mCloseView = findViewById(R.id.document_creator_iv_close_view);
        mCameraView = findViewById(R.id.camera_view);
        mSelectedTabView = findViewById(R.id.document_creator_tv_selected_tab_view);
        mFlashView = findViewById(R.id.document_creator_iv_flash_view);

        // Draws the flash icon from the stored preference before the camera exists.
        mCameraSettingHandler.requestUI();
        mSetupDone = false;
        // The slider and label stay hidden until the slider's item listener runs once and makes
        // them visible.
        mDocTabLayout.setVisibility(View.INVISIBLE);
        mSelectedTabView.setVisibility(View.INVISIBLE);

        // Build the camera source and tab fragments off the main thread, then attach them on the main thread
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                mCameraSource = createCameraSource();
                mDocCreatorPagerAdapter = new CustomFragmentPagerAdapter(getSupportFragmentManager());
                // Each fragment is given the same shared preview view.
                DocsTabFragment docTabFragment = DocsTabFragment.getInstance(mCameraView);
                IDCardScannerTabFragment idCardTabFragment = IDCardScannerTabFragment.getInstance(mCameraView);
                BookTabFragment bookTabFragment = BookTabFragment.getInstance(mCameraView);
                QRCodeTabFragment qrCodeTabFragment = QRCodeTabFragment.getInstance(mCameraView);
                OCRTabFragment ocrTabFragment = OCRTabFragment.getInstance(mCameraView);

                // The order of addFragment defines pager positions and must match TabIndex (ID
                // card 0, docs 1, book 2, QR code 3, OCR 4), or handlers and pages would disagree.
                mDocCreatorPagerAdapter.addFragment(idCardTabFragment);
                mDocCreatorPagerAdapter.addFragment(docTabFragment);
                mDocCreatorPagerAdapter.addFragment(bookTabFragment);
                mDocCreatorPagerAdapter.addFragment(qrCodeTabFragment);
                mDocCreatorPagerAdapter.addFragment(ocrTabFragment);

                // Views and the adapter are touched here on the main thread, 100 ms after the
                // background work posts this.
                mMainThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLockableViewPager.setAdapter(mDocCreatorPagerAdapter);
                        // initData calls setCurrentItem, so it must come after setAdapter.
                        initData();
                        mSetupDone = true;
                        // onResume may already have run and skipped starting the camera because
                        // setup was not done; this call covers that case.
                        startCameraIfReady();
                    }
                }, 100);
            }
        });
    }

    /**
     * Builds one handler per mode, lets each set up its views, fills the slider titles in pager
     * order and starts on the docs tab. The docs handler is selected directly before
     * setCurrentItem, so when the pager reports position 1 onPageSelected finds it already
     * selected and does not select it again.
     */
    public void initData() {
        DocsTabHandler docsTabHandler = new DocsTabHandler(this);
        IdCardTabHandler idCardTabHandler = new IdCardTabHandler(this);
        BookTabHandler bookTabHandler = new BookTabHandler(this);
        QRCodeHandler qrCodeHandler = new QRCodeHandler(this);
        OCRTabHandler ocrTabHandler = new OCRTabHandler(this);
        mTabHandlerMap.put(TabIndex.DOCS, docsTabHandler);
        mTabHandlerMap.put(TabIndex.ID_CARD, idCardTabHandler);
        mTabHandlerMap.put(TabIndex.BOOK, bookTabHandler);
        mTabHandlerMap.put(TabIndex.QR_CODE, qrCodeHandler);
        mTabHandlerMap.put(TabIndex.OCR, ocrTabHandler);

        // HashMap order is not index order; nothing here depends on which handler initializes
        // first.
        for (int index : mTabHandlerMap.keySet()) {
            mTabHandlerMap.get(index).initViews();
        }

        // Title order must match the fragment order added in initViews so slider index equals
        // pager position.
        ArrayList<String> navTitles = new ArrayList<>();
        navTitles.add(getString(R.string.doc_creator_nav_id_card));
        navTitles.add(getString(R.string.doc_creator_nav_docs));
        navTitles.add(getString(R.string.doc_creator_nav_book));
        navTitles.add(getString(R.string.doc_creator_nav_qr_code));
        navTitles.add(getString(R.string.doc_creator_nav_ocr));

        mTabSliderAdapter = new TabSliderAdapter(this, navTitles);
        mDocTabLayout.setAdapter(mTabSliderAdapter);
        mTabHandlerMap.get(TabIndex.DOCS).onTabSelected(TabIndex.DOCS);
        mDocTabLayout.setSelectedIndex(TabIndex.DOCS);
        mLockableViewPager.setCurrentItem(TabIndex.DOCS);
    }

    /**
     * Attaches mFrameCallback so preview frames reach the selected tab; the application context is
     * used rather than the activity.
     */
    public CameraSource createCameraSource() {
        return new CameraSource.Builder(this.getApplicationContext())
                .setFacing(0)
                .setFrameCallback(mFrameCallback)
                .build();
    }

    /**
     * Makes the preview visible and opens the camera only if it is not already open. A failed
     * start is logged and otherwise ignored, so the screen stays up without a preview.
     */
    public void startCamera() {
        if (mCameraView.getVisibility() != View.VISIBLE) {
            mCameraView.setVisibility(View.VISIBLE);
        }
        if (mCameraSource != null) {
            if (mCameraSource.isOpened() == false) {
                try {
                    mCameraView.start(mCameraSource);
                } catch (IOException e) {
                    Log.e(TAG, "Unable to start camera preview", e);
                }
            }
        }
    }

    /**
     * Called on pause; the camera can be restarted later by startCamera.
     */
    public void stopCamera() {
        if (mCameraView != null) {
            mCameraView.stop();
        }
    }

    /**
     * Called from onDestroy as the final camera teardown.
     */
    public void releaseCamera() {
        if (mCameraView != null) {
            mCameraView.release();
        }
    }

    public CameraSource getCameraSource() {
        return mCameraSource;
    }

    @Override
    public void onPause() {
        // The camera is stopped before the framework pause runs.
        stopCamera();
        super.onPause();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_document_creator;
    }

    @Override
    public void onPostCreate() {
    }


    @Override
    public void onResume() {
        super.onResume();
        // Restarts the camera if setup is finished, then resumes only the selected handler.
        startCameraIfReady();
        for (int index : mTabHandlerMap.keySet()) {
            TabHandler tabHandler = mTabHandlerMap.get(index);
            if (tabHandler.isTabSelected()) {
                tabHandler.onResume();
            }
        }
    }

    /**
     * Asks for camera permission on every call, then opens the camera only if permission is
     * granted, the source exists, it is not yet open and the main-thread setup has finished.
     */
    public void startCameraIfReady() {
        requestCameraPermission();
        if (isCameraPermissionGranted()) {
            if (mCameraSource != null) {
                if (mCameraSource.isOpened() == false && mSetupDone) {
                    startCamera();
                }
            }
        }
    }

    /**
     * Applies the stored flash choice first, then requests a capture whose bytes arrive in
     * mPictureCallback. Returns false only when the preview view is null.
     */
    public boolean takePicture() {
        mCameraSettingHandler.setupCamera();
        if (mCameraView == null) {
            return false;
        }
        mCameraSource.takePicture((CameraSource.ShutterCallback) null, mPictureCallback);
        return true;
    }

    @Override
    public void bindEvents() {
        // A slider pick shows the slider and label, refreshes the slider look, switches handlers
        // and moves the pager to the same position for indexes 0 to 4. Any other index moves
        // nothing, and onTabSelectedIndex ignores it.
        mDocTabLayout.setOnItemSelectedListener(new SliderView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                Log.d(TAG, " onItemSelected position " + index);
                mDocTabLayout.setVisibility(View.VISIBLE);
                mSelectedTabView.setVisibility(View.VISIBLE);
                mTabSliderAdapter.updateUI(index);
                onTabSelectedIndex(index);
                if (index == 0) {
                    mLockableViewPager.setCurrentItem(0);
                } else if (index == 1) {
                    mLockableViewPager.setCurrentItem(1);
                } else if (index == 2) {
                    mLockableViewPager.setCurrentItem(2);
                } else if (index == 3) {
                    mLockableViewPager.setCurrentItem(3);
                } else if (index == 4) {
                    mLockableViewPager.setCurrentItem(4);
                }
            }
        });

        mLockableViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected position " + position);
                mDocTabLayout.setSelectedIndex(position);
                TabHandler tabHandler = mTabHandlerMap.get(position);
                if (tabHandler == null || !tabHandler.isTabSelected()) {
                    onTabSelectedIndex(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d(TAG, "state " + state);
            }
        });

        mCloseView.setOnClickListener(this);
        mFlashView.setOnClickListener(this);
    }

    /**
     * Finds the selected handler (the last one found if several report selected), unselects it and
     * selects the new one. An index with no handler, such as -1 or one seen before initData,
     * changes nothing. Picking the already selected tab unselects and reselects it.
     */
    public void onTabSelectedIndex(int newIndex) {
        int oldIndex = -1;
        for (int index : mTabHandlerMap.keySet()) {
            if (mTabHandlerMap.get(index).isTabSelected()) {
                oldIndex = index;
            }
        }
        TabHandler newTab = mTabHandlerMap.get(newIndex);
        if (newTab != null) {
            if (oldIndex != -1) {
                TabHandler oldTab = mTabHandlerMap.get(oldIndex);
                oldTab.onTabUnselected();
            }
            newTab.onTabSelected(newIndex);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.document_creator_iv_close_view:
                onBackPressed();
                break;
            case R.id.document_creator_iv_flash_view:
                // Only saves the toggled preference and redraws the icon; the camera flash itself
                // changes on the next takePicture through setupCamera.
                mCameraSettingHandler.setFlashMode(!mCameraSettingHandler.isFlashEnable());
                mCameraSettingHandler.requestUI();
                break;
        }
    }

    /**
     * Looks up the fragment by pager position and returns null when it is not a
     * DocCreatorFragment.
     */
    public DocCreatorFragment getTab(int index) {
        BaseFragment baseFragment = mDocCreatorPagerAdapter.getItem(index);
        if (baseFragment instanceof DocCreatorFragment) {
            return (DocCreatorFragment) baseFragment;
        }
        return null;
    }

    /**
     * Blocks swiping on both the pager and the slider; while locked, back presses show an exit
     * confirmation instead of leaving.
     */
    public void lockTab() {
        mLockableViewPager.setSwipeLocked(true);
        mDocTabLayout.setSwipeLocked(true);
    }

    public void unLockTab() {
        mLockableViewPager.setSwipeLocked(false);
        mDocTabLayout.setSwipeLocked(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the selected handler sees the result, and it sees it before the framework's own
        // handling.
        for (int index : mTabHandlerMap.keySet()) {
            TabHandler tabHandler = mTabHandlerMap.get(index);
            if (tabHandler.isTabSelected()) {
                tabHandler.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates one HandlerThread on first call and reuses it afterwards; after onDestroy clears the
     * field, a later call would start a new thread.
     */
    public Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread handlerThread = new HandlerThread("DocCreatorActivity background");
            handlerThread.start();
            mBackgroundHandler = new Handler(handlerThread.getLooper());
        }
        return mBackgroundHandler;
    }

    @Override
    public void showLoadingDialog() {
        super.showLoadingDialog();
    }

    @Override
    public void hideLoadingDialog() {
        super.hideLoadingDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCamera();
        if (mBackgroundHandler != null) {
            // From API 18, quitSafely lets messages already due finish before the looper stops;
            // the older quit drops all pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            mBackgroundHandler = null;
        }
        // Every handler is destroyed, not only the selected one. After that the activity is passed
        // to the GarbageCollector and the temporary folder is emptied.
        for (int index : mTabHandlerMap.keySet()) {
            TabHandler tabHandler = mTabHandlerMap.get(index);
            tabHandler.onDestroy();
        }
        GarbageCollector.get().collect(this);
        LocalStorageManager.get().clearTmpFolder();
    }

    @Override
    public void onBackPressed() {
        // The lock set by lockTab is the signal that leaving needs confirmation; the dialog names
        // the selected mode, falling back to the docs label when no handler reports selected.
        if (mLockableViewPager.isSwipeLocked()) {
            setWaitingForShowingWindow(true);
            String tabTitle = getString(R.string.doc_creator_nav_docs);
            String selectedTitle = "Docs";

            for (int position : mTabHandlerMap.keySet()) {
                if (mTabHandlerMap.get(position).isTabSelected()) {
                    if (position == TabIndex.ID_CARD) {
                        selectedTitle = getString(R.string.doc_creator_nav_id_card);
                    } else if (position == TabIndex.DOCS) {
                        selectedTitle = getString(R.string.doc_creator_nav_docs);
                    } else if (position == TabIndex.BOOK) {
                        selectedTitle = getString(R.string.doc_creator_nav_book);
                    } else if (position == TabIndex.QR_CODE) {
                        selectedTitle = getString(R.string.doc_creator_nav_qr_code);
                    } else if (position == TabIndex.OCR) {
                        selectedTitle = getString(R.string.doc_creator_nav_ocr);
                    }
                    tabTitle = selectedTitle;
                }
            }
            DocCreatorExitConfirmDialog docCreatorConfirmDialog = DocCreatorExitConfirmDialog.newInstance(this, tabTitle);
            docCreatorConfirmDialog.setDialogStateListener(this);
            docCreatorConfirmDialog.setCancelable(true);
            docCreatorConfirmDialog.setActionListener(new DocCreatorExitConfirmDialog.ActionListener() {
                @Override
                public void onOkButtonClicked() {
                    // Goes straight to the inherited back behavior so this override does not show
                    // the dialog again.
                    superOnBackPressed();
                }
            });
            docCreatorConfirmDialog.show(getSupportFragmentManager(), DocCreatorExitConfirmDialog.class.getSimpleName());
            return;
        }
        super.onBackPressed();
    }

    /**
     * Gives the dialog's anonymous listener access to the inherited onBackPressed, since super
     * inside an anonymous class refers to that class's own parent.
     */
    public void superOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each value is at once a map key, a pager position and a slider index.
     */
    public interface TabIndex {
        int ID_CARD = 0;
        int DOCS = 1;
        int BOOK = 2;
        int QR_CODE = 3;
        int OCR = 4;
    }

    /**
     * Keeps the flash choice in preferences; mFlashEnable is only a copy refreshed on every read.
     */
    class CameraSettingHandler {
        boolean mFlashEnable = false;

        public void setupCamera() {
            if (mCameraSource != null) {
                // Re-reads the preference at each capture, so a toggle made since the last picture
                // takes effect.
                mFlashEnable = PreferencesHelper.get().getBoolean("KEY_FLASH_OPTION", false);
                if (mFlashEnable) {
                    mCameraSource.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_ON);
                } else {
                    mCameraSource.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                }
            }
        }

        public void requestUI() {
            if (mCameraSettingHandler.isFlashEnable()) {
                mFlashView.setImageDrawable(getResources().getDrawable(R.drawable.document_creator_ic_flash_enable));
            } else {
                mFlashView.setImageDrawable(getResources().getDrawable(R.drawable.document_creator_ic_flash_disable));
            }
        }

        /**
         * Persists the choice only; the camera is not changed until setupCamera runs.
         */
        public void setFlashMode(boolean enable) {
            PreferencesHelper.get().putBoolean("KEY_FLASH_OPTION", enable);
        }

        /**
         * Reads the preference, defaulting to off, and updates the cached field before returning
         * it.
         */
        public boolean isFlashEnable() {
            mFlashEnable = PreferencesHelper.get().getBoolean("KEY_FLASH_OPTION", false);
            return mFlashEnable;
        }
    }
}
