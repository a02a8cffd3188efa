package com.zalrorio.documentscanner.capture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.zalrorio.documentscanner.AppTestCase;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.model.core.DocumentManager;
import com.zalrorio.documentscanner.model.entities.Document;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base of the capture tests: camera and storage granted, the camera stand-in set to a page photo,
 * and waiting that also moves the main looper's clock (the capture screens post delayed work).
 */
public abstract class CaptureTestCase extends AppTestCase {

    @Before
    public void grantAndSetCamera() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        setCameraImage(TestData.pagePhoto(800, 1000, "Invoice"), "camera.jpg");
    }

    @After
    public void clearCameraImage() {
        System.clearProperty("camera.image");
    }

    protected static void setCameraImage(Bitmap bitmap, String name) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        File photo = TestData.writeJpeg(bitmap, new File(app.getCacheDir(), name));
        System.setProperty("camera.image", photo.getAbsolutePath());
    }

    /** Like waitFor, moving the main looper's clock 50 ms at each turn. */
    protected static void settle(final Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** Waits for the activity to start another one and returns the intent, checking its target. */
    protected static Intent nextStarted(Activity activity, Class<?> target) throws Exception {
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    protected static List<Document> rootDocuments() {
        return TestData.documentManager().findAllDocuments(DocumentManager.ROOT_FOLDER_ID);
    }
}
