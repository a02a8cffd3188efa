/*
 * Tests put a generated QR code or Data Matrix picture in front of the camera with
 * TestData.useCameraImage, open the creator on its QR tab, and wait until the QRCodeResultDialog
 * fragment is attached with its view built. The decoded text in the dialog must equal the encoded
 * string. The QR test also presses copy and reads the clipboard back, and it screenshots the
 * dialog window. codePicture turns a ZXing BitMatrix into a camera-sized bitmap, one pixel per
 * matrix cell.
 */
package com.zalrorio.documentscanner.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.document.DocCreatorActivity;
import com.zalrorio.documentscanner.views.document.dialogs.QRCodeResultDialog;

import org.junit.Test;

/** A QR code or Data Matrix in front of the camera, on the QR tab, opens the result dialog; copy fills the clipboard. */
public class QrCodeTest extends CreatorTestCase {

    @Test
    public void qrCodeShownAndCopied() throws Exception {
        String text = "https://example.org/scan?id=42";
        // The writer returns a 240x240 matrix. The picture is registered before openQrTab, so the
        // camera already has it when the tab opens.
        TestData.useCameraImage(codePicture(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)));
        DocCreatorActivity creator = openQrTab();

        // waitForResult returns only once the dialog has its view, so the findViewById calls below
        // never run on a null view.
        QRCodeResultDialog dialog = waitForResult(creator);
        TextView content = dialog.getView().findViewById(R.id.qrcode_result_dialog_content_txt);
        assertEquals(text, content.getText().toString());
        screenshotDialog(dialog, "qr-result.png");

        // idle runs the main looper so that the copy click's clipboard write is done before the
        // clip is read.
        dialog.getView().findViewById(R.id.qrcode_result_dialog_copy_btn).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) creator.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void dataMatrixShown() throws Exception {
        String text = "DM-2024-0815";
        TestData.useCameraImage(codePicture(new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 200, 200)));
        DocCreatorActivity creator = openQrTab();

        QRCodeResultDialog dialog = waitForResult(creator);
        TextView content = dialog.getView().findViewById(R.id.qrcode_result_dialog_content_txt);
        assertEquals(text, content.getText().toString());
    }

    private DocCreatorActivity openQrTab() throws Exception {
        DocCreatorActivity creator = openCreator().get();
        selectTab(creator, DocCreatorActivity.TabIndex.QR_CODE);
        return creator;
    }

    private QRCodeResultDialog waitForResult(final DocCreatorActivity creator) throws Exception {
        // The fragment can be found by its tag before onCreateView has run, so the view is checked
        // as well.
        settle(() -> findDialog(creator) != null && findDialog(creator).getView() != null);
        return findDialog(creator);
    }

    private static QRCodeResultDialog findDialog(DocCreatorActivity creator) {
        // The dialog is looked up by the tag equal to its simple class name. If it is not shown
        // yet, the tag finds null and the cast passes null through.
        Fragment fragment = creator.getSupportFragmentManager().findFragmentByTag(QRCodeResultDialog.class.getSimpleName());
        return (QRCodeResultDialog) fragment;
    }

    /** The code, scaled up with a white quiet zone, in the middle of a grey 800x600 picture. */
    private static Bitmap codePicture(BitMatrix matrix) {
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(120, 120, 120));
        // The larger side centres the code. For a 240x240 matrix, left = (800 - 240) / 2 = 280 and
        // top = (600 - 240) / 2 = 180.
        int size = Math.max(matrix.getWidth(), matrix.getHeight());
        int left = (800 - size) / 2;
        int top = (600 - size) / 2;
        // Looping from -20 to size + 20 draws a 20-pixel white quiet zone around the code. For 240
        // cells that covers picture columns 260 to 539, inside the 800-pixel width.
        for (int y = -20; y < matrix.getHeight() + 20; y++) {
            for (int x = -20; x < matrix.getWidth() + 20; x++) {
                // The bounds checks come before matrix.get, so quiet-zone coordinates never index
                // outside the matrix.
                boolean dark = x >= 0 && y >= 0 && x < matrix.getWidth() && y < matrix.getHeight() && matrix.get(x, y);
                picture.setPixel(left + x, top + y, dark ? Color.BLACK : Color.WHITE);
            }
        }
        return picture;
    }

    private static void screenshotDialog(QRCodeResultDialog dialog, String name) throws Exception {
        // getDialog is null when the fragment has no dialog, so asserting first gives a clear
        // failure instead of an exception from getWindow.
        assertNotNull(dialog.getDialog());
        screenshot(dialog.getDialog().getWindow().getDecorView(), name);
    }
}
