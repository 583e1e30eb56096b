/*
 * Drives the trip start screen under Robolectric and checks the trip the server records. Setup
 * resets StandIn, logs in as driver, builds ActivityTripStart and waits for the place picker's
 * GoogleMap, which the tests tap to choose points. A vehicle is chosen from the selector list
 * opened from the plate field, and addresses from the picker view that both address fields share.
 * Pressing OK then starts the automatic or manual tracking screen or shows a toast. The last test
 * queues bad server answers to reach the no-result paths and checks that no trip became active.
 */
package com.velbevex.mydrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TripStartTest {
    private ActivityTripStart screen;
    private GoogleMap map;

    @Before
    public void setUp() {
        StandIn.reset();
        LoginTest.logIn("driver", "secret1");
        screen = Robolectric.buildActivity(ActivityTripStart.class).setup().get();
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.placePickerMap)).getMapAsync(ready -> map = ready);
        // getMapAsync hands the map over in a callback, so setup waits until it is set; the map
        // taps later need it.
        StandIn.waitFor(() -> map != null);
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void pickVehicle(String plate) {
        // A bare ACTION_UP at (0, 0) is sent rather than a click, and the vehicle list is tapped
        // right after, so this touch has to bring the list up.
        screen.findViewById(R.id.plateEditText).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        StandIn.tapRow(screen.findViewById(R.id.deviceListRecyclerView), plate);
    }

    /** Opens the address picker of a field; the map starts where the picker puts it. */
    private View openPicker(int field) {
        screen.findViewById(field).findViewById(R.id.addressPickerButton).performClick();
        View picker = screen.findViewById(R.id.addressPickView);
        StandIn.waitFor(() -> picker.getVisibility() == View.VISIBLE);
        return picker;
    }

    private void search(View picker, String key) {
        ((EditText) picker.findViewById(R.id.editTextSearch)).setText(key);
    }

    @Test
    public void aRegisteredVehicleStartsAnAutomaticTrip() {
        pickVehicle("06 XYZ 34");
        // The odometer is filled some time after the pick, hence the wait, and 54018 reaches the
        // server as STARTODOMETER.
        StandIn.waitFor(() -> text(screen.getWindow().getDecorView(), R.id.odometerEditText).equals("54018"));
        assertEquals("06 XYZ 34", text(screen.getWindow().getDecorView(), R.id.plateEditText));
        screen.findViewById(R.id.privateButton).performClick();
        type(R.id.tripPurposeEditText, "Shopping");
        screen.findViewById(R.id.okButton).performClick();
        StandIn.started(ActivityTripAutomaticTrack.class);
        JsonObject trip = StandIn.BACKEND.trip(StandIn.BACKEND.activeTrip("driver"));
        // The server keeps the picked plate without spaces as NODE, 06 XYZ 34 becoming 06XYZ34;
        // the private choice gives TRIPTYPE 2 and a registered vehicle MANUALTRIP 0.
        assertEquals("06XYZ34", trip.get("NODE").getAsString());
        assertEquals(2, trip.get("TRIPTYPE").getAsInt());
        assertEquals(54018, trip.get("STARTODOMETER").getAsDouble(), 1e-9);
        assertEquals("Shopping", trip.get("PURPOSE").getAsString());
        assertEquals(0, trip.get("MANUALTRIP").getAsInt());
    }

    @Test
    public void theUndefinedVehicleStartsAManualTripWithPickedAddresses() {
        pickVehicle("Undefined vehicle");
        type(R.id.undefinedDevicePlateEditText, "34 RNT 77");

        View picker = openPicker(R.id.startAddressEditText);
        // Tapping Izmir first moves the map there, so the Square search lists Konak Square, Izmir
        // ahead of the Istanbul matches.
        map.tap(new LatLng(38.4189, 27.1287));
        search(picker, "Square");
        RecyclerView results = picker.findViewById(R.id.recyclerViewSearchResult);
        StandIn.waitFor(() -> !StandIn.rows(results).isEmpty());
        assertEquals("the search is centred on the map", "Konak Square, Izmir", StandIn.rows(results).get(0).get(0));
        StandIn.tapRow(results, "Sultanahmet Square, Istanbul");
        picker.findViewById(R.id.doneSelectionButton).performClick();
        assertEquals("Sultanahmet Square, Istanbul", text(screen.findViewById(R.id.startAddressEditText), R.id.addressEditText));

        // Both address fields open the same addressPickView, so it must be hidden before being
        // opened again for the end address.
        StandIn.waitFor(() -> picker.getVisibility() == View.GONE);
        openPicker(R.id.endAddressEditText);
        map.tap(new LatLng(41.0371, 28.9851));
        // A tap alone fills the address text from the point, and done takes that address for the
        // end field.
        StandIn.waitFor(() -> text(picker, R.id.addressTextView).equals("Taksim Square, Istanbul"));
        picker.findViewById(R.id.doneSelectionButton).performClick();

        screen.findViewById(R.id.okButton).performClick();
        StandIn.started(ActivityTripManuelTrack.class);
        JsonObject trip = StandIn.BACKEND.trip(StandIn.BACKEND.activeTrip("driver"));
        // The typed plate of the undefined vehicle is kept with spaces as LICENSEPLATE; the start
        // latitude 41.0082 belongs to the chosen result, not to the tapped 38.4189, while the end
        // longitude 28.9851 is the tapped point's.
        assertEquals("34 RNT 77", trip.get("LICENSEPLATE").getAsString());
        assertEquals("Sultanahmet Square, Istanbul", trip.get("STARTADDRESS").getAsString());
        assertEquals(41.0082, trip.get("STARTLATITUDE").getAsDouble(), 1e-9);
        assertEquals("Taksim Square, Istanbul", trip.get("ENDADDRESS").getAsString());
        assertEquals(28.9851, trip.get("ENDLONGITUDE").getAsDouble(), 1e-9);
        assertEquals(1, trip.get("MANUALTRIP").getAsInt());
    }

    @Test
    public void noPlateAnUnavailableVehicleNoResultAndCancel() {
        pickVehicle("35 QWE 56");
        // 35 QWE 56 is refused with a toast and the selector stays open, so another vehicle can
        // still be chosen.
        assertEquals("You can't select this vehicle", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deviceSelectorView).getVisibility());
        type(R.id.devicePlateSearchEditText, "undefined");
        StandIn.tapRow(screen.findViewById(R.id.deviceListRecyclerView), "Undefined vehicle");
        screen.findViewById(R.id.okButton).performClick();
        // The undefined vehicle is refused at OK while no plate is typed for it.
        assertEquals("Please enter the plate", ShadowToast.getTextOfLatestToast());

        // Opened again after a search, the selector lists each vehicle once.
        pickVehicle("Undefined vehicle");
        StandIn.waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.deviceListRecyclerView)).getAdapter().getItemCount());

        View picker = openPicker(R.id.startAddressEditText);
        // A search or a point that the server answers without an address is told as none found.
        StandIn.BACKEND.answerNext("searcher", 200, "{}");
        search(picker, "Square");
        StandIn.waitFor(() -> picker.findViewById(R.id.textViewNoResult).getVisibility() == View.VISIBLE
                && picker.findViewById(R.id.progressBarSearch).getVisibility() == View.GONE);
        // With no answer queued, Nowhere also ends in the no-result view.
        search(picker, "Nowhere");
        StandIn.waitFor(() -> picker.findViewById(R.id.textViewNoResult).getVisibility() == View.VISIBLE);
        // A 500 with no body and then a 200 with an empty object each leave the address as - with
        // the spinner hidden; each queued answer serves one tap only.
        for (String[] answer : new String[][]{{"500", null}, {"200", "{}"}}) {
            StandIn.BACKEND.answerNext("address/fromPoint", Integer.parseInt(answer[0]), answer[1]);
            map.tap(new LatLng(41.02, 28.97));
            StandIn.waitFor(() -> text(picker, R.id.addressTextView).equals("-")
                    && picker.findViewById(R.id.addressProgressBar).getVisibility() == View.GONE);
        }
        // With no answer queued, the same point gives Galata Bridge, Istanbul.
        map.tap(new LatLng(41.02, 28.97));
        StandIn.waitFor(() -> !text(picker, R.id.addressTextView).isEmpty());
        picker.findViewById(R.id.doneSelectionButton).performClick();
        assertEquals("Galata Bridge, Istanbul", text(screen.findViewById(R.id.startAddressEditText), R.id.addressEditText));
        StandIn.waitFor(() -> picker.getVisibility() == View.GONE);
        openPicker(R.id.startAddressEditText);
        // Cancelling the reopened picker clears the start address that done had set, and no trip
        // is active since OK only ever met a refusal.
        picker.findViewById(R.id.cancelSelectionButton).performClick();
        assertEquals("", text(screen.findViewById(R.id.startAddressEditText), R.id.addressEditText));
        assertEquals(-1, StandIn.BACKEND.activeTrip("driver"));
    }
}
