/*
 * Runs PageBuilder directly on synthetic page photos, without any screen. It checks page
 * detection, perspective crop size and colour modes. Detection and crop are checked through corner
 * coordinates and the light paper at the crop's edges. Colour modes are checked on a 200x100 red
 * block drawn into the photo, and on a corner pixel. Each colour mode's result is read back from
 * the page's stored mixed image.
 */
package com.zalrorio.documentscanner.pageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.garterix.lib.page.detection.PagePoint;
import com.garterix.lib.page.detection.PageRegion;
import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.Page;
import com.zalrorio.documentscanner.presenters.pageeditor.PageBuilder;
import com.zalrorio.documentscanner.utils.PreferencesConstants;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;

import org.junit.Test;

/** Page detection, perspective crop and colour modes, through PageBuilder as capture and import call it. */
public class PageProcessingTest extends AppTestCase {

    @Test
    public void detectsThePageCornersInPageRegionOrder() {
        PictureTaken taken = PageBuilder.get().buildPictureTaken(TestData.pagePhoto(600, 800, "HELLO"), true, true);

        PageRegion region = taken.getPageRegion();
        // Each corner must lie within 4 pixels of its expected position, in top-left, top-right,
        // bottom-right, bottom-left order.
        assertNear(60, 80, region.getTopLeft());
        assertNear(550, 70, region.getTopRight());
        assertNear(530, 740, region.getBottomRight());
        assertNear(50, 720, region.getBottomLeft());

        // the saved crop is the page alone: every corner of it is the light paper, not the table
        Bitmap cropped = LocalStorageManager.get().readImage(taken.getCroppedImagePath());
        // Points 2 pixels in from each edge must all have red above 200, the light paper.
        int[][] corners = {{2, 2}, {cropped.getWidth() - 3, 2}, {2, cropped.getHeight() - 3},
                {cropped.getWidth() - 3, cropped.getHeight() - 3}};
        for (int[] corner : corners) {
            assertTrue(Color.red(cropped.getPixel(corner[0], corner[1])) > 200);
        }
    }

    /** A quadrilateral comes out as a rectangle as wide as its longer top/bottom edge and as high as its longer side edge. */
    @Test
    public void perspectiveCropGivesTheStraightenedSize() {
        Bitmap photo = TestData.pagePhoto(600, 800);
        PageRegion trapezoid = new PageRegion(new PagePoint(150, 100), new PagePoint(450, 100),
                new PagePoint(500, 500), new PagePoint(100, 500));

        Bitmap cropped = PageBuilder.get().buildCroppedImage(photo, trapezoid);

        assertEquals(400, cropped.getWidth());
        assertEquals(403, cropped.getHeight());
    }

    @Test
    public void colourModesChangeThePixels() {
        Bitmap photo = TestData.pagePhoto(600, 800, "HELLO");
        Canvas canvas = new Canvas(photo);
        Paint red = new Paint();
        red.setColor(Color.rgb(220, 30, 30));
        // The block covers x 200–400 and y 400–500, so (300, 450) is inside it.
        canvas.drawRect(200, 400, 400, 500, red);

        Bitmap original = image(PageBuilder.get().buildPage(photo, false, PreferencesConstants.PageColorMode.ORIGINAL));
        int redPixel = original.getPixel(300, 450);
        assertTrue(Color.red(redPixel) > 180 && Color.green(redPixel) < 80);

        Bitmap gray = image(PageBuilder.get().buildPage(photo, false, PreferencesConstants.PageColorMode.GRAY_MODE));
        int grayPixel = gray.getPixel(300, 450);
        // Grey means all three channels agree within 2.
        assertEquals(Color.red(grayPixel), Color.green(grayPixel), 2);
        assertEquals(Color.green(grayPixel), Color.blue(grayPixel), 2);

        Bitmap bw = image(PageBuilder.get().buildPage(photo, false, PreferencesConstants.PageColorMode.BW1));
        // Each sampled point (one in the red block and the corner at (20,20)) must come out near
        // black (under 40) or near white (over 215), with red and blue equal within 2.
        for (int[] at : new int[][]{{300, 300}, {300, 450}, {20, 20}}) {
            int pixel = bw.getPixel(at[0], at[1]);
            assertTrue(Color.red(pixel) < 40 || Color.red(pixel) > 215);
            assertEquals(Color.red(pixel), Color.blue(pixel), 2);
        }

        Bitmap lighter = image(PageBuilder.get().buildPage(photo, false, PreferencesConstants.PageColorMode.LIGHTEN));
        // The corner's red channel must rise by more than 10 over the original image.
        assertTrue(Color.red(lighter.getPixel(20, 20)) > Color.red(original.getPixel(20, 20)) + 10);
    }

    private static Bitmap image(Page page) {
        return LocalStorageManager.get().readImage(page.getMixedImagePath());
    }

    private static void assertNear(int x, int y, PagePoint point) {
        // The message shows both points, so a failure reports how far detection missed.
        assertTrue("expected near (" + x + "," + y + "), was (" + point.getX() + "," + point.getY() + ")",
                Math.abs(point.getX() - x) <= 4 && Math.abs(point.getY() - y) <= 4);
    }
}
