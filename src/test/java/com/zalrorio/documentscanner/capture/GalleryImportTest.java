/*
 * Tests the gallery import screen. Pictures are written as JPEG files into public folders with
 * chosen ages, and the chooser is opened directly, from the camera screen or from the main menu.
 * chooserList waits for the chooser's adapter, and headers collects its date-group names, which is
 * how folder choices and rotations are checked. One test recreates the chooser as on a rotation,
 * one imports a whole folder's day as a grey, auto-cropped document, and one imports a single
 * picture from the main menu into region adjustment. Results are handed back to the calling
 * activity by hand with receiveResult.
 */
package com.zalrorio.documentscanner.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garterix.lib.page.detection.PagePoint;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocCreatorActivity;
import com.zalrorio.documentscanner.activities.document.ImageChooserActivity;
import com.zalrorio.documentscanner.activities.pageeditor.SinglePageRegionAdjustmentActivity;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.HeaderItem;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.Item;
import com.zalrorio.documentscanner.views.pagepicker.fragments.ImageChooserFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalleryImportTest extends CaptureTestCase {

    /**
     * Writes a 600x800 page photo as name.jpg in the public folder and sets its last-modified time
     * ageDays days back. For example, 10 days is 864,000,000 ms earlier.
     */
    private static File picture(String folder, String name, long ageDays) throws Exception {
        File file = TestData.writeJpeg(TestData.pagePhoto(600, 800, name),
                new File(Environment.getExternalStoragePublicDirectory(folder), name + ".jpg"));
        file.setLastModified(System.currentTimeMillis() - ageDays * 24L * 3600 * 1000);
        return file;
    }

    private static ImageChooserFragment chooserList(final ImageChooserActivity chooser) throws Exception {
        // The fragment is found by its simple class name as tag, and the check waits until its
        // adapter is set.
        final ImageChooserFragment fragment = (ImageChooserFragment) chooser.getSupportFragmentManager()
                .findFragmentByTag(ImageChooserFragment.class.getSimpleName());
        settle(() -> fragment.adapterImportGallery != null);
        return fragment;
    }

    private static List<String> headers(ImageChooserFragment fragment) {
        // Only header items are kept, in list order.
        List<String> names = new ArrayList<>();
        for (Item item : fragment.adapterImportGallery.getItemList()) {
            if (item.isHeader()) {
                names.add(((HeaderItem) item).getName());
            }
        }
        return names;
    }

    /** The chooser and its open folder list come back after the screen turns. */
    @Test
    public void chooserComesBackAfterARotation() throws Exception {
        picture(Environment.DIRECTORY_PICTURES + "/Receipts", "Milk", 0);
        grantPermissions();
        ActivityController<ImageChooserActivity> controller = Robolectric.buildActivity(ImageChooserActivity.class).setup().visible();
        chooserList(controller.get());
        // Tapping the title opens the folder dialog, which must survive the recreate below.
        controller.get().findViewById(R.id.import_gallery_title_txt).performClick();
        idle();

        // recreate rebuilds the activity as a rotation does; both the folder dialog and the single
        // "Today" header must be back.
        controller.recreate();
        idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("FolderGalleryDialog") != null);
        assertEquals(Collections.singletonList("Today"), headers(chooserList(controller.get())));
    }

    @Test
    public void severalPicturesOfOneFolderBecomeAGreyDocument() throws Exception {
        picture(Environment.DIRECTORY_PICTURES + "/Receipts", "Milk", 0);
        picture(Environment.DIRECTORY_PICTURES + "/Receipts", "Bread", 0);
        // This picture is 10 days old in another folder, so the full list has two date headers,
        // one of them "Today".
        picture(Environment.DIRECTORY_DCIM + "/Camera", "Holiday", 10);

        final DocCreatorActivity creator = openCamera();
        creator.findViewById(R.id.document_creator_iv_import_gallery_view).performClick();
        Intent toChooser = nextStarted(creator, ImageChooserActivity.class);
        ImageChooserActivity chooser = start(ImageChooserActivity.class, toChooser);
        ImageChooserFragment fragment = chooserList(chooser);
        assertEquals(2, headers(fragment).size());
        assertTrue(headers(fragment).contains("Today"));

        // The Receipts folder, then the select-all box of its day.
        chooser.findViewById(R.id.import_gallery_title_txt).performClick();
        idle();
        DialogFragment folders = (DialogFragment) chooser.getSupportFragmentManager().findFragmentByTag("FolderGalleryDialog");
        RecyclerView folderList = folders.getDialog().findViewById(R.id.dialog_folder_gallery_rv);
        // Only the visible rows of the dialog's list are searched, and the row named Receipts is
        // tapped.
        for (int i = 0; i < folderList.getChildCount(); i++) {
            TextView name = folderList.getChildAt(i).findViewById(R.id.item_import_gallery_txt_name_folder);
            if ("Receipts".contentEquals(name.getText())) {
                folderList.getChildAt(i).findViewById(R.id.item_import_gallery_parent_layout).performClick();
            }
        }
        idle();
        assertEquals("Receipts", ((TextView) chooser.findViewById(R.id.import_gallery_title_txt)).getText().toString());
        // Both Receipts pictures are from today, so the folder's list has a single header.
        assertEquals(Collections.singletonList("Today"), headers(fragment));
        RecyclerView grid = chooser.findViewById(R.id.import_gallery_rv);
        // Position 0 is the day's header, and its select image picks every picture of that day.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_video_music_header_item_select_img).performClick();
        idle();
        screenshot(chooser, "gallery.png");

        chooser.findViewById(R.id.import_gallery_magic_color_txt).performClick();
        idle();
        DialogFragment colours = (DialogFragment) chooser.getSupportFragmentManager().findFragmentByTag("PageColorChooserDialog");
        // This is the colour option whose result the loop at the end checks as grey.
        colours.getDialog().findViewById(R.id.constraintLayout8).performClick();
        idle();
        // Auto-crop is switched on, which the size check at the end relies on.
        chooser.findViewById(R.id.import_gallery_auto_crop_txt).performClick();
        chooser.findViewById(R.id.import_gallery_import_btn).performClick();
        // Importing finishes the chooser, and its result is then passed to the creator by hand.
        assertTrue(chooser.isFinishing());

        shadowOf(creator).receiveResult(toChooser, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        settle(() -> creator.isFinishing());
        List<Document> documents = TestData.rootDocuments();
        assertEquals(1, documents.size());
        List<Page> pages = TestData.documentManager().findAllPages(documents.get(0).getId());
        assertEquals(2, pages.size());
        for (Page page : pages) {
            // Cut to the page (the photo is 600x800) and grey: the page's (245, 245, 240) has lost its tint.
            Bitmap image = BitmapFactory.decodeFile(page.getMixedImagePath());
            // Below 520x700 means each page was cut from its 600x800 photo.
            assertTrue(image.getWidth() < 520 && image.getHeight() < 700);
            // The pixel 5 px above the bottom centre must have equal red, green and blue.
            int pixel = image.getPixel(image.getWidth() / 2, image.getHeight() - 5);
            assertEquals(Color.red(pixel), Color.blue(pixel));
            assertEquals(Color.green(pixel), Color.blue(pixel));
        }
    }

    @Test
    public void onePictureFromTheMainImportMenuGoesToRegionAdjustment() throws Exception {
        picture(Environment.DIRECTORY_PICTURES, "Contract", 0);
        MainActivity main = openMain().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_import_gallery);
        Intent toChooser = nextStarted(main, ImageChooserActivity.class);
        ImageChooserActivity chooser = start(ImageChooserActivity.class, toChooser);
        chooserList(chooser);
        RecyclerView grid = chooser.findViewById(R.id.import_gallery_rv);
        // Position 1 is the first picture, just after the header at position 0.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mage_video_music_child_img_check).performClick();
        idle();
        // Colour mode and auto-crop are offered for several pictures only.
        assertEquals(View.INVISIBLE, chooser.findViewById(R.id.import_gallery_action_layout).getVisibility());
        chooser.findViewById(R.id.import_gallery_import_btn).performClick();

        shadowOf(main).receiveResult(toChooser, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Intent adjust = nextStarted(main, SinglePageRegionAdjustmentActivity.class);
        // The picture handed to region adjustment keeps the 600 px width and a detected top-left
        // within 6 px each way of (60, 80).
        PictureTaken picture = adjust.getParcelableExtra(SinglePageRegionAdjustmentActivity.PICTURE_TAKEN_KEY);
        assertEquals(600, picture.getOriginalWidth());
        PagePoint topLeft = picture.getPageRegion().getTopLeft();
        assertTrue(Math.abs(topLeft.getX() - 60) < 6 && Math.abs(topLeft.getY() - 80) < 6);
    }
}
