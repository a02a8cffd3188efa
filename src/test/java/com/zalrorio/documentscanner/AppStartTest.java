/*
 * Checks that launching the app opens MainActivity with its document list and drawer, then saves a
 * PNG of the screen. It asks the package manager for this package's launcher activity, builds and
 * shows MainActivity with Robolectric, drains the main looper, checks the views and draws the
 * window to a file.
 */
package com.zalrorio.documentscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.zalrorio.documentscanner.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

/**
 * The app's start: the manifest's launcher activity opens as a person opening the app would see
 * it, and a PNG of the screen is saved (the README's start command runs this test).
 */
public class AppStartTest extends AppTestCase {

    @Test
    public void launcherOpensDocumentListWithDrawer() throws Exception {
        // setPackage keeps the query to this app's activities; an empty result would make get(0)
        // throw rather than fail the assertion.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ApplicationProvider.getApplicationContext().getPackageName());
        List<ResolveInfo> found = ApplicationProvider.getApplicationContext().getPackageManager()
                .queryIntentActivities(launcher, 0);
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

        // visible() attaches the window so its views get a size.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Runs work posted during setup before the views are checked.
        idle();

        RecyclerView list = activity.findViewById(R.id.main_list_doc);
        assertNotNull(list);
        assertTrue(activity.getWindow().getDecorView().findViewById(R.id.main_drawer_layout) instanceof DrawerLayout);

        // The bitmap takes the decor view's width and height, so the visible() call above is what
        // gives it a non-zero size.
        File png = screenshot(activity, "start.png");
        System.out.println("Screen of the started app: " + png.getAbsolutePath());
    }
}
