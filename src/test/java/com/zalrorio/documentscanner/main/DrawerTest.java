/*
 * Taps each item of MainActivity's navigation drawer through drawerItem and checks the result,
 * either a filter change or the intent the tap starts, which next pops off the activity's shadow.
 * The two tests differ only in the PURCHASED flag in default shared preferences: unpaid shows
 * upgrade and hides support, while paid does the reverse and also makes signatures usable.
 */
package com.zalrorio.documentscanner.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.test.core.app.ApplicationProvider;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.Constants;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.TopGrossingPaymentActivity;
import com.zalrorio.documentscanner.activities.document.SettingActivity;
import com.zalrorio.documentscanner.activities.document.TagEditorActivity;
import com.zalrorio.documentscanner.model.core.Authentication;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The main screen's drawer. */
public class DrawerTest extends MainScreen {

    @Test
    public void drawerItemsOpenTheirScreensAndLinks() throws Exception {
        TestData.createDocument("Alpha", TestData.pagePhoto(400, 560, "A"));
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        String packageName = main.getPackageName();

        // All documents: the tag filter goes back to all.
        filterBy(main, main.getString(R.string.tag_note));
        // No document carries the note tag, so filtering by it leaves the adapter empty.
        assertEquals(0, rowCount(main));
        drawerItem(main, R.id.main_nav_item_all_doc);
        // The all-documents item clears the tag filter, and Alpha shows again.
        assertNotNull(row(main, "Alpha"));

        drawerItem(main, R.id.main_nav_item_setting);
        assertEquals(SettingActivity.class.getName(), next(main).getComponent().getClassName());
        // Pausing and resuming stands for returning from the started screen, so the next drawer
        // tap runs on a resumed activity.
        controller.pause().resume();
        drawerItem(main, R.id.main_nav_item_tag);
        assertEquals(TagEditorActivity.class.getName(), next(main).getComponent().getClassName());
        controller.pause().resume();

        drawerItem(main, R.id.main_nav_item_rate);
        Intent rate = next(main);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate item opens the store details page for the app's own package name.
        assertEquals("market://details?id=" + packageName, rate.getDataString());

        drawerItem(main, R.id.main_nav_item_policy);
        Intent policy = next(main);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // Only the https scheme and the trailing package name of the policy address are checked.
        assertTrue(policy.getDataString().startsWith("https://") && policy.getDataString().endsWith(packageName));

        // Unpaid: the drawer offers upgrade, not support.
        Menu menu = main.navigationView.getMenu();
        assertTrue(menu.findItem(R.id.main_nav_item_upgrade).isVisible());
        assertFalse(menu.findItem(R.id.main_nav_item_support).isVisible());
        drawerItem(main, R.id.main_nav_item_upgrade);
        // Upgrade opens TopGrossingPaymentActivity.
        assertEquals(TopGrossingPaymentActivity.class.getName(), next(main).getComponent().getClassName());
    }

    /** Support is offered to paid users only (the paid state is put in place by this test). */
    @Test
    public void paidDrawerOffersSupportMail() throws Exception {
        // commit writes the flag synchronously, so it is already set when openMain builds the
        // drawer menu.
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
                .edit().putBoolean(Constants.PURCHASED, true).commit();
        MainActivity main = openMain().get();

        Menu menu = main.navigationView.getMenu();
        assertFalse(menu.findItem(R.id.main_nav_item_upgrade).isVisible());
        assertTrue(menu.findItem(R.id.main_nav_item_support).isVisible());
        // The paid flag also enables the signature feature through the Authentication singleton.
        assertTrue(Authentication.getInstance().isUsableSignature());
        drawerItem(main, R.id.main_nav_item_support);
        Intent chooser = next(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual mail intent in EXTRA_INTENT: SENDTO to a bare mailto: with
        // the app name as subject.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(main.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Each call takes the next started intent off the queue, or null if none is left.
     */
    private static Intent next(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }
}
