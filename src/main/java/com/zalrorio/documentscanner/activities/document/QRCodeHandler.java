/*
 * Scans camera frames for QR and Data Matrix codes inside the on-screen scan area and shows the
 * chosen code's value in a dialog. onTabSelected must run first, because it fetches the fragment
 * that onFrameReceived and the dialog callbacks use. Each frame is skipped while mFound is set.
 * Otherwise the detected code whose center lies in the scan rectangle and nearest its center is
 * passed to foundBarcode, which sets mFound, stops the camera and shows the result dialog on the
 * main thread. Copy and Close restart the camera and clear mFound so scanning resumes.
 */
package com.zalrorio.documentscanner.activities.document;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.views.document.dialogs.QRCodeResultDialog;
import com.zalrorio.documentscanner.views.document.fragments.QRCodeTabFragment;

class QRCodeHandler extends TabHandler {
    private static final String TAG = "QRCodeHandler";
    /**
     * Built once per handler and limited to the QR and Data Matrix formats by their combined
     * bitmask.
     */
    private final BarcodeDetector mBarcodeDetector;

    public QRCodeTabFragment mQRCodeFragment;
    /**
     * Read on every frame and written from the main-thread dialog callbacks, so it is volatile so
     * that a write on one thread is seen by the other.
     */
    public volatile boolean mFound = false;
    private Handler mMainThread;

    public QRCodeHandler(DocCreatorActivity activity) {
        super(activity, QRCodeHandler.class.getSimpleName());

        mBarcodeDetector =
                new BarcodeDetector.Builder(mDocCreatorActivity)
                        .setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX)
                        .build();

        mMainThread = new Handler(Looper.getMainLooper());

        // When the detector is not operational the user only sees a toast; the handler is still
        // created and detection is still attempted on each frame.
        if (!mBarcodeDetector.isOperational()) {
            Toast.makeText(mDocCreatorActivity,
                    R.string.setup_failed_qrcode_handler, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void initViews() {
        super.initViews();
    }

    @Override
    public void onFrameReceived(Frame frame) {
        super.onFrameReceived(frame);

        if (mFound)
            return;

        final SparseArray<Barcode> barcodes = mBarcodeDetector.detect(frame);

        if (barcodes.size() > 0) {
            Log.d(TAG, "found barcode");

            // Converts the scan area from screen coordinates into frame coordinates, so it can be
            // compared with the detector's bounding boxes.
            Rect rect = getRealScanViewRect(frame.getMetadata().getWidth(),
                    frame.getMetadata().getHeight(),
                    mQRCodeFragment.getScreenWidth(),
                    mQRCodeFragment.getScreenHeight(),
                    mQRCodeFragment.getScanViewRect());

            float centerRectX = rect.centerX();
            float centerRectY = rect.centerY();

            Barcode detectedBarcode = null;
            float smallestDistance = Float.MAX_VALUE;

            for (int i = 0; i < barcodes.size(); ++i) {
                Barcode barcode = barcodes.valueAt(i);

                if (rect.contains((int) barcode.getBoundingBox().centerX(),
                        (int) barcode.getBoundingBox().centerY())) {
                    // keep the barcode whose center is closest to the scan area's center
                    float tmpX = centerRectX - barcode.getBoundingBox().centerX();
                    float tmpY = centerRectY - barcode.getBoundingBox().centerY();

                    // Compares squared distances, which avoids a square root because only the
                    // order matters. E.g. with the area center at (100,100), codes centered at
                    // (110,100) and (100,130) score 100 and 900, so the first wins.
                    float distance = tmpX * tmpX + tmpY * tmpY;

                    // A strict comparison means that on a tie the code met earlier in the array is
                    // kept.
                    if (detectedBarcode == null || distance < smallestDistance) {
                        smallestDistance = distance;
                        detectedBarcode = barcode;
                    }
                }
            }

            // If no code lies inside the scan area, mFound stays false and the next frame is
            // tried.
            if (detectedBarcode != null) {
                foundBarcode(detectedBarcode);
            }
        }
    }

    /**
     * Scales each edge by the frame-to-view ratio per axis. E.g. a 640x480 frame shown on a
     * 1280x960 view gives 0.5 on both axes, so (200,100,600,500) becomes (100,50,300,250); the int
     * casts drop any fraction.
     */
    private Rect getRealScanViewRect(int streamImageWidth, int streamImageHeight,
                                     int viewXContainsStreamX, int viewYContainsStreamY,
                                     Rect scanViewRectFromViewRect) {

        float streamXtoViewRatioX = 1.0f * streamImageWidth / viewXContainsStreamX;
        float streamYtoViewRatioY = 1.0f * streamImageHeight / viewYContainsStreamY;

        return new Rect((int) (scanViewRectFromViewRect.left * streamXtoViewRatioX),
                (int) (scanViewRectFromViewRect.top * streamYtoViewRatioY),
                (int) (scanViewRectFromViewRect.right * streamXtoViewRatioX),
                (int) (scanViewRectFromViewRect.bottom * streamYtoViewRatioY));
    }

    private void foundBarcode(final Barcode barcode) {
        // Set before the post, so frames arriving before the dialog opens are already skipped.
        mFound = true;
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mQRCodeFragment.hideBarcodeScanner();
                mDocCreatorActivity.stopCamera();

                mQRCodeFragment.hiddenCameraFocusView();

                QRCodeResultDialog dialog = QRCodeResultDialog.newInstance(barcode.displayValue, new QRCodeResultDialog.ActionListener() {
                    @Override
                    public void onCopyClicked(String value) {
                        Utils.copyText(mDocCreatorActivity, mDocCreatorActivity.getString(R.string.qrcode_result_label), value);

                        Snackbar.make(getView(), R.string.copy_completed, Snackbar.LENGTH_SHORT).show();
                        mQRCodeFragment.showBarcodeScanner();
                        mDocCreatorActivity.startCamera();

                        mFound = false;
                    }

                    @Override
                    public void onCloseClicked() {
                        mQRCodeFragment.showBarcodeScanner();
                        mDocCreatorActivity.startCamera();

                        mFound = false;
                    }
                });
                // Not cancelable, so only Copy or Close closes the dialog, and both restart the
                // camera and reset mFound.
                dialog.setCancelable(false);

                mDocCreatorActivity.setWaitingForShowingWindow(true);
                dialog.setDialogStateListener(mDocCreatorActivity);
                dialog.show(mDocCreatorActivity.getSupportFragmentManager(),
                        QRCodeResultDialog.class.getSimpleName());
            }
        });
    }

    @Override
    public void onTabSelected(int position) {
        super.onTabSelected(position);

        // Cleared on selection, so scanning resumes even if the tab was left while a result was
        // pending.
        mFound = false;

        // Tab index 3 must hold a QRCodeTabFragment, or the cast throws.
        mQRCodeFragment = (QRCodeTabFragment) mDocCreatorActivity.getTab(3);
        mQRCodeFragment.showBarcodeScanner();
    }

    @Override
    public void onTabUnselected() {
        super.onTabUnselected();

        // The null check covers an unselect that arrives before the tab was ever selected, when no
        // fragment has been fetched yet.
        if (mQRCodeFragment != null) {
            mQRCodeFragment.hideBarcodeScanner();
        }
    }
}
