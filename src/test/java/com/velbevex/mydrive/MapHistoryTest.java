/*
 * Exercises the trip-history map screen. open builds it with the whole trip serialized as JSON
 * under the trip-id extra, and captures the GoogleMap asynchronously into a field, so each test
 * first waits for a non-null map with a drawn polyline. The tests check that the polyline matches
 * ROUTE in order, and that play advances the seek bar and moves a visible car marker while pause
 * keeps the info panel and stop rewinds. They also cover that leaving while playing freezes
 * progress, that a malformed history answer keeps the controls usable, seeking and speed choice,
 * and that an empty history range closes the screen.
 */
package com.velbevex.mydrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.velbevex.mydrive.repositories.Repository;
import com.velbevex.mydrive.rest.model.Trip;
import com.velbevex.mydrive.rest.retrofit.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapHistoryTest {
    /**
     * Latitude/longitude pairs the test expects the history of trip 101 to yield, in order; seek
     * bar progress is used as an index into it.
     */
    static final double[][] ROUTE = {{41.0082, 28.9784}, {41.0105, 28.9840}, {41.0150, 28.9900},
            {41.0200, 28.9950}, {41.0250, 28.9980}, {41.0370, 28.9850}};
    private ActivityController<ActivityTripMapHistory> controller;
    private ActivityTripMapHistory screen;
    /**
     * Null until getMapAsync calls back; every test waits for it before reading markers or
     * polylines.
     */
    private GoogleMap map;

    @Before
    public void setUp() {
        StandIn.reset();
        LoginTest.logIn("driver", "secret1");
    }

    private void open(Trip trip) {
        controller = Robolectric.buildActivity(ActivityTripMapHistory.class,
                new Intent().putExtra(ArvUtils.INSTANCE.getINTENT_EXTRA_KEY_TRIP_ID(), new Gson().toJson(trip))).setup();
        screen = controller.get();
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.historyMap)).getMapAsync(ready -> map = ready);
    }

    private static Trip trip(int id) throws Exception {
        // A synchronous fetch, so the trip with its server dates is ready before open builds the
        // screen.
        return ApiClient.getClient().getTripInfo(Repository.INSTANCE.getCurrentUser().getSessionId(), id).execute().body().getRecord().getTrip();
    }

    private SeekBar seekBar() {
        return screen.findViewById(R.id.positionSeekBar);
    }

    /**
     * The comparison is exact, so it holds only for a visible marker sitting on the very route
     * coordinate, not between two points.
     */
    private boolean carAt(double[] point) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().latitude == point[0] && marker.getPosition().longitude == point[1] && marker.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theRouteIsDrawnAndPlayedAndStopRewinds() throws Exception {
        open(trip(101));
        StandIn.waitFor(() -> map != null && !map.getPolylines().isEmpty());
        List<LatLng> points = map.getPolylines().get(0).getPoints();
        assertEquals(ROUTE.length, points.size());
        for (int i = 0; i < ROUTE.length; i++) {
            assertEquals(ROUTE[i][0], points.get(i).latitude, 1e-9);
            assertEquals(ROUTE[i][1], points.get(i).longitude, 1e-9);
        }

        screen.findViewById(R.id.playPauseButton).performClick();
        // Playback advances on its own timers; waiting for progress 2 proves at least two steps
        // ran before the pause.
        StandIn.waitFor(() -> seekBar().getProgress() >= 2);
        screen.findViewById(R.id.playPauseButton).performClick();
        // The paused progress serves as the index of the expected car position, e.g. progress 2
        // expects the marker at ROUTE[2].
        int paused = seekBar().getProgress();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.playerInfoRelativeLayout).getVisibility());
        assertTrue(carAt(ROUTE[paused]));
        assertTrue(((TextView) screen.findViewById(R.id.playerInfoAddressTextView)).getText().length() > 0);

        // Stop is expected to rewind to 0 and hide the info panel, which pause left visible.
        screen.findViewById(R.id.stopButton).performClick();
        assertEquals(0, seekBar().getProgress());
        assertEquals(View.GONE, screen.findViewById(R.id.playerInfoRelativeLayout).getVisibility());
    }

    @Test
    public void leavingWhilePlayingStopsThePlayback() throws Exception {
        open(trip(101));
        StandIn.waitFor(() -> map != null && !map.getPolylines().isEmpty());
        screen.findViewById(R.id.playPauseButton).performClick();
        StandIn.waitFor(() -> seekBar().getProgress() >= 1);
        // Pause, stop and destroy act as leaving the screen; idling the looper then runs what was
        // already posted, so the progress read next is final.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        int left = seekBar().getProgress();
        // Two seconds pass while waitFor keeps the looper running; a playback still ticking would
        // move the progress past left.
        long end = System.currentTimeMillis() + 2000;
        StandIn.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(left, seekBar().getProgress());
    }

    @Test
    public void aFailedHistoryLeavesTheControlsWorking() throws Exception {
        // A 200 answer whose body is a single '<' is not valid JSON, so the next device/history
        // reply fails to parse; the screen should show the error toast yet stay open.
        StandIn.BACKEND.answerNext("device/history", 200, "<");
        open(trip(101));
        StandIn.waitFor(() -> "An unexpected error occurred".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        // Stop then play with no route loaded must leave the panel gone and the progress at 0.
        screen.findViewById(R.id.stopButton).performClick();
        screen.findViewById(R.id.playPauseButton).performClick();
        StandIn.waitFor(() -> screen.findViewById(R.id.playerInfoRelativeLayout).getVisibility() == View.GONE);
        assertEquals(0, seekBar().getProgress());
    }

    @Test
    public void theSeekBarJumpsAndTheSpeedIsChosen() throws Exception {
        open(trip(101));
        StandIn.waitFor(() -> map != null && !map.getPolylines().isEmpty());
        // setProgress alone does not move the car; firing onStopTrackingTouch as the end of a drag
        // should place it at ROUTE[4] and show 50.0 as its speed.
        seekBar().setProgress(4);
        shadowOf(seekBar()).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar());
        assertTrue(carAt(ROUTE[4]));
        assertEquals("50.0", ((TextView) screen.findViewById(R.id.playerInfoSpeedValueTextView)).getText().toString());

        screen.findViewById(R.id.playSpeedTextView).performClick();
        ((RadioButton) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.speed_5)).performClick();
        assertEquals("5x", ((TextView) screen.findViewById(R.id.playSpeedTextView)).getText().toString());
    }

    @Test
    public void anEmptyHistoryClosesWithTheError() throws Exception {
        Trip trip = trip(101);
        // 86400_000 ms is one day, so the trip is moved to a one-day range 40 to 39 days ago, for
        // which the history is empty and the screen should close with the error toast.
        trip.setStartDate(new Date(System.currentTimeMillis() - 40L * 86400_000));
        trip.setEndDate(new Date(System.currentTimeMillis() - 39L * 86400_000));
        open(trip);
        StandIn.waitFor(screen::isFinishing);
        assertEquals("An unexpected error occurred", ShadowToast.getTextOfLatestToast());
    }
}
