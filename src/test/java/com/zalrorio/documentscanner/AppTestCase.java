package com.zalrorio.documentscanner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests. Robolectric makes a new application (and database and storage) for each
 * test, but the app's get() singletons (and the tag DocumentManager caches) are static and would
 * keep the previous test's; they are cleared after each test, with FileProvider's cached roots, so
 * that the next application start creates them again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static final String[] SINGLETONS = {
            "com.zalrorio.documentscanner.model.db.DatabaseHelper",
            "com.zalrorio.documentscanner.model.db.tables.TableRegister",
            "com.zalrorio.documentscanner.model.core.LocalStorageManager",
            "com.zalrorio.documentscanner.model.core.GarbageCollector",
            "com.zalrorio.documentscanner.model.core.Authentication",
            "com.zalrorio.documentscanner.model.core.DocumentManager",
            "com.zalrorio.documentscanner.utils.PreferencesHelper",
    };

    @After
    public void clearSingletons() throws Exception {
        // FileProvider caches the storage roots of the first test that shares a file.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                boolean held = field.getType() == field.getDeclaringClass() || field.getName().equals("UNGROUP_TAG");
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && held) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs what the main looper has queued. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and the main looper run until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** Draws the activity's window into target/screenshots/<name> and returns the file. */
    protected static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
