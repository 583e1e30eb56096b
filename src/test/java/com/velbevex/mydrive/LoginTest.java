/*
 * Tests ActivityLogin against StandIn.BACKEND and checks which activity it starts next, through
 * Robolectric's application shadow. startLogin waits for the input fields, submit types and taps,
 * and nextStarted waits for and takes the next started intent. logIn chains these three, and other
 * test classes use it to get a logged-in Repository. The remoteconfig.* system properties drive
 * the update and unreachable-config cases and are cleared after each test.
 */
package com.velbevex.mydrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.velbevex.mydrive.repositories.Repository;
import com.velbevex.mydrive.rest.model.StartManuelTripRequest;
import com.velbevex.mydrive.rest.model.Trip;
import com.velbevex.mydrive.rest.retrofit.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        StandIn.reset();
    }

    @After
    public void tearDown() {
        // Cleared so that a later test sees no leftover version rule or unreachable config.
        System.clearProperty("remoteconfig.min_app_version_code");
        System.clearProperty("remoteconfig.unreachable");
    }

    static ActivityLogin startLogin() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // The input layout shows only after the splash and any update check, so this wait ends
        // once a login can be typed.
        StandIn.waitFor(() -> login.findViewById(R.id.inputLayout).getVisibility() == View.VISIBLE);
        return login;
    }

    static void submit(ActivityLogin login, String userName, String password) {
        ((EditText) login.findViewById(R.id.usernameEditText)).setText(userName);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    static Intent nextStarted() {
        // peek waits without taking the intent, and get then takes it, so each call returns the
        // next intent the app started.
        StandIn.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Logs in through the login screen and gives the screen it opens. */
    static Intent logIn(String userName, String password) {
        submit(startLogin(), userName, password);
        return nextStarted();
    }

    @Test
    public void startsAtLoginAndLogsInToTheDashboard() {
        Intent next = logIn("driver", "secret1");
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertEquals("Deniz Yilmaz", Repository.INSTANCE.getCurrentUser().getNameSurname());
        assertEquals("34ABC12", Repository.INSTANCE.getUserDefaultDevice().nodeId);
        // Logging in also loads two unread notifications.
        assertEquals(2, com.velbevex.mydrive.notification.ArvNotificationManager.INSTANCE.getUnreadNotificationCount());
    }

    @Test
    public void aNewerRequiredVersionShowsTheUpdateDialogOnly() {
        // A minimum of 17 brings up a dialog that cannot be cancelled, and the screen stays on its
        // splash.
        System.setProperty("remoteconfig.min_app_version_code", "17");
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.VISIBLE, login.findViewById(R.id.splashLayout).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.inputLayout).getVisibility());

        // With a minimum of 16 the check passes and the input fields show.
        System.setProperty("remoteconfig.min_app_version_code", "16");
        startLogin();
    }

    @Test
    public void anUnreachableRemoteConfigStillLetsTheUserLogIn() {
        System.setProperty("remoteconfig.unreachable", "true");
        // Login must still reach the dashboard when the remote config cannot be fetched.
        assertEquals(ActivityMain.class.getName(), logIn("driver", "secret1").getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAreToldAndNothingIsSent() {
        ActivityLogin login = startLogin();
        submit(login, "", "secret1");
        // Each empty field gets its own toast.
        assertEquals("Please enter your user name", ShadowToast.getTextOfLatestToast());
        submit(login, "driver", "");
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
        StandIn.waitFor(() -> true);
        // No screen is started after either refused submit.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void wrongCredentialsShowTheServerError() {
        ActivityLogin login = startLogin();
        submit(login, "driver", "wrong");
        // A wrong password shows the server's message in a dialog and opens nothing.
        StandIn.dialogShowing("The user name or password is not correct");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void anActiveTripOpensItsTrackingScreen() throws Exception {
        // The session string is "sid " followed by the session id from a direct API login, made
        // apart from the screen.
        String session = "sid " + ApiClient.getClient().login("driver", "secret1", "mydrive", "UTC", "en", null, "android")
                .execute().body().getRecord().getSessionDetail().sessionId;
        StartManuelTripRequest request = new StartManuelTripRequest();
        request.licensePlate = "34 MAN 02";
        request.startAddress = "Galata Bridge, Istanbul";
        request.endAddress = "Taksim Square, Istanbul";
        request.purpose = "";
        request.explanation = "";
        // A manual trip is started before the screen login, so the login finds it active.
        ApiClient.getClient().startTripManuel(session, request).execute();

        Intent next = logIn("driver", "secret1");
        assertEquals(ActivityTripManuelTrack.class.getName(), next.getComponent().getClassName());
        // The tracking screen gets the id of the trip the backend reports as active.
        assertEquals(StandIn.BACKEND.activeTrip("driver"), next.getIntExtra(ArvUtils.INSTANCE.getINTENT_EXTRA_KEY_TRIP_ID(), -1));

        // A trip that does not say whether it is manual is followed automatically.
        Trip trip = ApiClient.getClient().getTripInfo(session, StandIn.BACKEND.activeTrip("driver")).execute().body().getRecord().getTrip();
        trip.setManualTrip(null);
        ApiClient.getClient().saveTrip(session, trip).execute();
        // A new login screen routes on by itself through the session stored by the earlier login,
        // with no submit.
        Robolectric.buildActivity(ActivityLogin.class).setup();
        assertEquals(ActivityTripAutomaticTrack.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theStoredSessionLogsInAgainUntilItEnds() {
        logIn("driver", "secret1");

        // The stored session alone leads straight to the dashboard.
        Robolectric.buildActivity(ActivityLogin.class).setup();
        assertEquals(ActivityMain.class.getName(), nextStarted().getComponent().getClassName());

        // The reset ends the stored session on the backend, so the next start must fall back to
        // the login screen.
        StandIn.reset();
        Robolectric.buildActivity(ActivityLogin.class).setup();
        Intent login = nextStarted();
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        // The login intent clears the task, tells the user the session expired, and leaves
        // Repository logged out.
        assertTrue("screens behind are finished too", (login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ShadowToast.showedToast("Your session has expired, please log in again"));
        assertFalse(Repository.INSTANCE.isUserLoggedIn());
    }
}
