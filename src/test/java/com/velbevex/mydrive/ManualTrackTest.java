/*
 * Drives the manual-trip tracking screen under Robolectric against the backend held by StandIn.
 * setUp resets its seeded state, logs in and keeps the session id. startManualTrip opens a trip
 * through the REST client, and openTracking builds the screen and polls the main looper until the
 * trip is bound. The tests check the shown fields, that back does not close the screen, and that a
 * confirmed end finishes it and opens the edit screen for the same trip id. They also check that
 * with no active trip the screen closes with an error toast, and that a stop the server refuses
 * leaves it open.
 */
package com.velbevex.mydrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.velbevex.mydrive.repositories.Repository;
import com.velbevex.mydrive.rest.model.StartManuelTripRequest;
import com.velbevex.mydrive.rest.retrofit.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManualTrackTest {
    /**
     * Session id of the logged-in user, read once in setUp and passed to each direct API call.
     */
    private String session;

    @Before
    public void setUp() {
        // Reset comes before the login so the login meets fresh seeded users and no trip from an
        // earlier test is still active; withoutAnActiveTripTheScreenCloses depends on that.
        StandIn.reset();
        LoginTest.logIn("driver", "secret1");
        session = Repository.INSTANCE.getCurrentUser().getSessionId();
    }

    /**
     * The trip is started through the API rather than the UI, then the backend is asked which trip
     * is active, so the returned id is the one the screen should load and later hand to the edit
     * screen.
     */
    private int startManualTrip() throws Exception {
        StartManuelTripRequest request = new StartManuelTripRequest();
        request.licensePlate = "34 MAN 02";
        // Type 2 is what the first test expects to be shown as Private.
        request.setTripType(2);
        request.startAddress = "Galata Bridge, Istanbul";
        request.endAddress = "Taksim Square, Istanbul";
        request.setStartOdometer(321.5);
        request.purpose = "";
        request.explanation = "";
        // execute() runs synchronously, so the trip exists at the backend before activeTrip is
        // asked.
        ApiClient.getClient().startTripManuel(session, request).execute();
        return StandIn.BACKEND.activeTrip("driver");
    }

    private static String text(ActivityTripManuelTrack screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static ActivityTripManuelTrack openTracking() {
        ActivityTripManuelTrack screen = Robolectric.buildActivity(ActivityTripManuelTrack.class).setup().get();
        // The trip details arrive asynchronously; a non-empty plate marks that they have been
        // bound, so later assertions see loaded values.
        StandIn.waitFor(() -> !text(screen, R.id.plateTextView).isEmpty());
        return screen;
    }

    private static void endTrip(ActivityTripManuelTrack screen) {
        // Ending takes two taps: the button only opens the confirmation, and its positive action
        // sends the stop; dialogShowing polls until the dialog with exactly that text shows.
        screen.findViewById(R.id.endTripButton).performClick();
        StandIn.dialogShowing("Do you want to end the trip?").getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void theTripShowsAndEndsInItsEdit() throws Exception {
        int trip = startManualTrip();
        ActivityTripManuelTrack screen = openTracking();
        assertEquals("34 MAN 02", text(screen, R.id.plateTextView));
        assertEquals("Galata Bridge, Istanbul", text(screen, R.id.startAddressTextView));
        assertEquals("Taksim Square, Istanbul", text(screen, R.id.endAddressTextView));
        assertEquals("321.5", text(screen, R.id.startOdometerEditText));
        assertEquals("Private", text(screen, R.id.tripTypeTextView));
        assertFalse(text(screen, R.id.tripChronometerView).isEmpty());

        // Back is expected not to finish the screen while the trip runs, so the trip can only be
        // left by ending it.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        endTrip(screen);
        StandIn.waitFor(screen::isFinishing);
        // StandIn.started drains the started-activity queue until an ActivityTripEdit intent turns
        // up, so it runs after the screen has finished.
        android.content.Intent edit = StandIn.started(ActivityTripEdit.class);
        assertEquals(trip, edit.getIntExtra(ArvUtils.INSTANCE.getINTENT_EXTRA_KEY_TRIP_ID(), -1));
        // The test expects activeTrip to give -1 once the user has no running trip.
        assertEquals(-1, StandIn.BACKEND.activeTrip("driver"));
        assertTrue(StandIn.BACKEND.trip(trip).has("ENDDATE"));
    }

    @Test
    public void withoutAnActiveTripTheScreenCloses() {
        // No trip is started, so after the reset the user has none and the screen is expected to
        // give up with the generic error toast.
        ActivityTripManuelTrack screen = Robolectric.buildActivity(ActivityTripManuelTrack.class).setup().get();
        StandIn.waitFor(screen::isFinishing);
        assertTrue(ShadowToast.showedToast("An unexpected error occurred"));
    }

    @Test
    public void aRefusedStopStays() throws Exception {
        int trip = startManualTrip();
        ActivityTripManuelTrack screen = openTracking();
        // Cancelling the trip behind the screen makes its later stop fail at the server; the
        // server-error dialog should show and the screen stay open.
        ApiClient.getClient().cancelTrip(session, trip).execute();
        endTrip(screen);
        StandIn.dialogShowing("The server could not complete the request");
        assertFalse(screen.isFinishing());
    }
}
