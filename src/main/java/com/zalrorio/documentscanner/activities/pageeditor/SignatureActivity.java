/*
 * Lets the user draw, pick or photograph a signature for one page, then sends it to
 * SignaturePlaceActivity for placement. Every new signature goes through saveSignatureBitmap on a
 * worker thread, which writes a PNG, adds its path to the list stored under KEY_SAVED_SIGNATURES
 * and records it in selectedPath. The worker then messages mainHandler, which hides the loading
 * dialog and either opens placement (pad) or rebuilds the list and selects the new item (gallery
 * or camera). mainHandler and the list are set up in onPostCreate, so workers must not start
 * before it. A placement result that comes back under the caller's request code is handed up with
 * setResult and the screen finishes.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.ui.common.singnaturemodule.singnaturepad.views.SignaturePad;
import com.zalrorio.documentscanner.utils.FileAndroidUtils;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.utils.StringUtils;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.SignatureItem;
import com.zalrorio.documentscanner.views.common.base.LoadingActivity;
import com.zalrorio.documentscanner.views.common.dialogs.ConfirmDialog;
import com.zalrorio.documentscanner.views.common.dialogs.ProcessingDialog;
import com.zalrorio.documentscanner.views.pageeditor.adapters.SignatureItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles its own buttons and the popup choices, the adapter's select, delete and add callbacks,
 * and the processing dialog's cancel, which stops the workers.
 */
public class SignatureActivity extends LoadingActivity implements View.OnClickListener, SignatureItemAdapter.SignatureItemClickListener,
        ProcessingDialog.ProcessingDialogListener {

    /**
     * Holds the caller's request code, so the placement result that later arrives under the same
     * code can be forwarded.
     */
    public static final String EXTRA_REQUEST_CODE_FOR_RECEIVE_RESULT = "EXTRA_REQUEST_CODE_FOR_RECEIVE_RESULT";
    /**
     * Read in onPostCreate, with -1 when absent, and passed on unchanged to
     * SignaturePlaceActivity.
     */
    public static final String EXTRA_PAGE_ID = "EXTRA_PAGE_ID";

    private ImageView buttonCancel;
    private ImageView buttonOk;
    private ImageView buttonReset;
    private ImageView imageSignature;
    public SignaturePad signaturePad;
    private RecyclerView recyclerViewSignature;
    /**
     * After initData, index 0 holds null and stored signatures follow in stored order, so a newly
     * appended signature is always last; code that walks the list skips the null.
     */
    public List<SignatureItem> list;
    public SignatureItemAdapter adapter;
    private long pageId;
    private PopupWindow popupWindow;
    /**
     * On OK, true saves the pad first; false places the already selected stored file. Selecting an
     * item sets it false and changeToHandWriteMode sets it true again.
     */
    private boolean handWriteMode = true; // true show hand pad, else load image on demand

    /**
     * Built on the main looper in onPostCreate; workers only send it what codes, so all UI
     * follow-up runs on the main thread.
     */
    public Handler mainHandler;
    public static final int MESSAGE_SAVE_BITMAP_FROM_PAD = 0;
    public static final int MESSAGE_LOAD_BITMAP_FROM_GALLERY = 1;
    public static final int MESSAGE_LOAD_BITMAP_FROM_CAMERA = 2;
    /**
     * Sent when an image cannot be read or the save produced an empty path.
     */
    public static final int MESSAGE_ERROR = 9;

    /**
     * Each thread field keeps only the latest worker, so a new request or clearThread can
     * interrupt it.
     */
    private Thread saveBitmapThread;
    private Runnable saveHandDrawBitmapRunnable;

    private Thread loadBitmapFromSourceThread;
    private Runnable loadBitmapFromGalleryRunnable;
    /**
     * Path given to placement: set by saveSignatureBitmap for new signatures (empty if saving
     * failed, which workers report as an error) and by selectItem for stored ones.
     */
    private String selectedPath;

    /**
     * This screen's own request codes; any other code reaching onActivityResult is compared with
     * the caller's.
     */
    public static final int REQUEST_CODE_CHOOSE_IMAGE = 1256;
    public static final int REQUEST_CODE_CAPTURE_IMAGE = 1257;
    public static final int REQUEST_CODE_START_SIGNATURE_REGION_ADJUSTMENT_ACTIVITY = 1258;

    /**
     * The request code is stored as an extra as well as used here, so it can be reused when
     * starting placement and its result matched in onActivityResult.
     */
    public static void startActivityForResult(Activity activity, long pageId, int requestCode) {
        Intent intent = new Intent(activity, SignatureActivity.class);
        intent.putExtra(EXTRA_PAGE_ID, pageId);
        intent.putExtra(EXTRA_REQUEST_CODE_FOR_RECEIVE_RESULT, requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_signature;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        buttonCancel = findViewById(R.id.signature_button_cancel);
        buttonOk = findViewById(R.id.signature_button_ok);
        buttonReset = findViewById(R.id.signature_button_reset);
        imageSignature = findViewById(R.id.signature_draw_view);
        signaturePad = findViewById(R.id.signature_draw_pad);
        recyclerViewSignature = findViewById(R.id.signature_list_signature);
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        buttonCancel.setOnClickListener(this);
        buttonOk.setOnClickListener(this);
        buttonReset.setOnClickListener(this);
    }

    @Override
    public void onPostCreate() {
        initData();
        pageId = getIntent().getLongExtra(EXTRA_PAGE_ID, -1);

        // set black pen for signature
        signaturePad.setPenColor(ContextCompat.getColor(this, R.color.colorSignatureBlack));

        // Each case below first hides the dialog shown when the work began.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // A pad save goes straight to placement, while imports below only reload and
                    // select the new item, leaving the user to press OK.
                    case MESSAGE_SAVE_BITMAP_FROM_PAD: {
                        hideLoadingDialog();
                        startSignaturePlaceActivity();
                        break;
                    }

                    case MESSAGE_LOAD_BITMAP_FROM_GALLERY: {
                        hideLoadingDialog();
                        reloadOnNewImported();
                        break;
                    }

                    case MESSAGE_LOAD_BITMAP_FROM_CAMERA: {
                        hideLoadingDialog();
                        reloadOnNewImported();
                        break;
                    }

                    case MESSAGE_ERROR: {
                        hideLoadingDialog();
                        Toast.makeText(SignatureActivity.this, "An error occurred.", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        };
    }

    /**
     * Reads the caller's code again (-1 if missing) so placement answers under it and the default
     * branch of onActivityResult forwards that answer.
     */
    public void startSignaturePlaceActivity() {
        Intent i = getIntent();
        int resultRequestCode = -1;
        if (i != null) {
            resultRequestCode = i.getIntExtra(EXTRA_REQUEST_CODE_FOR_RECEIVE_RESULT, -1);
        }

        SignaturePlaceActivity.startActivityForResult(this, pageId, selectedPath, resultRequestCode);
    }

    /**
     * Rebuilds the list and adapter from the preference on each call, which is how
     * reloadOnNewImported sees a path just appended. Example: stored paths a and b give [null, a,
     * b].
     */
    private void initData() {
        list = new ArrayList<>();
        List<String> paths = StringUtils.parsePath(PreferencesHelper.get().getString("KEY_SAVED_SIGNATURES", ""));
        for (String path : paths) {
            list.add(new SignatureItem(path));
        }
        adapter = new SignatureItemAdapter(list, this);
        recyclerViewSignature.setAdapter(adapter);
        list.add(0, null);
    }

    /**
     * Only when nothing is stored, writes three paths under the external storage root, 1.png to
     * 3.png, each followed by ";".
     */
    private void dumpSign() {
        if (!PreferencesHelper.get().getString("KEY_SAVED_SIGNATURES", "").isEmpty()) return;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            s.append(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + (i + 1) + ".png");
            s.append(";");
        }
        PreferencesHelper.get().putString("KEY_SAVED_SIGNATURES", s.toString());
    }

    /**
     * On KitKat and later the popup is placed at the bottom of the window with a y offset of
     * window height minus the list's top, so it ends just above the list; e.g. height 1920 and top
     * 1600 give 320. Older versions drop it below the anchor instead.
     */
    private void showMenuPopUpWindow(View anchor) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.layout_new_signature, null);
        view.findViewById(R.id.signature_add_camera).setOnClickListener(this);
        view.findViewById(R.id.signature_add_hand).setOnClickListener(this);
        view.findViewById(R.id.signature_add_photo).setOnClickListener(this);
        Rect r = new Rect();
        recyclerViewSignature.getGlobalVisibleRect(r);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, getWindow().getDecorView().getHeight() - r.top);
        } else {
            popupWindow.showAsDropDown(anchor, anchor.getWidth() - popupWindow.getWidth(), 0);
        }
    }

    // Hide popup window
    private void dismissMenuPopUp() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    // Save bitmap and add its path to the saved signatures
    public void saveSignatureBitmap(Bitmap bitmap) {
        String savedPath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SIGNATURE, bitmap,
                new LocalStorageManager.Config(Bitmap.CompressFormat.PNG));
        List<String> list = StringUtils.parsePath(PreferencesHelper.get().getString("KEY_SAVED_SIGNATURES", ""));
        list.add(savedPath);
        selectedPath = savedPath;
        if (!savedPath.isEmpty()) PreferencesHelper.get().putString("KEY_SAVED_SIGNATURES", StringUtils.encodePaths(list));
    }

    // Save signature from hand pad
    public void saveSignatureFromPad() {
        // Called from the pad worker thread, not the main thread.
        Bitmap signatureBitmap = signaturePad.getTransparentSignatureBitmap(true);
        // save signature
        saveSignatureBitmap(signatureBitmap);
    }

    /**
     * In image mode the selected file already exists on disk, so placement can start without a
     * save step.
     */
    private void performSaveSignature() {
        if (handWriteMode) {
            showLoadingDialog();
            performSaveHandwrittenSignature();
        }
        else {
            showLoadingDialog();
            startSignaturePlaceActivity();
        }
    }

    /**
     * Gallery imports arrive here after region adjustment; the adjusted image is read downscaled,
     * stored as a new signature copy, and reported as GALLERY or ERROR.
     */
    private void performSaveSignatureFromGallery(String imagePath) {
        showLoadingDialog();

        loadBitmapFromGalleryRunnable = new Runnable() {
            @Override
            public void run() {
                Bitmap temp = LocalStorageManager.get().readImageDownscaled(imagePath);
                if (temp != null) {
                    saveSignatureBitmap(temp);
                    mainHandler.sendEmptyMessage(!selectedPath.isEmpty() ? MESSAGE_LOAD_BITMAP_FROM_GALLERY : MESSAGE_ERROR);
                } else {
                    mainHandler.sendEmptyMessage(MESSAGE_ERROR);
                }
            }
        };

        // interrupt only sets the old thread's flag; its runnable does not check it, so it can
        // still finish and post its own message.
        if (loadBitmapFromSourceThread != null) {
            loadBitmapFromSourceThread.interrupt();
        }

        loadBitmapFromSourceThread = new Thread(loadBitmapFromGalleryRunnable);
        loadBitmapFromSourceThread.start();
    }

    public void performSaveSignatureFromCamera(String imagePath) {
        showLoadingDialog();

        // Camera imports reuse the gallery runnable field and share loadBitmapFromSourceThread, so
        // a camera import interrupts a pending gallery import and the reverse; the full-size image
        // is read here, not a downscaled one.
        loadBitmapFromGalleryRunnable = new Runnable() {
            @Override
            public void run() {
                Bitmap temp = LocalStorageManager.get().readImage(imagePath);
                if (temp != null) {
                    saveSignatureBitmap(temp);
                    mainHandler.sendEmptyMessage(!selectedPath.isEmpty() ? MESSAGE_LOAD_BITMAP_FROM_CAMERA : MESSAGE_ERROR);
                } else {
                    mainHandler.sendEmptyMessage(MESSAGE_ERROR);
                }
            }
        };

        if (loadBitmapFromSourceThread != null) {
            loadBitmapFromSourceThread.interrupt();
        }

        loadBitmapFromSourceThread = new Thread(loadBitmapFromGalleryRunnable);
        loadBitmapFromSourceThread.start();
    }

    /**
     * The pad is read and saved off the main thread; success leads to placement through
     * MESSAGE_SAVE_BITMAP_FROM_PAD.
     */
    private void performSaveHandwrittenSignature() {
        if (saveBitmapThread != null) {
            saveBitmapThread.interrupt();
        }

        saveHandDrawBitmapRunnable = new Runnable() {
            @Override
            public void run() {
                saveSignatureFromPad();
                mainHandler.sendEmptyMessage(!selectedPath.isEmpty() ? MESSAGE_SAVE_BITMAP_FROM_PAD : MESSAGE_ERROR);
            }
        };

        saveBitmapThread = new Thread(saveHandDrawBitmapRunnable);
        saveBitmapThread.start();
    }

    /**
     * Opens the system chooser for any image type; the answer returns under
     * REQUEST_CODE_CHOOSE_IMAGE.
     */
    private void requestSignatureFromImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE_CHOOSE_IMAGE);
    }

    /**
     * A chosen picture goes to region adjustment first; its result path returns under
     * SIGNATURE_PATH_KEY and is then imported.
     */
    private void loadChosenImage(String path) {
        setWaitingForShowingWindow(true);
        SignatureRegionAdjustmentActivity.startActivityForResult(this, path,
                REQUEST_CODE_START_SIGNATURE_REGION_ADJUSTMENT_ACTIVITY);
    }

    /**
     * Rewrites the preference from the in-memory list, skipping the null at index 0, so stored
     * order matches what is shown after a delete.
     */
    public void updateSignatures() {
        ArrayList<String> paths = new ArrayList<>();
        for (SignatureItem i : list) {
            if (i != null) paths.add(i.getPath());
        }
        PreferencesHelper.get().putString("KEY_SAVED_SIGNATURES", StringUtils.encodePaths(paths));
    }

    /**
     * Popup choices dismiss the popup before acting; reset clears only the pad strokes.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.signature_button_cancel:
                onBackPressed();
                break;

            case R.id.signature_button_ok:
                performSaveSignature();
                break;

            case R.id.signature_button_reset:
                signaturePad.clear();
                break;

            case R.id.signature_add_camera:
                dismissMenuPopUp();
                SignatureCaptureActivity.start(this, REQUEST_CODE_CAPTURE_IMAGE);
                break;

            case R.id.signature_add_hand:
                dismissMenuPopUp();
                changeToHandWriteMode();
                break;

            case R.id.signature_add_photo:
                dismissMenuPopUp();
                requestSignatureFromImage();
                break;
        }
    }

    /**
     * Clears every item's selection flag and redraws; the null entry is skipped.
     */
    private void deselectAll() {
        for (SignatureItem i: list) {
            if (i != null) i.setSelected(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the preview image and shows the pad again; strokes already on the pad are kept.
     */
    public void changeToHandWriteMode() {
        handWriteMode = true;
        imageSignature.setImageBitmap(null);
        buttonReset.setVisibility(View.VISIBLE);
        imageSignature.setVisibility(View.INVISIBLE);
        signaturePad.setVisibility(View.VISIBLE);
        deselectAll();
        signaturePad.setPenColor(ContextCompat.getColor(this, R.color.colorSignatureBlack));
    }

    @Override
    public void onAddSignatureClicked(View anchor) {
        showMenuPopUpWindow(anchor);
    }

    /**
     * On OK the pad is cleared before the listener runs, so the next selection starts with an
     * empty pad; cancel changes nothing.
     */
    private void showDiscardAlertDialog(OnDiscardListener listener) {
        final ConfirmDialog idDialog = ConfirmDialog.newInstance(
                getResources().getString(R.string.signature_discard),
                getResources().getString(R.string.signature_discard_message));
        idDialog.setDialogStateListener(this);
        idDialog.setActionListener(new ConfirmDialog.ActionListener() {
            @Override
            public void onOkButtonClicked() {
                signaturePad.clear();
                if (listener != null) listener.onDiscardConfirmed();
            }

            @Override
            public void onCancelButtonClicked() {

            }
        });
        idDialog.show(getSupportFragmentManager(), ConfirmDialog.class.getSimpleName());
    }

    @Override
    public void onSignatureClicked(SignatureItem signatureItem, int position) {
        if (signaturePad.isEmpty()) {
            this.handWriteMode = false;
            selectItem(signatureItem, position);
        } else {
            showDiscardAlertDialog(new OnDiscardListener() {
                @Override
                public void onDiscardConfirmed() {
                    handWriteMode = false;
                    selectItem(signatureItem, position);
                }
            });
        }
    }

    @Override
    public void onSignatureDeleteClicked(SignatureItem signatureItem, int position) {
        final ConfirmDialog idDialog = ConfirmDialog.newInstance(
                getResources().getString(R.string.dialog_delete_title),
                getResources().getString(R.string.dialog_delete_signature_message), false);
        idDialog.setActionListener(new ConfirmDialog.ActionListener() {
            @Override
            public void onOkButtonClicked() {
                if (signatureItem.isSelected()) changeToHandWriteMode();
                LocalStorageManager.get().deleteFile(signatureItem.getPath());
                list.remove(signatureItem);
                updateSignatures();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelButtonClicked() {

            }
        });
        idDialog.show(getSupportFragmentManager(), ConfirmDialog.class.getSimpleName());
    }

    /**
     * The save appended the new path, so after initData it is the last index; e.g. [null, a, b, c]
     * selects index 3. Going through onSignatureClicked still asks before discarding pad strokes.
     */
    public void reloadOnNewImported() {
        initData();
        onSignatureClicked(list.get(list.size() - 1), list.size() - 1);
    }

    /**
     * The flag is set on the entry at position while the path comes from the given item; OK in
     * image mode then places selectedPath.
     */
    public void selectItem(SignatureItem signatureItem, int position) {
        list.get(position).setSelected(true);
        showSelectedSignature(signatureItem.getPath());
        selectedPath = signatureItem.getPath();
        adapter.notifyDataSetChanged();
    }

    /**
     * Show selected signature
     * @param url Path to selected signature
     */
    private void showSelectedSignature(String url) {
        // Hiding reset
        buttonReset.setVisibility(View.INVISIBLE);
        // Hiding the signature pad
        signaturePad.setVisibility(View.INVISIBLE);
        // Showing the signature image
        imageSignature.setVisibility(View.VISIBLE);
        // load image from disk
        imageSignature.setImageBitmap(LocalStorageManager.get().readImage(url));
    }

    /**
     * Both show and hide go through the same view queue on the UI thread, so a hide posted after a
     * show also runs after it.
     */
    @Override
    public void showLoadingDialog() {
        buttonCancel.post(new Runnable() {
            @Override
            public void run() {
                superShowLoadingDialog();
            }
        });
    }

    @Override
    public void hideLoadingDialog() {
        buttonCancel.post(new Runnable() {
            @Override
            public void run() {
                superHideLoadingDialog();
            }
        });
    }

    /**
     * Inside an anonymous Runnable super means the Runnable's parent, so these wrappers give the
     * posted runnables the base implementation.
     */
    public void superShowLoadingDialog() {
        super.showLoadingDialog();
    }

    public void superHideLoadingDialog() {
        super.hideLoadingDialog();
    }

    @Override
    public void onProcessingDialogCancelRequested() {
        clearThread();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CHOOSE_IMAGE:
                // A cancelled chooser returns no data or no URI.
                if (data == null || data.getData() == null) {
                    Toast.makeText(this, R.string.signature_no_image_chosen, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The content URI is turned into a file path before region adjustment.
                loadChosenImage(FileAndroidUtils.getRealImagePath(this, data.getData()));
                break;

            case REQUEST_CODE_CAPTURE_IMAGE:
                // The camera import is posted to run later on the UI thread; success breaks to
                // super, any other result returns without it.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    buttonCancel.post(new Runnable() {
                        @Override
                        public void run() {
                            performSaveSignatureFromCamera(data.getStringExtra("EXTRA_CAPTURED_IMAGE_PATH"));
                        }
                    });
                    break;
                }
                return;

            case REQUEST_CODE_START_SIGNATURE_REGION_ADJUSTMENT_ACTIVITY:
                // Region adjustment always returns without calling super.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    performSaveSignatureFromGallery(data.getStringExtra("SIGNATURE_PATH_KEY"));
                }
                return;

            // Any other code is forwarded only when it equals the caller's stored code, which is
            // the code placement was started with.
            default:
                Intent i = getIntent();
                if (i != null && i.hasExtra(EXTRA_REQUEST_CODE_FOR_RECEIVE_RESULT)) {
                    int intendedRequestCode = i.getIntExtra(EXTRA_REQUEST_CODE_FOR_RECEIVE_RESULT, -1);
                    if (intendedRequestCode == requestCode) {
                        setResult(resultCode, data);
                        finish();
                        return;
                    }
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Interrupts both workers and drops the references so later requests start fresh.
     */
    private void clearThread() {
        if (saveBitmapThread != null) {
            saveBitmapThread.interrupt();
            saveBitmapThread = null;
        }

        if (loadBitmapFromSourceThread != null) {
            loadBitmapFromSourceThread.interrupt();
            loadBitmapFromSourceThread = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops workers after the base teardown so they do not keep running with this screen gone.
        clearThread();
    }

    /**
     * Callback for a confirmed discard, used to select a signature once the pad has been cleared.
     */
    private interface OnDiscardListener {
        void onDiscardConfirmed();
    }
}
