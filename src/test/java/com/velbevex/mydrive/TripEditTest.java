/*
 * Tests the trip edit screen. open builds it with an int trip-id extra and waits for the start
 * odometer to be filled as the sign that the trip has loaded. savedTrip waits for the screen to
 * finish with RESULT_OK before reading the stored trip from the backend. The cases cover saving an
 * automatic trip with a new expense and photo, and sending a manual trip for approval. They also
 * cover the odometer, address and date checks that keep the screen open, and a trip already sent
 * being shown read-only.
 */
package com.velbevex.mydrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.velbevex.mydrive.customviews.AddressEditText;
import com.velbevex.mydrive.customviews.TripPhotosView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import ru.slybeaver.slycalendarview.SlyCalendarDialog;

@RunWith(RobolectricTestRunner.class)
public class TripEditTest {
    /**
     * Replaced by each open call; one test opens two trips in turn.
     */
    private ActivityTripEdit screen;

    @Before
    public void setUp() {
        StandIn.reset();
        LoginTest.logIn("driver", "secret1");
    }

    private void open(int trip) {
        screen = Robolectric.buildActivity(ActivityTripEdit.class,
                new Intent().putExtra(ArvUtils.INSTANCE.getINTENT_EXTRA_KEY_TRIP_ID(), trip)).setup().get();
        // The trip arrives asynchronously; a filled start odometer shows it has been bound.
        StandIn.waitFor(() -> !text(R.id.startOdometerEditText).isEmpty());
    }

    private String text(int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void touch(View view) {
        // A single ACTION_UP at (1,1) is dispatched; the expense type field and the end date
        // layout are opened this way.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private JsonObject savedTrip(int trip) {
        // Both must hold: the screen finished and set RESULT_OK; only then is the backend record
        // read, so its fields reflect the save.
        StandIn.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return StandIn.BACKEND.trip(trip);
    }

    @Test
    public void anEditedAutomaticTripIsSavedWithItsExpenseAndPhoto() {
        open(101);
        // Trip 101 is automatic: start odometer 12100 and the exclude card shown, which trip 107
        // hides.
        assertEquals("12100", text(R.id.startOdometerEditText));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.excludeCardView).getVisibility());
        type(R.id.endOdometerEditText, "12130");
        // The home-work button is expected to make the saved TRIPTYPE 3.
        screen.findViewById(R.id.homeWorkButton).performClick();

        screen.findViewById(R.id.addExpenseButton).performClick();
        // The add button opens a MaterialDialog whose custom view holds the type and amount
        // fields.
        MaterialDialog expense = (MaterialDialog) ShadowDialog.getLatestDialog();
        touch(expense.getCustomView().findViewById(R.id.typeEditText));
        StandIn.choosePopupItem("Fuel");
        ((EditText) expense.getCustomView().findViewById(R.id.amountEditText)).setText(".");
        expense.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Enter an amount", ShadowToast.getTextOfLatestToast());
        assertTrue(expense.isShowing());
        ((EditText) expense.getCustomView().findViewById(R.id.amountEditText)).setText("250");
        expense.getActionButton(DialogAction.POSITIVE).performClick();
        // The list then shows the existing Parking expense next to the new Fuel 250, which is why
        // two expenses are saved and Fuel is the second.
        assertTrue(StandIn.texts(screen.findViewById(R.id.tripExpenseView)).containsAll(java.util.List.of("Parking", "Fuel", "250")));

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A stream registered for the picked URI lets the screen read the photo back when the
        // result arrives.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        TripPhotosView photos = screen.findViewById(R.id.tripPhotosView);
        // Child 1 starts an activity for result; answering it with the picked URI brings the
        // photos to two.
        photos.getChildAt(1).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(2, photos.getPhotos().size());

        screen.findViewById(R.id.sendButton).performClick();
        JsonObject trip = savedTrip(101);
        assertEquals(12130, trip.get("ENDODOMETER").getAsDouble(), 1e-9);
        assertEquals(3, trip.get("TRIPTYPE").getAsInt());
        assertEquals(2, trip.getAsJsonArray("EXPENSES").size());
        assertEquals("Fuel", trip.getAsJsonArray("EXPENSES").get(1).getAsJsonObject().get("EXPENSETYPE").getAsString());
        assertEquals(2, trip.getAsJsonArray("IMAGES").size());
        // An ordinary save is expected to keep status 1.
        assertEquals(1, trip.get("STATUS").getAsInt());
    }

    @Test
    public void aManualTripIsSentToApproval() {
        open(107);
        // Trip 107 is manual: its address fields show and the exclude card is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.manuelStartAddressEditText).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.excludeCardView).getVisibility());
        screen.findViewById(R.id.sendToApporvalButton).performClick();
        JsonObject trip = savedTrip(107);
        // Sending to approval is expected to set status 2 and keep the stored end address.
        assertEquals(2, trip.get("STATUS").getAsInt());
        assertEquals("Konak Square, Izmir", trip.get("ENDADDRESS").getAsString());
    }

    @Test
    public void distanceAddressesAndDatesAreChecked() {
        open(101);
        // An empty end odometer and one equal to the start, 12100, both fail the greater-than
        // check.
        type(R.id.endOdometerEditText, "");
        screen.findViewById(R.id.sendButton).performClick();
        assertEquals("End odometer must be greater than start odometer", ShadowToast.getTextOfLatestToast());
        type(R.id.endOdometerEditText, "12100");
        screen.findViewById(R.id.sendToApporvalButton).performClick();
        assertEquals("End odometer must be greater than start odometer", ShadowToast.getTextOfLatestToast());
        // The refused approval leaves an ordinary save that keeps the trip's status.
        type(R.id.endOdometerEditText, "12130");
        screen.findViewById(R.id.sendButton).performClick();
        assertEquals(1, savedTrip(101).get("STATUS").getAsInt());

        // open replaces the screen; the first one finished after its save.
        open(107);
        ((AddressEditText) screen.findViewById(R.id.manuelStartAddressEditText)).setAddressText("");
        screen.findViewById(R.id.sendButton).performClick();
        assertEquals("Enter the start address", ShadowToast.getTextOfLatestToast());
        ((AddressEditText) screen.findViewById(R.id.manuelStartAddressEditText)).setAddressText("Galata Bridge, Istanbul");

        // Touching the end date layout opens a SlyCalendarDialog fragment under SELECTOR_TAG.
        touch(screen.findViewById(R.id.manuelEndDateTextInputLayout));
        StandIn.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("SELECTOR_TAG") != null);
        SlyCalendarDialog calendar = (SlyCalendarDialog) screen.getSupportFragmentManager().findFragmentByTag("SELECTOR_TAG");
        Calendar before = Calendar.getInstance();
        before.add(Calendar.DAY_OF_YEAR, -5);
        // Picking five days ago and confirming puts the end date before the start, so the send
        // must fail with the date toast and leave status 1 at the backend.
        calendar.getFirstPicker().updateDate(before.get(Calendar.YEAR), before.get(Calendar.MONTH), before.get(Calendar.DAY_OF_MONTH));
        // The old text is kept so the wait below ends once the chosen date has been written back.
        String end = text(R.id.manuelEndDateEditText);
        ((android.app.AlertDialog) calendar.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> !text(R.id.manuelEndDateEditText).equals(end));
        screen.findViewById(R.id.sendButton).performClick();
        assertEquals("Start date must be before end date", ShadowToast.getTextOfLatestToast());
        assertEquals(1, StandIn.BACKEND.trip(107).get("STATUS").getAsInt());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aSentTripIsReadOnly() {
        // Trip 103 has already been sent for approval, so each editable part is disabled and the
        // status layout says so.
        open(103);
        assertFalse(screen.findViewById(R.id.startOdometerEditText).isEnabled());
        assertFalse(screen.findViewById(R.id.tripTypeSelector).isEnabled());
        assertFalse(screen.findViewById(R.id.tripExpenseView).isEnabled());
        assertFalse(screen.findViewById(R.id.tripPhotosView).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.statusLayout).getVisibility());
        assertTrue(StandIn.texts(screen.findViewById(R.id.statusLayout)).contains("Sent for approval"));
    }
}
