/*
 * Walks the upgrade path from MainActivity's drawer into TopGrossingPaymentActivity, opened with
 * the very intent main sent, and checks that neither purchase button sets the PURCHASED preference
 * and that the gates in Authentication stay closed. The other tests check the free folder limit,
 * which swaps the name dialog for an upgrade dialog, and the launch counter, which opens the
 * payment screen on start. prefs is the default shared preferences that holds PURCHASED and the
 * launch count.
 */
package com.zalrorio.documentscanner.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.Constants;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.TopGrossingPaymentActivity;
import com.zalrorio.documentscanner.model.core.Authentication;
import com.zalrorio.documentscanner.views.common.dialogs.EnterNameDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The upgrade path ends unpaid with the billing stand-in, and what is gated stays gated. */
public class PaymentTest extends MainScreen {

    @Test
    public void purchaseFromUpgradeEntryEndsUnpaidAndGatesStay() throws Exception {
        ActivityController<MainActivity> mainController = openMain();
        MainActivity main = mainController.get();
        drawerItem(main, R.id.main_nav_item_upgrade);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TopGrossingPaymentActivity.class.getName(), intent.getComponent().getClassName());
        TopGrossingPaymentActivity payment = open(TopGrossingPaymentActivity.class, intent).get();
        screenshot(payment, "payment.png");

        payment.findViewById(R.id.payment_lifetime_purchase_btn).performClick();
        idle();
        // A failed lifetime purchase shows the failure toast and leaves the payment screen open.
        assertEquals(payment.getString(R.string.payment_purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(payment.isFinishing());
        payment.findViewById(R.id.payment_lifetime_purchase_discount_btn).performClick();
        idle();
        // The discount purchase also leaves PURCHASED false.
        assertFalse(prefs().getBoolean(Constants.PURCHASED, false));

        payment.findViewById(R.id.payment_close_btn).performClick();
        assertTrue(payment.isFinishing());
        // Main is paused and resumed as if coming back from the payment screen, so any refresh on
        // resume has run before the checks.
        mainController.pause().resume();
        idle();
        Authentication authentication = Authentication.getInstance();
        assertFalse(authentication.isUsableSignature());
        assertFalse(authentication.isUsablePdfPassword());
        // Unpaid, Authentication keeps signatures and PDF passwords off and image quality at FHD.
        assertEquals(Authentication.ImageQuality.FHD, authentication.getImageQuality());
        assertTrue(main.navigationView.getMenu().findItem(R.id.main_nav_item_upgrade).isVisible());
    }

    /** A free user with three folders gets the upgrade dialog instead of a new folder; the screen answers again after it closes. */
    @Test
    public void freeFolderLimitLeadsToUpgradeDialog() throws Exception {
        TestData.documentManager().createFolder("One");
        TestData.documentManager().createFolder("Two");
        MainActivity main = openMain().get();

        shadowOf(main).clickMenuItem(R.id.main_menu_create_folder);
        EnterNameDialog name = dialog(main, EnterNameDialog.class);
        assertNotNull(name);
        // With two folders, creating a folder still opens the name dialog; it is dismissed unused
        // before a third folder is added.
        name.dismiss();
        idle();
        TestData.documentManager().createFolder("Three");
        // The dialog's arrow moves back and forth for ever: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);

        shadowOf(main).clickMenuItem(R.id.main_menu_create_folder);
        idle();
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        // At three folders, the same menu item shows the upgrade dialog and no EnterNameDialog.
        assertNull(dialog(main, EnterNameDialog.class));
        // Continue starts the payment screen but does not close the dialog; the close icon below
        // does that.
        upgrade.findViewById(R.id.ll_continue).performClick();
        assertEquals(TopGrossingPaymentActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        upgrade.findViewById(R.id.iv_dialog_close).performClick();
        idle();
        assertFalse(upgrade.isShowing());

        shadowOf(main).clickMenuItem(R.id.main_menu_create_folder);
        idle();
        // After the upgrade dialog closes, the menu item opens a new dialog, and the folder count
        // stays at 3, so nothing was created.
        assertTrue(ShadowDialog.getLatestDialog() != upgrade && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, TestData.documentManager().getFolderList().size());
    }

    /** Every 21st start of an unpaid app opens the payment screen; the ads stand-in never shows an ad. */
    @Test
    public void unpaidStartShowsPaywallAndNoAd() throws Exception {
        // The launch count is preset to 20, so the start below is the one that brings up the
        // paywall.
        prefs().edit().putInt("launches", 20).commit();
        // The "Updater" preferences turn the ads path on, yet showInterstitial starts no activity.
        ApplicationProvider.getApplicationContext().getSharedPreferences("Updater", 0)
                .edit().putString("showAds", "Yes").commit();
        MainActivity main = openMain().get();

        assertEquals(TopGrossingPaymentActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The paywall is the only activity started on launch.
        assertNull(shadowOf(main).getNextStartedActivity());
        MainActivity.showInterstitial();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(prefs().getBoolean(Constants.PURCHASED, false));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext());
    }
}
