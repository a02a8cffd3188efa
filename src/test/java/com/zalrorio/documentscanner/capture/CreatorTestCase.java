package com.zalrorio.documentscanner.capture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocCreatorActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Base of the ID card, QR and OCR tests: the way into DocCreatorActivity that the app takes, and the camera's picture. */
abstract class CreatorTestCase extends AppTestCase {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @After
    public void clearCameraImage() {
        System.clearProperty("camera.image");
    }

    /** Points the camera stand-in at the picture (read when the camera next opens). */
    protected void cameraShows(Bitmap picture) throws Exception {
        File file = TestData.writeJpeg(picture, new File(mFolder.getRoot(), "camera-" + System.nanoTime() + ".jpg"));
        System.setProperty("camera.image", file.getAbsolutePath());
    }

    protected static void grantPermissions() {
        Application application = ApplicationProvider.getApplicationContext();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the app, taps new scan and opens the camera screen that tap starts, its tabs set up. */
    protected static ActivityController<DocCreatorActivity> openCreator() throws Exception {
        grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.main_button_new).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DocCreatorActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DocCreatorActivity> controller = Robolectric.buildActivity(DocCreatorActivity.class, intent);
        controller.setup().visible();
        final DocCreatorActivity creator = controller.get();
        waitFor(ticking(() -> creator.mSetupDone));
        return controller;
    }

    /** The tab, chosen by swiping the pager to it. */
    protected static void selectTab(DocCreatorActivity creator, int tabIndex) {
        creator.mLockableViewPager.setCurrentItem(tabIndex);
        idle();
    }

    /** The next activity the screen started, waited for. */
    protected static Intent nextStarted(android.app.Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(ticking(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
        return started[0];
    }

    /**
     * The condition, checked after the main looper's clock moves on 100 ms (waitFor alone runs only
     * what is due now; the camera screen's set-up and the camera's preview frames are timed).
     */
    protected static Callable<Boolean> ticking(final Callable<Boolean> condition) {
        return () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        };
    }

    /** Large black lines of text on white, readable by OCR. */
    protected static Bitmap textImage(int width, int height, String... lines) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 60, 100 + i * 80, paint);
        }
        return bitmap;
    }
}
