/*
 * Exercises the app password and document locking. SecurityActivity's toggle opens
 * PasswordCreateDialog when no password exists and OffPasswordDialog when one does. In
 * MainActivity, the lock button in selection mode and the open, rename, share and delete actions
 * on a locked document first show ConfirmPasswordDialog. The helpers createPassword and enter fill
 * the dialog fields and press OK, and password reads back the stored value under
 * KEY_PASSWORD_SECURITY, defaulting to "".
 */
package com.zalrorio.documentscanner.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.TestData;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.activities.document.SettingActivity;
import com.zalrorio.documentscanner.activities.security.SecurityActivity;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.views.common.dialogs.ConfirmDialog;
import com.zalrorio.documentscanner.views.common.dialogs.EnterNameDialog;
import com.zalrorio.documentscanner.views.common.dialogs.ShareDocumentDialog;
import com.zalrorio.documentscanner.views.security.dialogs.ConfirmPasswordDialog;
import com.zalrorio.documentscanner.views.security.dialogs.OffPasswordDialog;
import com.zalrorio.documentscanner.views.security.dialogs.PasswordCreateDialog;
import com.zalrorio.documentscanner.views.security.dialogs.RequestNotHavePasswordDialog;

import org.junit.Test;

/** The app password, locking documents, and what a locked document asks before it is used. */
public class SecurityTest extends MainScreen {

    @Test
    public void passwordTurnsOnAndOffFromSettings() throws Exception {
        MainActivity main = openMain().get();
        drawerItem(main, R.id.main_nav_item_setting);
        // Settings is opened with the intent main started, and its security item in turn starts
        // SecurityActivity.
        SettingActivity settings = open(SettingActivity.class, shadowOf(main).getNextStartedActivity()).get();
        settings.findViewById(R.id.setting_security_item).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SecurityActivity.class.getName(), intent.getComponent().getClassName());
        SecurityActivity security = open(SecurityActivity.class, intent).get();
        TextView label = security.findViewById(R.id.secutity_turn_on_txt);
        // With no password saved, the label offers to turn the password on.
        assertEquals(security.getString(R.string.turn_password_on), label.getText().toString());

        createPassword(security, "1234", "1234");
        // The preference holds the entered text exactly as typed, and the label switches to the
        // turn-off wording.
        assertEquals("1234", password());
        assertEquals(security.getString(R.string.turn_password_off), label.getText().toString());

        security.findViewById(R.id.secutity_turn_on_btn).performClick();
        enter(dialog(security, OffPasswordDialog.class), "1234");
        // The right password in OffPasswordDialog clears the stored value, and the label goes back
        // to turn on.
        assertEquals("", password());
        assertEquals(security.getString(R.string.turn_password_on), label.getText().toString());
    }

    /** Only a matching pair turns the password on, only the right password turns it off. */
    @Test
    public void passwordChangesOnlyOnMatchingEntries() throws Exception {
        // SecurityActivity can be opened directly with an empty intent.
        SecurityActivity security = open(SecurityActivity.class, new Intent()).get();
        createPassword(security, "1234", "4321");
        assertEquals("", password());
        // Mismatched entries save nothing and leave PasswordCreateDialog open, so the repeat field
        // can be corrected in place.
        PasswordCreateDialog create = dialog(security, PasswordCreateDialog.class);
        ((EditText) create.getView().findViewById(R.id.password_create_edt_repassword)).setText("1234");
        create.getView().findViewById(R.id.password_create_btn_ok).performClick();
        idle();
        // Making the repeat match and pressing OK again saves the password.
        assertEquals("1234", password());

        // A new visit reads the state back from the preference.
        SecurityActivity again = open(SecurityActivity.class, new Intent()).get();
        // A new SecurityActivity shows the turn-off label right away, read from the stored
        // preference.
        assertEquals(again.getString(R.string.turn_password_off),
                ((TextView) again.findViewById(R.id.secutity_turn_on_txt)).getText().toString());
        again.findViewById(R.id.secutity_turn_on_btn).performClick();
        OffPasswordDialog off = dialog(again, OffPasswordDialog.class);
        enter(off, "9999");
        assertEquals("1234", password());
        // A wrong password changes nothing, and OffPasswordDialog stays attached for another try.
        assertTrue(off.isAdded());
    }

    @Test
    public void lockAndUnlockSelectedDocument() throws Exception {
        TestData.createDocument("Alpha", TestData.pagePhoto(400, 560, "A"));
        // The password is saved before main opens, so locking asks for it and does not redirect to
        // the security screen.
        PreferencesHelper.get().savePasswordSecurity("1234");
        MainActivity main = openMain().get();

        row(main, "Alpha").performLongClick();
        // A long press enters selection mode; while the document is unlocked, the lock button
        // reads lock.
        assertEquals(main.getString(R.string.lock), lockLabel(main));
        main.findViewById(R.id.main_button_lock).performClick();
        enter(dialog(main, ConfirmPasswordDialog.class), "1234");
        assertTrue(TestData.document("Alpha").isLocked());
        // Once locked, the row shows its lock icon.
        assertEquals(View.VISIBLE, row(main, "Alpha").findViewById(R.id.main_list_doc_item_lock_view).getVisibility());

        row(main, "Alpha").performLongClick();
        // Selecting a locked document turns the button into unlock, and the same password dialog
        // clears the lock.
        assertEquals(main.getString(R.string.unlock), lockLabel(main));
        main.findViewById(R.id.main_button_lock).performClick();
        enter(dialog(main, ConfirmPasswordDialog.class), "1234");
        assertFalse(TestData.document("Alpha").isLocked());
    }

    /** Open, rename, share and delete of a locked document each wait for the right password. */
    @Test
    public void lockedDocumentAsksPasswordBeforeUse() throws Exception {
        Document alpha = TestData.createDocument("Alpha", TestData.pagePhoto(400, 560, "A"));
        TestData.createDocument("Beta", TestData.pagePhoto(400, 560, "B"));
        alpha.setLocked(true);
        // The lock is stored through DocumentManager before main opens.
        TestData.documentManager().updateDocument(alpha);
        PreferencesHelper.get().savePasswordSecurity("1234");
        MainActivity main = openMain().get();

        row(main, "Alpha").performClick();
        ConfirmPasswordDialog ask = dialog(main, ConfirmPasswordDialog.class);
        enter(ask, "9999");
        // A wrong password starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Leaving the dialog with back leaves other documents free to open.
        ask.getDialog().cancel();
        idle();
        // After the dialog is cancelled, an unlocked document opens without any prompt.
        row(main, "Beta").performClick();
        assertEquals(DocumentViewActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        row(main, "Alpha").performClick();
        enter(dialog(main, ConfirmPasswordDialog.class), "1234");
        assertEquals(DocumentViewActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        itemMenu(main, "Alpha", R.id.doc_item_rename);
        // Rename, share and delete each show ConfirmPasswordDialog first, and their own dialog
        // appears only after the right password.
        assertNull(dialog(main, EnterNameDialog.class));
        enter(dialog(main, ConfirmPasswordDialog.class), "1234");
        EnterNameDialog rename = dialog(main, EnterNameDialog.class);
        assertNotNull(rename);
        rename.dismiss();
        idle();

        itemMenu(main, "Alpha", R.id.doc_item_share);
        assertNull(dialog(main, ShareDocumentDialog.class));
        enter(dialog(main, ConfirmPasswordDialog.class), "1234");
        ShareDocumentDialog share = dialog(main, ShareDocumentDialog.class);
        assertNotNull(share);
        share.dismiss();
        idle();

        itemMenu(main, "Alpha", R.id.doc_item_delete);
        assertNull(dialog(main, ConfirmDialog.class));
        enter(dialog(main, ConfirmPasswordDialog.class), "1234");
        dialog(main, ConfirmDialog.class).getView().findViewById(R.id.confirm_dialog_ok_btn).performClick();
        // Deletion completes later, so waitFor polls until only Beta is left at the root.
        waitFor(() -> TestData.rootDocuments().size() == 1);
    }

    @Test
    public void lockWithoutPasswordLeadsToSecurityScreen() throws Exception {
        TestData.createDocument("Alpha", TestData.pagePhoto(400, 560, "A"));
        MainActivity main = openMain().get();

        row(main, "Alpha").performLongClick();
        // With no password set, the lock button shows RequestNotHavePasswordDialog and locks
        // nothing.
        main.findViewById(R.id.main_button_lock).performClick();
        RequestNotHavePasswordDialog request = dialog(main, RequestNotHavePasswordDialog.class);
        request.getView().findViewById(R.id.password_create_btn_ok).performClick();
        idle();
        // The request dialog's OK button, which uses the same id as the create dialog's, starts
        // SecurityActivity, and Alpha stays unlocked.
        assertEquals(SecurityActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(TestData.document("Alpha").isLocked());
    }

    private static void createPassword(SecurityActivity security, String password, String repeat) {
        // The toggle shows PasswordCreateDialog only while no password is stored; both fields are
        // filled before OK is pressed.
        security.findViewById(R.id.secutity_turn_on_btn).performClick();
        PasswordCreateDialog create = dialog(security, PasswordCreateDialog.class);
        ((EditText) create.getView().findViewById(R.id.password_create_edt_password)).setText(password);
        ((EditText) create.getView().findViewById(R.id.password_create_edt_repassword)).setText(repeat);
        create.getView().findViewById(R.id.password_create_btn_ok).performClick();
        idle();
    }

    /** Types the password into a password dialog and presses OK. */
    private static void enter(DialogFragment dialog, String password) {
        ((EditText) dialog.getView().findViewById(R.id.password_create_edt_repassword)).setText(password);
        // The entry box with the repassword id and the OK button are looked up by the same ids in
        // every dialog passed here, which relies on those dialogs sharing these ids.
        dialog.getView().findViewById(R.id.password_create_btn_ok).performClick();
        idle();
    }

    private static String lockLabel(MainActivity main) {
        // The lock button's text, lock or unlock, shows which action the current selection would
        // take.
        return ((TextView) main.findViewById(R.id.main_txt_lock)).getText().toString();
    }

    private static String password() {
        return PreferencesHelper.get().getString("KEY_PASSWORD_SECURITY", "");
    }
}
