/*
 * Tests the automatic trip tracking screen against StandIn.BACKEND. Each test starts a trip
 * through ApiClient, using the session from the login in setUp, and opens
 * ActivityTripAutomaticTrack with Robolectric. It then checks what the screen shows and the action
 * types the backend recorded for that trip. The helpers share the fields session, trip, controller
 * and screen, which are filled in order: setUp sets session, and startTrip sets trip, controller
 * and screen. So startTrip must run before following, vehicleOnMap, actions or stop. The
 * VelbevexWorld live link is stopped before and after every test, so no test begins with a
 * connection left by another.
 */
package com.velbevex.mydrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velbevex.arventosdk.map.CachingUrlTileProvider;
import com.velbevex.arventosdk.models.ArvMapType;
import com.velbevex.mydrive.repositories.Repository;
import com.velbevex.mydrive.rest.model.StartAutomaticTripRequest;
import com.velbevex.mydrive.rest.retrofit.ApiClient;
import com.velbevex.world.ArvWorldState;
import com.velbevex.world.VelbevexWorld;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AutomaticTrackTest {
    /**
     * Session id of the driver logged in by setUp, passed to every direct ApiClient call.
     */
    private String session;
    /**
     * Id of the trip the backend reports as active for "driver" once startTrip runs; it stays 0
     * before that, and actions() and the edit-intent checks read it.
     */
    private int trip;
    /**
     * Kept so tearDown can destroy the screen; it stays null in a test that fails before
     * startTrip.
     */
    private ActivityController<ActivityTripAutomaticTrack> controller;
    private ActivityTripAutomaticTrack screen;

    /** Ends the live link of an earlier screen, as a new process of the app would start without one. */
    private static void stopTheWorld() throws InterruptedException {
        // Asks for the stop, then waits until the link reports it is disconnected, then waits a
        // further half second before returning.
        VelbevexWorld.getInstance().stop();
        StandIn.waitFor(() -> !VelbevexWorld.getInstance().isConnected());
        Thread.sleep(500);
    }

    @Before
    public void setUp() throws Exception {
        // Reset comes first, so the login below runs against a fresh StandIn state.
        StandIn.reset();
        stopTheWorld();
        // The intent that logIn returns is not needed here; the call is made so that Repository
        // holds a current user.
        LoginTest.logIn("driver", "secret1");
        // Read after logIn, because only then does Repository have the user whose session the API
        // calls need.
        session = Repository.INSTANCE.getCurrentUser().getSessionId();
    }

    @After
    public void tearDown() throws Exception {
        // The host destroys the screen once it is left.
        if (controller != null) {
            // Null when the test failed or ended before startTrip built a screen.
            controller.destroy();
        }
        stopTheWorld();
        // Restores the delay and interval from the system properties standin.drive.delay and
        // standin.drive.interval, undoing whatever a test set, so the next test starts from those
        // values.
        StandIn.BACKEND.driveDelay = Long.getLong("standin.drive.delay");
        StandIn.BACKEND.driveInterval = Long.getLong("standin.drive.interval");
    }

    /** Starts the trip; its vehicle moves off after the delay, once the screen follows it. */
    private void startTrip(long delay) throws Exception {
        // Set before the start request, so the trip created by that request uses this delay.
        StandIn.BACKEND.driveDelay = delay;
        // Plate "34ABC12" is the same value that vehicleOnMap matches against marker tags and that
        // following checks with isFollowed; the screen shows it as "34 ABC 12".
        ApiClient.getClient().startTripAutomatic(session, new StartAutomaticTripRequest("34ABC12", 1, 12150, "Delivery", "")).execute();
        // activeTrip gives -1 when the driver has no active trip, as
        // cancelWhileWaitingDropsTheTrip relies on.
        trip = StandIn.BACKEND.activeTrip("driver");
        // With no delay, the test first waits until the backend has recorded the DRV+ action, so
        // the screen opens on a trip that has already begun.
        if (delay == 0) {
            StandIn.waitFor(() -> actions().contains("DRV+"));
        }
        // setup() takes the activity through create, start and resume, so its views are ready when
        // the test reads them.
        controller = Robolectric.buildActivity(ActivityTripAutomaticTrack.class).setup();
        screen = controller.get();
    }

    /** Waits until the screen shows the trip and follows its vehicle live. */
    private void following() {
        // All three must hold: a non-empty plate shows the trip has loaded, STARTED shows the live
        // link is up, and isFollowed shows the backend sees the vehicle as watched.
        StandIn.waitFor(() -> ((TextView) screen.findViewById(R.id.plateTextView)).getText().length() > 0
                && VelbevexWorld.getInstance().getState() == ArvWorldState.STARTED && StandIn.BACKEND.isFollowed("34ABC12"));
    }

    private static MaterialDialog dialogTitled(String title) {
        // Only the latest dialog is checked, so a matching dialog hidden behind a newer one is
        // never found; the title must match exactly.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static GoogleMap map(FragmentActivity screen, int fragment) {
        // A one-element array, because a lambda can only assign into an effectively final local;
        // the getMapAsync callback fills slot 0, and the wait below blocks until it does.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(fragment)).getMapAsync(ready -> map[0] = ready);
        StandIn.waitFor(() -> map[0] != null);
        return map[0];
    }

    private LatLng vehicleOnMap() {
        // Returns the position of the first marker tagged with the plate, or null when no marker
        // has that tag.
        for (Marker marker : map(screen, R.id.tripMap).getMarkers()) {
            if ("34ABC12".equals(marker.getTag())) {
                return marker.getPosition();
            }
        }
        return null;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Before the trip has any "actions" array this gives an empty list, so a waitFor on
        // contains(...) simply stays false rather than failing.
        if (!StandIn.BACKEND.trip(trip).has("actions")) {
            return actions;
        }
        for (JsonElement action : StandIn.BACKEND.trip(trip).getAsJsonArray("actions")) {
            // Collects the PKTTYPE of each action in recorded order, for example DRV+, DRVP, DRVR,
            // DRV- for a trip that was started, paused, resumed and ended.
            actions.add(action.getAsJsonObject().get("PKTTYPE").getAsString());
        }
        return actions;
    }

    private void stop() {
        screen.findViewById(R.id.stopButton).performClick();
        // Stopping needs two steps: the stop button opens a confirmation, and only its positive
        // button ends the trip.
        StandIn.dialogShowing("Do you want to end the trip?").getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void theLiveVehicleDrivesPausesResumesAndEnds() throws Exception {
        // A position a second, so that the map history, which keeps one a second, shows each.
        StandIn.BACKEND.driveInterval = 1100;
        // A 60 000 ms delay holds the vehicle still for the whole test, so it is the depart call
        // below that sets it moving.
        startTrip(60_000);
        Dialog waiting = dialogTitled("The trip will start when the vehicle starts moving");
        assertEquals("34 ABC 12", ((TextView) screen.findViewById(R.id.plateTextView)).getText().toString());
        assertEquals("Ford Focus Petrol", ((TextView) screen.findViewById(R.id.brandModelFuelTextView)).getText().toString());
        LatLng start = vehicleOnMap();
        assertEquals(41.0082, start.latitude, 1e-9);

        // The screen must be following before departure, so that the screen sees the move and
        // closes the waiting dialog.
        following();
        StandIn.BACKEND.depart(trip);
        StandIn.waitFor(() -> !waiting.isShowing());
        assertFalse(((TextView) screen.findViewById(R.id.chronometerView)).getText().toString().isEmpty());
        // Waits until the vehicle marker has left its starting point, comparing both the whole
        // LatLng and the latitude alone.
        StandIn.waitFor(() -> !start.equals(vehicleOnMap()) && vehicleOnMap().latitude != start.latitude);
        assertEquals("50km/h", ((TextView) screen.findViewById(R.id.speedTextView)).getText().toString());
        String distance = ((TextView) screen.findViewById(R.id.distanceTextView)).getText().toString();
        // A text such as "1,2km" becomes 1.2 after the unit is dropped and the comma turned into a
        // point; anything under 50 shows that the count starts at the trip's own start.
        assertTrue("the distance counts from the start, not " + distance,
                Double.parseDouble(distance.replace("km", "").replace(",", ".")) < 50);

        screen.findViewById(R.id.pausePlayButton).performClick();
        StandIn.waitFor(() -> screen.findViewById(R.id.tripPausedLayout).getVisibility() == View.VISIBLE);
        // Stays paused for more than a second, so the TRIPPAUSEDURATION checked later is at least
        // 1.
        Thread.sleep(1100);
        screen.findViewById(R.id.pausePlayButton).performClick();
        // Resuming is confirmed on the backend, through the DRVR action, before the screen's
        // paused layout is checked.
        StandIn.waitFor(() -> actions().contains("DRVR"));
        StandIn.waitFor(() -> screen.findViewById(R.id.tripPausedLayout).getVisibility() == View.GONE);

        stop();
        StandIn.waitFor(screen::isFinishing);
        Intent toEdit = StandIn.started(ActivityTripEdit.class);
        assertEquals(trip, toEdit.getIntExtra(ArvUtils.INSTANCE.getINTENT_EXTRA_KEY_TRIP_ID(), -1));
        // The list must be exactly these four, in this order, with no action repeated.
        assertEquals(List.of("DRV+", "DRVP", "DRVR", "DRV-"), actions());

        // The edit shows what the server filled in at the end; the map history replays what the feed sent.
        JsonObject ended = StandIn.BACKEND.trip(trip);
        ActivityTripEdit edit = Robolectric.buildActivity(ActivityTripEdit.class, toEdit).setup().get();
        // "-" is what the field shows before the trip has loaded, so the wait ends once the real
        // address arrives.
        StandIn.waitFor(() -> !"-".equals(((TextView) edit.findViewById(R.id.startAddressTextView)).getText().toString()));
        assertEquals("Sultanahmet Square, Istanbul", ((TextView) edit.findViewById(R.id.startAddressTextView)).getText().toString());
        assertEquals(ended.get("ENDADDRESS").getAsString(), ((TextView) edit.findViewById(R.id.endAddressTextView)).getText().toString());
        // The cast truncates, so an AVERAGESPEED of 47.8 must show as "47km/h".
        assertEquals((int) ended.get("AVERAGESPEED").getAsDouble() + "km/h", ((TextView) edit.findViewById(R.id.averageSpeedTextView)).getText().toString());
        assertTrue(ended.get("AVERAGESPEED").getAsDouble() > 0 && ended.get("TRIPPAUSEDURATION").getAsLong() >= 1);
        edit.findViewById(R.id.pausedTripButton).performClick();
        // The paused dialog's texts must be "0km" and the pause duration in seconds, for example
        // "2s" for a TRIPPAUSEDURATION of 2.
        assertEquals(List.of("0km", ended.get("TRIPPAUSEDURATION").getAsLong() + "s"), StandIn.texts(dialogTitled("Paused").getCustomView()));

        shadowOf(edit).clickMenuItem(R.id.tripDetailMapHistory);
        // The menu click only records an intent; the history screen is built from that intent.
        ActivityTripMapHistory history = Robolectric.buildActivity(ActivityTripMapHistory.class, StandIn.started(ActivityTripMapHistory.class)).setup().get();
        GoogleMap map = map(history, R.id.historyMap);
        StandIn.waitFor(() -> !map.getPolylines().isEmpty());
        List<String> driven = new ArrayList<>();
        List<String> route = new ArrayList<>();
        for (LatLng point : map.getPolylines().get(0).getPoints()) {
            // ROUTE is indexed by driven.size() before the point is added, so polyline point i is
            // paired with ROUTE[i]; ROUTE needs at least as many rows as the polyline has points.
            route.add(MapHistoryTest.ROUTE[driven.size()][0] + "," + MapHistoryTest.ROUTE[driven.size()][1]);
            driven.add(point.latitude + "," + point.longitude);
        }
        assertEquals(route, driven);
        // The last point drawn must equal the trip's recorded end coordinates, written the way the
        // trip record prints them.
        assertEquals(ended.get("ENDLATITUDE") + "," + ended.get("ENDLONGITUDE"), driven.get(driven.size() - 1));
    }

    @Test
    public void theMapButtonChoosesTheMapType() throws Exception {
        startTrip(0);
        following();
        screen.findViewById(R.id.mapSelectionButton).performClick();
        ViewGroup choices = dialogTitled("Map type").getRecyclerView();
        // Column 1 of each row holds the visible name, and the three types must appear in this
        // order.
        assertEquals(List.of("Velbevex map", "Google map", "Google satellite"), StandIn.rows(choices).stream().map(row -> row.get(1)).collect(Collectors.toList()));
        // The first choice starts checked.
        assertTrue(((CompoundButton) choices.getChildAt(0).findViewById(R.id.md_control)).isChecked());
        StandIn.tapRow(choices, "Google map");
        List<Integer> types = new ArrayList<>();
        for (TileOverlay overlay : map(screen, R.id.tripMap).getTileOverlays()) {
            // Only overlays at z-index 10 are counted. The list must hold exactly one GoogleMap
            // provider, so choosing a type replaces the earlier overlay rather than adding a
            // second.
            if (overlay.getZIndex() == 10f) {
                types.add(((CachingUrlTileProvider) overlay.getTileProvider()).getMapType());
            }
        }
        assertEquals(List.of(ArvMapType.GoogleMap), types);
        screen.findViewById(R.id.mapSelectionButton).performClick();
        StandIn.rows(choices = dialogTitled("Map type").getRecyclerView());
        // Reopening the dialog shows the new choice checked and the old one cleared.
        assertFalse(((CompoundButton) choices.getChildAt(0).findViewById(R.id.md_control)).isChecked());
        assertTrue(((CompoundButton) choices.getChildAt(1).findViewById(R.id.md_control)).isChecked());
    }

    @Test
    public void cancelWhileWaitingDropsTheTrip() throws Exception {
        startTrip(60_000);
        Dialog waiting = dialogTitled("The trip will start when the vehicle starts moving");
        following();
        // A cancel that fails on the way shows the dialog again, to wait or to cancel once more.
        StandIn.BACKEND.answerNext("mydrive/trip/cancel", 200, "<");
        ((MaterialDialog) waiting).getActionButton(DialogAction.NEGATIVE).performClick();
        // After the failed cancel, the same dialog object shows again and the screen stays open.
        StandIn.waitFor(waiting::isShowing);
        assertFalse(screen.isFinishing());
        ((MaterialDialog) waiting).getActionButton(DialogAction.NEGATIVE).performClick();
        // The second cancel goes through: the screen finishes and the backend reports no active
        // trip (-1).
        StandIn.waitFor(screen::isFinishing);
        assertEquals(-1, StandIn.BACKEND.activeTrip("driver"));
    }

    @Test
    public void aRefusedStopStays() throws Exception {
        startTrip(0);
        following();
        // The trip is cancelled behind the screen's back, so the stop that follows targets a trip
        // the backend no longer runs.
        ApiClient.getClient().cancelTrip(session, trip).execute();
        stop();
        StandIn.dialogShowing("The server could not complete the request");
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aTripThatEndedWhileAwayLeadsToItsEdit() throws Exception {
        startTrip(0);
        following();
        // The screen is paused and stopped, and the live link is ended, before the trip is stopped
        // through the API, so the screen sees none of it live.
        controller.pause().stop();
        stopTheWorld();
        ApiClient.getClient().stopTrip(session, trip).execute();
        StandIn.waitFor(() -> actions().contains("DRV-"));
        // Starting the screen again must find the ended trip, finish, and open that trip's edit
        // screen.
        controller.start();
        StandIn.waitFor(screen::isFinishing);
        assertEquals(trip, StandIn.started(ActivityTripEdit.class).getIntExtra(ArvUtils.INSTANCE.getINTENT_EXTRA_KEY_TRIP_ID(), -1));
    }
}
