/*
 * Tests the profile, about and logout screens. openProfile logs in and builds the profile, and
 * changePassword fills the old, new and repeated fields before tapping the button. Empty and
 * mismatched new passwords are refused with toasts on the click itself, while a wrong old password
 * comes back from the server as a dialog and leaves the stored password as it was. The trip
 * address switch is saved to the user record and read back by a new screen, logout ends the
 * session at the server, and a session lost to a reset sends the user back to the login.
 */
package com.velbevex.mydrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.velbevex.mydrive.repositories.Repository;
import com.velbevex.mydrive.rest.retrofit.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        // Every test starts from seeded users, so password or option changes from earlier tests do
        // not carry over.
        StandIn.reset();
    }

    private static ActivityProfile openProfile() {
        LoginTest.logIn("driver", "secret1");
        return Robolectric.buildActivity(ActivityProfile.class).setup().get();
    }

    private static void changePassword(ActivityProfile profile, String old, String password, String again) {
        ((EditText) profile.findViewById(R.id.oldPasswordEditText)).setText(old);
        ((EditText) profile.findViewById(R.id.newPasswordEditText)).setText(password);
        ((EditText) profile.findViewById(R.id.newPasswordReEditText)).setText(again);
        profile.findViewById(R.id.changePasswordButton).performClick();
    }

    @Test
    public void theNewPasswordLogsIn() throws Exception {
        ActivityProfile profile = openProfile();
        assertEquals("driver", ((TextView) profile.findViewById(R.id.usernameTextView)).getText().toString());
        assertEquals("driver@fleet.example", ((TextView) profile.findViewById(R.id.emailTextView)).getText().toString());
        changePassword(profile, "secret1", "newpass1", "newpass1");
        // The save is asynchronous and the success toast signals it; the old-password field is
        // then expected to be cleared.
        StandIn.waitFor(() -> "Saved successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((EditText) profile.findViewById(R.id.oldPasswordEditText)).getText().toString());
        // A direct login with the new password shows the server stored it; HasError false means it
        // was accepted.
        assertFalse(ApiClient.getClient().login("driver", "newpass1", "mydrive", "UTC", "en", null, "android").execute().body().HasError);
    }

    @Test
    public void wrongOldPasswordMismatchAndEmptyFieldsAreTold() throws Exception {
        ActivityProfile profile = openProfile();
        // The toasts are read without waiting, so the empty and mismatch checks are expected to
        // run during the click.
        changePassword(profile, "secret1", "", "");
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
        changePassword(profile, "secret1", "newpass1", "newpass2");
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        changePassword(profile, "wrong", "newpass1", "newpass1");
        // The wrong old password is only refused by the server, shown as a dialog, and the seeded
        // secret1 stays stored.
        StandIn.dialogShowing("Old password is not correct");
        assertEquals("secret1", StandIn.BACKEND.user("driver").get("PASSWORD").getAsString());
    }

    @Test
    public void theTripAddressOptionIsSentAndKept() {
        ActivityProfile profile = openProfile();
        SwitchCompat option = profile.findViewById(R.id.privateTripSwitch);
        // The seeded user has the option on; one click turns it off and saves it.
        assertTrue(option.isChecked());
        option.performClick();
        StandIn.waitFor(() -> "Saved successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(StandIn.BACKEND.user("driver").get("TripAddressOption").getAsBoolean());
        // A newly built profile screen must read the saved value back and show the option off.
        SwitchCompat again = Robolectric.buildActivity(ActivityProfile.class).setup().get().findViewById(R.id.privateTripSwitch);
        assertFalse(again.isChecked());
    }

    @Test
    public void aboutShowsTheVersion() {
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        // No login is done here, so the about screen is expected to show the version without a
        // session.
        assertEquals("1.16", ((TextView) about.findViewById(R.id.versionTextView)).getText().toString());
    }

    @Test
    public void logOutEndsTheSessionAndShowsTheLogin() throws Exception {
        // logIn returns the intent the dashboard is started with.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, LoginTest.logIn("driver", "secret1")).setup().get();
        String session = Repository.INSTANCE.getCurrentUser().getSessionId();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navLogout, 0);
        MaterialDialog prompt = StandIn.dialogShowing("Do you want to log out?");
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        StandIn.waitFor(main::isFinishing);
        assertEquals(ActivityLogin.class.getName(), LoginTest.nextStarted().getComponent().getClassName());
        assertFalse(Repository.INSTANCE.isUserLoggedIn());
        // The server must now refuse the old session id with 401.
        assertEquals(401, ApiClient.getClient().getDeviceList(session).execute().code());
    }

    @Test
    public void anEndedSessionLeadsBackToTheLogin() {
        ActivityProfile profile = openProfile();
        // Resetting the backend after login drops the session the screen holds, so the next save
        // is refused and the app should show the expiry toast and start the login.
        StandIn.reset();
        ((SwitchCompat) profile.findViewById(R.id.privateTripSwitch)).performClick();
        StandIn.waitFor(profile::isFinishing);
        assertTrue(ShadowToast.showedToast("Your session has expired, please log in again"));
        assertEquals(ActivityLogin.class.getName(), LoginTest.nextStarted().getComponent().getClassName());
    }
}
