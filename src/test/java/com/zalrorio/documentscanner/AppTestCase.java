package com.zalrorio.documentscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.stubs.ShadowFileCamera;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests. Robolectric makes a new application (and database and storage) for each
 * test, but the app's get() singletons (and the tag DocumentManager caches) are static and would
 * keep the previous test's; they are cleared after each test, with FileProvider's cached roots, so
 * that the next application start creates them again. The camera stand-in's picture is forgotten too.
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
        System.clearProperty(ShadowFileCamera.IMAGE_PROPERTY);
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

    /** Like waitFor, moving the main looper's clock 50 ms at each turn, so delayed posts (animations, camera frames) run. */
    protected static void settle(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** The camera and storage permissions the screens ask for, as a person grants them. */
    protected static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the app at MainActivity, the permissions granted, as after the first run's prompt. */
    protected static ActivityController<MainActivity> openMain() {
        grantPermissions();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle();
        return controller;
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent nextStarted(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        settle(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Like nextStarted(activity), checking that the intent starts the target. */
    protected static Intent nextStarted(Activity activity, Class<? extends Activity> target) throws Exception {
        Intent intent = nextStarted(activity);
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts and shows the activity of the intent a screen started, checking that it is that type. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** The dialog fragment the activity shows under this tag, waited for until its view is there. */
    @SuppressWarnings("unchecked")
    protected static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the item of the popup menu the screen showed last. */
    protected static void clickPopupItem(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    /** The list's child row showing the text somewhere in it, or null. */
    protected static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** MainActivity → the document's row → DocumentViewActivity, with its pages listed. */
    protected static DocumentViewActivity openDocumentView(Document document) throws Exception {
        MainActivity main = openMain().get();
        RecyclerView docs = main.findViewById(R.id.main_list_doc);
        View[] row = new View[1];
        waitFor(() -> (row[0] = rowWithText(docs, document.getName())) != null);
        row[0].performClick();
        DocumentViewActivity view = start(DocumentViewActivity.class, shadowOf(main).getNextStartedActivity());
        // It is started for a result; that record is taken too, so a later result-start wait can't pick it up.
        shadowOf(main).getNextStartedActivityForResult();
        RecyclerView pages = view.findViewById(R.id.doc_view_list_doc);
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() > 0
                && pages.findViewHolderForAdapterPosition(0) != null);
        return view;
    }

    /** The bitmap the first ImageView under the view shows, or null. */
    protected static Bitmap shownImage(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Bitmap bitmap = shownImage(((ViewGroup) view).getChildAt(i));
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        return null;
    }

    /** Draws the activity's window into target/screenshots/<name> and returns the file. */
    protected static File screenshot(Activity activity, String name) throws Exception {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /** Draws the view (a window's root) into target/screenshots/<name> and returns the file. */
    protected static File screenshot(View root, String name) throws Exception {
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
