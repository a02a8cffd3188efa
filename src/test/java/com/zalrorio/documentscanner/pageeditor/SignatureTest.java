/*
 * Walks the signature flow from the page editor under Robolectric, launching each screen by hand
 * from the intent its predecessor started for result and feeding results back with receiveResult.
 * The first test draws strokes on the pad, saves them, and places the signature on the page: a
 * free user is stopped by the upgrade dialog, then a VIP role set by the test lets the placement
 * sign the page, and the signed bitmap is compared pixel by pixel with the unsigned one inside and
 * outside the signature's box. The second test adds one signature from the camera and one from a
 * gallery pick, each through the crop screen, checks that each keeps dark ink on a transparent
 * background, and deletes the first. Saved signatures are read as a path list from preferences
 * under KEY_SAVED_SIGNATURES.
 */
package com.zalrorio.documentscanner.pageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.TopGrossingPaymentActivity;
import com.zalrorio.documentscanner.activities.pageeditor.PageListEditorActivity;
import com.zalrorio.documentscanner.activities.pageeditor.SignatureActivity;
import com.zalrorio.documentscanner.activities.pageeditor.SignatureCaptureActivity;
import com.zalrorio.documentscanner.activities.pageeditor.SignaturePlaceActivity;
import com.zalrorio.documentscanner.activities.pageeditor.SignatureRegionAdjustmentActivity;
import com.zalrorio.documentscanner.model.core.Authentication;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.FloatingImage;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.utils.StringUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** Signatures drawn, photographed or picked, cropped, placed on a page (a paid job), deleted. */
public class SignatureTest extends PageEditorTestCase {

    @Test
    public void drawASignatureAndPlaceItOnThePage() throws Exception {
        Document document = createDocument("One", 1);
        // Kept so the signed page can be compared with this unsigned bitmap at the end.
        Bitmap unsigned = LocalStorageManager.get().readImage(page(document).getMixedImagePath());
        PageListEditorActivity editor = openPageEditor(document, 0);
        Intent signatureIntent = openSignatures(editor);
        final SignatureActivity signatures = start(SignatureActivity.class, signatureIntent);
        screenshot(signatures, "signature.png");

        // The pad view is read straight from the activity's field.
        View pad = signatures.signaturePad;
        long down = SystemClock.uptimeMillis();
        // One stroke, as all four events share a down time: a zigzag through (0.2, 0.6), (0.4,
        // 0.3), (0.6, 0.7), (0.8, 0.4) of the pad's width and height.
        touch(pad, down, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.2f, pad.getHeight() * 0.6f);
        touch(pad, down, MotionEvent.ACTION_MOVE, pad.getWidth() * 0.4f, pad.getHeight() * 0.3f);
        touch(pad, down, MotionEvent.ACTION_MOVE, pad.getWidth() * 0.6f, pad.getHeight() * 0.7f);
        touch(pad, down, MotionEvent.ACTION_UP, pad.getWidth() * 0.8f, pad.getHeight() * 0.4f);
        signatures.findViewById(R.id.signature_button_ok).performClick();
        // OK stores the drawing and starts the placement screen for result; by the time that start
        // is seen, the signature list holds exactly one entry.
        Intent placeIntent = nextStartedForResult(signatures);
        assertEquals(1, savedSignatures().size());

        final SignaturePlaceActivity place = start(SignaturePlaceActivity.class, placeIntent);
        screenshot(place, "signature_place.png");
        // a free user is offered the upgrade, and the page stays unsigned
        place.findViewById(R.id.signature_place_button_ok).performClick();
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        // Continue opens the payment screen but leaves the placement screen running and the page
        // unsigned, as the next three asserts check.
        upgrade.findViewById(R.id.ll_continue).performClick();
        assertEquals(TopGrossingPaymentActivity.class.getName(),
                shadowOf(place).getNextStartedActivity().getComponent().getClassName());
        assertFalse(place.isFinishing());
        assertFalse(page(document).isSigned());
        // The dialog is closed so the second OK press below works on the placement screen again.
        upgrade.findViewById(R.id.iv_dialog_close).performClick();

        // the paid state, set by the test only
        Authentication.getInstance().setRole(Authentication.Role.VIP);
        // With the VIP role, the same button signs the page, finishes the screen, and returns
        // RESULT_OK.
        place.findViewById(R.id.signature_place_button_ok).performClick();
        assertTrue(place.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(place).getResultCode());

        Page signed = page(document);
        assertTrue(signed.isSigned());
        // the strokes are on the page inside the signature's box, and the page is unchanged elsewhere
        FloatingImage box = signed.getSignatureImage();
        Bitmap image = LocalStorageManager.get().readImage(signed.getMixedImagePath());
        // More than 100 pixels inside the box must differ by over 40 in red from the unsigned
        // page, which shows the strokes landed in the box.
        assertTrue(countChanged(unsigned, image, box.getTopLeft(), box.getBottomRight(), true) > 100);
        // No pixel outside the box may differ by that much, so the placement touched nothing else.
        assertEquals(0, countChanged(unsigned, image, box.getTopLeft(), box.getBottomRight(), false));

        // the placement's result goes back through the signature list to the page editor
        shadowOf(signatures).receiveResult(placeIntent, Activity.RESULT_OK, null);
        assertTrue(signatures.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signatures).getResultCode());
    }

    @Test
    public void signatureFromCameraAndFromPhotoAreCroppedSavedAndDeleted() throws Exception {
        // The same file serves as the camera's picture now and as the gallery pick later.
        File photo = TestData.useCameraImage(signaturePhoto());
        Document document = createDocument("One", 1);
        PageListEditorActivity editor = openPageEditor(document, 0);
        final SignatureActivity signatures = start(SignatureActivity.class, openSignatures(editor));
        final RecyclerView list = signatures.findViewById(R.id.signature_list_signature);

        // camera: take the picture, crop it, and it comes back as the selected signature
        addMenu(list).getContentView().findViewById(R.id.signature_add_camera).performClick();
        // The camera menu item starts the capture screen for result from the signature list.
        Intent captureIntent = nextStartedForResult(signatures);
        final SignatureCaptureActivity capture = start(SignatureCaptureActivity.class, captureIntent);
        capture.findViewById(R.id.signature_capture_iv_take_picture_view).performClick();
        // Taking the picture has the capture screen start the crop screen itself, so the crop
        // result goes back to the capture screen first.
        Intent cropIntent = nextStartedForResult(capture);
        Intent cropped = cropSignature(cropIntent);
        shadowOf(capture).receiveResult(cropIntent, Activity.RESULT_OK, cropped);
        assertTrue(capture.isFinishing());
        // The capture screen's own result is then forwarded to the list, which stores the
        // signature.
        shadowOf(signatures).receiveResult(captureIntent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        // The list shows the add tile plus one item per saved signature: one saved gives 2 items,
        // two give 3.
        settle(() -> savedSignatures().size() == 1 && list.getAdapter().getItemCount() == 2);
        assertSignatureImage(savedSignatures().get(0));

        // photo: picked from the gallery, cropped the same way
        addMenu(list).getContentView().findViewById(R.id.signature_add_photo).performClick();
        Intent chooser = nextStartedForResult(signatures);
        // The photo option goes through a system chooser, not a fixed picker.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser is answered with the photo's file URI, as a gallery app would return it.
        shadowOf(signatures).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Unlike the camera path, here the list itself starts the crop screen after the pick.
        cropIntent = nextStartedForResult(signatures);
        shadowOf(signatures).receiveResult(cropIntent, Activity.RESULT_OK, cropSignature(cropIntent));
        settle(() -> savedSignatures().size() == 2 && list.getAdapter().getItemCount() == 3);
        assertSignatureImage(savedSignatures().get(1));
        screenshot(signatures, "signature_list.png");

        // delete the first saved one: its file and its entry go
        String first = savedSignatures().get(0);
        // Position 0 is the add tile, so position 1 holds the first saved signature, the one the
        // asserts below expect to disappear.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_signature_page_delete).performClick();
        // Deletion waits for the confirm dialog's OK; nothing is removed before it.
        dialog(signatures, "ConfirmDialog").getView().findViewById(R.id.confirm_dialog_ok_btn).performClick();
        idle();
        List<String> left = savedSignatures();
        assertEquals(1, left.size());
        assertFalse(left.contains(first));
        assertFalse(new File(first).exists());
        // One signature left plus the add tile gives 2 items.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** The editor's Signature button and the sheet's add option; returns the intent it starts. */
    private static Intent openSignatures(PageListEditorActivity editor) throws Exception {
        editor.findViewById(R.id.page_list_editor_signature_view).performClick();
        // Idling lets the bottom sheet show before its latest-dialog lookup.
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.signature_bottom_sheet_option1).performClick();
        // The sheet's option starts the signature list for result; its intent is what the caller
        // launches.
        return nextStartedForResult(editor);
    }

    /** The add tile at the head of the signature list, which opens the camera / hand / photo menu. */
    private static PopupWindow addMenu(final RecyclerView list) throws Exception {
        // The add tile is the list's first item and may be unbound until layout runs.
        settle(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The menu is a PopupWindow, not a dialog, so it is found through the application shadow's
        // latest popup.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu;
    }

    /** Runs the signature crop screen on the whole picture and returns its result. */
    private static Intent cropSignature(Intent intent) throws Exception {
        final SignatureRegionAdjustmentActivity crop = start(SignatureRegionAdjustmentActivity.class, intent);
        // The presenter's preview image is read from its field; once it exists, idle runs pending
        // layout so the screenshot and save see the loaded picture.
        settle(() -> crop.mSignatureRegionAdjustmentPresenter.mPreviewImage != null);
        idle();
        screenshot(crop, "signature_crop.png");
        crop.findViewById(R.id.signature_region_adjustment_save).performClick();
        // Finishing can happen after the click returns, so settle polls for it before the result
        // is read.
        settle(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        return shadowOf(crop).getResultIntent();
    }

    /** A saved signature keeps the ink and drops the paper: dark strokes, transparent elsewhere. */
    private static void assertSignatureImage(String path) {
        Bitmap signature = LocalStorageManager.get().readImage(path);
        int ink = 0;
        int paper = 0;
        // Every second pixel in x and y is sampled, a quarter of the image.
        for (int y = 0; y < signature.getHeight(); y += 2) {
            for (int x = 0; x < signature.getWidth(); x += 2) {
                int pixel = signature.getPixel(x, y);
                // Ink is nearly opaque with red below 100; the scribble's red is 20. Paper is
                // nearly transparent. Anti-aliased edges that fit neither are counted in neither.
                if (Color.alpha(pixel) > 200 && Color.red(pixel) < 100) {
                    ink++;
                } else if (Color.alpha(pixel) < 50) {
                    paper++;
                }
            }
        }
        assertTrue("ink " + ink, ink > 50);
        // At least three sampled paper pixels per ink pixel, so the background was made
        // transparent rather than kept.
        assertTrue("paper " + paper, paper > ink * 3);
    }

    /** White paper with a dark scribble on it. */
    private static Bitmap signaturePhoto() {
        // A 400×200 off-white sheet with three 6 px dark lines forming a zigzag from (60, 140)
        // through (160, 50) and (240, 150) to (340, 60).
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(240, 240, 235));
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.rgb(20, 20, 60));
        ink.setStrokeWidth(6);
        canvas.drawLine(60, 140, 160, 50, ink);
        canvas.drawLine(160, 50, 240, 150, ink);
        canvas.drawLine(240, 150, 340, 60, ink);
        return photo;
    }

    private static Intent nextStartedForResult(final Activity activity) throws Exception {
        // A one-slot array carries the intent out of the lambda, which can only capture
        // effectively final locals.
        final Intent[] started = new Intent[1];
        settle(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            // Null means nothing has been started yet; settle keeps calling until an intent
            // appears.
            started[0] = next == null ? null : next.intent;
            return started[0] != null;
        });
        // Also takes the same start off the plain started-activity queue, so a later
        // getNextStartedActivity call, like the payment check, reads the next new start rather
        // than this one.
        shadowOf(activity).getNextStartedActivity();
        return started[0];
    }

    private static List<String> savedSignatures() {
        // The list follows save order, as the tests expect: index 0 is the first signature saved
        // and index 1 the second.
        return StringUtils.parsePath(PreferencesHelper.get().getString("KEY_SAVED_SIGNATURES", ""));
    }

    /** Pixels that differ between the two images inside (or outside) the box. */
    private static int countChanged(Bitmap before, Bitmap after, Point topLeft, Point bottomRight, boolean inside) {
        int count = 0;
        // Both bitmaps are walked over before's size, so after must be at least that large.
        for (int y = 0; y < before.getHeight(); y++) {
            for (int x = 0; x < before.getWidth(); x++) {
                // The box is half-open: a box from (10, 10) to (20, 20) covers x and y from 10 to
                // 19.
                boolean in = x >= topLeft.x && x < bottomRight.x && y >= topLeft.y && y < bottomRight.y;
                // Only the red channel is compared, and a pixel counts only when it differs by
                // more than 40, so small resampling noise is ignored.
                if (in == inside && Math.abs(Color.red(before.getPixel(x, y)) - Color.red(after.getPixel(x, y))) > 40) {
                    count++;
                }
            }
        }
        return count;
    }
}
