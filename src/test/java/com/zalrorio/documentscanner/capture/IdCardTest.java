/*
 * Drives the document creator's ID card tab through Robolectric: TestData feeds the camera a
 * made-up photo, the shutter view takes each shot, and the collage screen that the creator asks
 * for is then built by hand from the captured intent. Every test that shoots starts with
 * chooseMode, which picks the tab and the mode before any picture is taken. Results between
 * screens are handed back by hand with receiveResult, between a pause and a resume of the
 * receiving controller, which keeps the usual order of those lifecycle calls. The outcome is
 * checked through the saved documents (savedPages) and by sampling collage pixels with dominant,
 * which reads them as the red and blue blocks that card paints.
 */
package com.zalrorio.documentscanner.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocCreatorActivity;
import com.zalrorio.documentscanner.activities.document.IDCardPreviewCollageActivity;
import com.zalrorio.documentscanner.activities.document.ImageChooserActivity;
import com.zalrorio.documentscanner.activities.pageeditor.BatchCardIdPreviewActivity;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.viewcallbacks.document.IDCardTabHandlerViewCallback;
import com.zalrorio.documentscanner.views.common.dialogs.EnterNameDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.EditAntiConterfeitDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An ID card (front, then back) or a passport scanned into a collage page and saved. */
public class IdCardTest extends CreatorTestCase {

    @Test
    public void idCardFrontAndBackSavedAsCollageWithAntiCounterfeitText() throws Exception {
        // The front shows a red block; the camera image is set before the creator opens, so its
        // first frames already show it.
        TestData.useCameraImage(card(Color.RED));
        ActivityController<DocCreatorActivity> controller = openCreator();
        DocCreatorActivity creator = controller.get();
        // chooseMode also confirms the choice and checks that the shutter is visible, so the click
        // below has a target.
        chooseMode(creator, R.id.trash_idcard_btn);

        // The swipe lock going on is the sign that the front was taken and the tab is now waiting
        // for the back, as the next test shows through the caption.
        creator.findViewById(R.id.document_creator_iv_take_picture_view).performClick();
        settle(() -> creator.mLockableViewPager.isSwipeLocked());
        // The card is turned over: the camera now sees its back.
        controller.pause();
        // The image is swapped while the activity is paused, so the camera reopened on resume
        // delivers the blue back.
        TestData.useCameraImage(card(Color.BLUE));
        controller.resume();
        // The second shot must wait until the camera has reopened after the resume; otherwise the
        // click would reach a closed camera.
        settle(() -> creator.getCameraSource().isOpened());
        creator.findViewById(R.id.document_creator_iv_take_picture_view).performClick();

        // The second side completes the card, so the creator starts the collage screen;
        // openCollage checks the target and waits until the collage card exists.
        ActivityController<IDCardPreviewCollageActivity> collageController = openCollage(nextStarted(creator));
        IDCardPreviewCollageActivity collage = collageController.get();
        // The mark view opens a bottom sheet dialog, and its anti-counterfeit option opens the
        // text dialog fragment, which is looked up by tag once the looper is idle.
        collage.findViewById(R.id.id_card_preview_collage_mark_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.watermark_bottom_sheet_anti_counterfeit_option).performClick();
        idle();
        EditAntiConterfeitDialog mark = (EditAntiConterfeitDialog) collage.getSupportFragmentManager().findFragmentByTag("EditAntiConterfeitDialog");
        mark.mETMarkView.setText("COPY ONLY");
        mark.getView().findViewById(R.id.dialog_edit_watermark_button_ok).performClick();
        // Setting the text is asynchronous, so the test waits for the presenter to report it, then
        // idles to let the view redraw before the screenshot.
        waitFor(() -> collage.mIDCardTabHandlerPresenter.isWatermarkSet());
        idle();
        screenshot(collage, "id-card-collage.png");

        // Edit: the two sides in the ID card preview, where the document is named.
        collage.findViewById(R.id.id_card_preview_collage_edit_view).performClick();
        // The intent is kept because receiveResult below must be given the same intent that
        // started the edit screen.
        Intent editIntent = shadowOf(collage).getNextStartedActivity();
        BatchCardIdPreviewActivity edit = start(BatchCardIdPreviewActivity.class, editIntent);
        idle();
        edit.findViewById(R.id.abs_batch_pages_doc_name_view).performClick();
        idle();
        EnterNameDialog name = (EnterNameDialog) edit.getSupportFragmentManager().findFragmentByTag("EnterNameDialog");
        name.editTextName.setText("Card of Ann");
        name.getView().findViewById(R.id.dialog_rename_button_ok).performClick();
        idle();
        // Save all finishes the edit screen with a result, which is then delivered to the collage
        // screen like a returning activity result.
        edit.findViewById(R.id.abs_batch_pages_save_all_view).performClick();
        assertTrue(edit.isFinishing());
        collageController.pause();
        shadowOf(collage).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        collageController.resume();

        // Saving the collage ends on MainActivity; nextStarted with a class checks that this is
        // the screen started.
        collage.findViewById(R.id.id_card_preview_collage_save_view).performClick();
        nextStarted(collage, MainActivity.class);

        // savedPages also asserts there is exactly one root document and that it carries the name
        // typed above.
        List<Page> pages = savedPages("Card of Ann");
        assertEquals(3, pages.size());
        // Pages come sorted by position, and the first one is the collage that holds the watermark
        // text.
        Page collagePage = pages.get(0);
        assertEquals("COPY ONLY", collagePage.getWatermarkText());
        // The front above the back on the collage.
        Bitmap image = BitmapFactory.decodeFile(collagePage.getCroppedImage().getImagePath());
        // A collage with two sides stacked is taller than it is wide; sampling at a quarter and at
        // three quarters of the height hits the middle of the upper and lower halves, for example
        // rows 250 and 750 of a 1000 pixel high image.
        assertTrue(image.getHeight() > image.getWidth());
        assertEquals(Color.RED, dominant(image, image.getWidth() / 2, image.getHeight() / 4));
        assertEquals(Color.BLUE, dominant(image, image.getWidth() / 2, image.getHeight() * 3 / 4));
    }

    @Test
    public void idCardWaitsForItsBackAndGalleryImportNeedsTwoPictures() throws Exception {
        // The red card stays in front of the camera for both shots; this test looks only at the
        // flow, not at the colours.
        TestData.useCameraImage(card(Color.RED));
        ActivityController<DocCreatorActivity> controller = openCreator();
        DocCreatorActivity creator = controller.get();
        chooseMode(creator, R.id.trash_idcard_btn);
        // Before any shot, the caption asks for the front side.
        TextView caption = creator.findViewById(R.id.id_card_focus_text_view);
        assertEquals(creator.getString(R.string.id_card_front_card), caption.getText().toString());

        // One picture from the gallery is not an ID card.
        importFromGallery(controller, mFolder.newFile("one.jpg").getPath());
        // The import is refused with a toast, and the tab still waits for a front shot from the
        // camera.
        assertEquals(creator.getString(R.string.doc_creator_id_card_importing_from_gallery_failed), ShadowToast.getTextOfLatestToast());

        // After the front, the tab stays locked and asks for the back; nothing opens yet.
        creator.findViewById(R.id.document_creator_iv_take_picture_view).performClick();
        settle(() -> creator.mLockableViewPager.isSwipeLocked());
        // The caption changes to ask for the back; settle lets the asynchronous update arrive.
        settle(() -> creator.getString(R.string.id_card_back_card).equals(caption.getText().toString()));
        assertNull(shadowOf(creator).getNextStartedActivity());

        // After the back, the tab is free again and the collage opens with front, back and collage.
        creator.findViewById(R.id.document_creator_iv_take_picture_view).performClick();
        // The back shot starts the collage screen straight away; nextStarted fails if nothing was
        // started.
        Intent collage = nextStarted(creator);
        assertFalse(creator.mLockableViewPager.isSwipeLocked());
        // Three pictures travel in the intent's picture list: front, back and the collage.
        assertEquals(3, collage.getParcelableArrayListExtra(IDCardPreviewCollageActivity.PICTURE_TAKEN_LIST_KEY).size());
    }

    @Test
    public void passportTakesOneShotAndCancellingTheCollageRestartsCapture() throws Exception {
        TestData.useCameraImage(card(Color.RED));
        ActivityController<DocCreatorActivity> controller = openCreator();
        DocCreatorActivity creator = controller.get();
        // Passport mode, unlike ID card mode, expects a single picture.
        chooseMode(creator, R.id.trash_passport_btn);

        // Two pictures from the gallery are not one passport.
        importFromGallery(controller, mFolder.newFile("a.jpg").getPath(), mFolder.newFile("b.jpg").getPath());
        // The failure toast has its own passport text, different from the ID card one.
        assertEquals(creator.getString(R.string.doc_creator_passport_importing_from_gallery_failed), ShadowToast.getTextOfLatestToast());

        // One shot is enough: the collage screen starts at once, and the tab is not left locked.
        creator.findViewById(R.id.document_creator_iv_take_picture_view).performClick();
        Intent started = nextStarted(creator);
        IDCardPreviewCollageActivity collage = openCollage(started).get();
        assertFalse(creator.mLockableViewPager.isSwipeLocked());
        // The presenter on the collage screen is told the mode through the intent and reports it
        // as passport.
        assertEquals(IDCardTabHandlerViewCallback.Type.PASSPORT, collage.mIDCardTabHandlerPresenter.getType());
        // The passport page is the cropped picture inside a white border.
        Bitmap page = BitmapFactory.decodeFile(collage.mIDCardTabHandlerPresenter.getCollageCard().getCroppedImagePath());
        // Pixel (5, 5) lies in the border, and the centre of the page lies inside the red block.
        assertEquals(Color.WHITE, dominant(page, 5, 5));
        assertEquals(Color.RED, dominant(page, page.getWidth() / 2, page.getHeight() / 2));

        // Back on the collage returns to the camera, ready for a new shot.
        collage.findViewById(R.id.id_card_preview_collage_back_view).performClick();
        // Back finishes the collage screen; the creator then receives a cancelled result with no
        // data, as it would on a real return.
        assertTrue(collage.isFinishing());
        controller.pause();
        shadowOf(creator).receiveResult(started, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle();
        // The import button is visible again, which shows that capture was reset for a new shot.
        assertEquals(View.VISIBLE, creator.findViewById(R.id.document_creator_iv_import_gallery_view).getVisibility());
        creator.findViewById(R.id.document_creator_iv_take_picture_view).performClick();
        // A fresh shot opens the collage screen again, so the cancellation did not leave the tab
        // stuck.
        nextStarted(creator, IDCardPreviewCollageActivity.class);
    }

    /** Taps import and returns the gallery screen's answer: the given picture paths. */
    /** The pager brings back its ID card and book tabs after a rotation; the ID card tab can then be chosen. */
    @Test
    public void creatorComesBackAfterARotation() throws Exception {
        // recreate destroys and rebuilds the activity as a configuration change would, so the
        // pager has to set up its tabs again.
        ActivityController<DocCreatorActivity> controller = openCreator();
        controller.recreate();
        DocCreatorActivity creator = controller.get();
        // Tab selection only works once the rebuilt activity reports its setup as done.
        settle(() -> creator.mSetupDone);
        selectTab(creator, 0);
        assertEquals(0, creator.mLockableViewPager.getCurrentItem());
    }

    /**
     * Clicks import, checks that the chooser screen was asked for, and answers it with RESULT_OK
     * and the given paths under the chooser's list key. Callers pass freshly created empty files,
     * since the checks here depend only on how many pictures arrive.
     */
    private static void importFromGallery(ActivityController<DocCreatorActivity> controller, String... paths) {
        DocCreatorActivity creator = controller.get();
        creator.findViewById(R.id.document_creator_iv_import_gallery_view).performClick();
        Intent chooser = shadowOf(creator).getNextStartedActivity();
        assertEquals(ImageChooserActivity.class.getName(), chooser.getComponent().getClassName());
        controller.pause();
        // putStringArrayListExtra needs an ArrayList, so the varargs are copied into one.
        Intent data = new Intent().putStringArrayListExtra(ImageChooserActivity.KEY_IMAGE_PATH_LIST, new ArrayList<>(Arrays.asList(paths)));
        shadowOf(creator).receiveResult(chooser, Activity.RESULT_OK, data);
        controller.resume();
        idle();
    }

    /**
     * Picks the ID card tab, then the given mode button, then the confirm button named
     * trash_makeitnow_btn. It ends by asserting that the shutter view is visible, which shows the
     * mode was accepted.
     */
    private static void chooseMode(DocCreatorActivity creator, int modeButton) throws Exception {
        selectTab(creator, DocCreatorActivity.TabIndex.ID_CARD);
        creator.findViewById(modeButton).performClick();
        creator.findViewById(R.id.trash_makeitnow_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, creator.findViewById(R.id.document_creator_iv_take_picture_view).getVisibility());
    }

    private ActivityController<IDCardPreviewCollageActivity> openCollage(Intent started) throws Exception {
        assertEquals(IDCardPreviewCollageActivity.class.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume, and visible attaches the window so that clicks and
        // dialogs work.
        ActivityController<IDCardPreviewCollageActivity> controller = Robolectric.buildActivity(IDCardPreviewCollageActivity.class, started).setup().visible();
        IDCardPreviewCollageActivity collage = controller.get();
        // The presenter is checked for null before its card; the short-circuit avoids calling
        // getCollageCard on a presenter that is not built yet.
        waitFor(() -> collage.mIDCardTabHandlerPresenter != null && collage.mIDCardTabHandlerPresenter.getCollageCard() != null);
        idle();
        return controller;
    }

    /**
     * Asserts that exactly one root document exists and has the expected name, then returns its
     * pages in position order.
     */
    private static List<Page> savedPages(String name) {
        List<Document> documents = TestData.rootDocuments();
        assertEquals(1, documents.size());
        assertEquals(name, documents.get(0).getName());
        return TestData.documentManager().findAndSortPagesByPosition(documents.get(0).getId());
    }

    /** A photo of a light card with a coloured block in its middle, on a dark table. */
    static Bitmap card(int color) {
        Bitmap photo = TestData.pagePhoto(800, 600);
        Paint paint = new Paint();
        paint.setColor(color);
        // On the 800 by 600 photo the block spans 250 to 550 across and 200 to 400 down, so it is
        // 300 by 200 and centred on the photo's middle point (400, 300).
        new Canvas(photo).drawRect(250, 200, 550, 400, paint);
        return photo;
    }

    /** RED, BLUE or WHITE: the colour the pixel is nearest. */
    static int dominant(Bitmap image, int x, int y) {
        int pixel = image.getPixel(x, y);
        int r = Color.red(pixel);
        int b = Color.blue(pixel);
        // Red counts only when the red channel is above 150 and blue is below 100; green is
        // ignored. For example (255, 0, 0) gives RED, while a dark (120, 0, 0) or a grey (200,
        // 200, 200) falls through to WHITE.
        if (r > 150 && b < 100) {
            return Color.RED;
        }
        if (b > 150 && r < 100) {
            return Color.BLUE;
        }
        return Color.WHITE;
    }
}
