/*
 * Exercises the trip list screen under Robolectric: each test resets StandIn, logs in as driver,
 * builds ActivityTripList and reads the recycler's rows once the progress bar is gone. The tests
 * drive the date and status filters through popups and check the filtered rows. They also check
 * that tapping a row starts ActivityTripEdit for a result with the trip id, that a RESULT_OK
 * carrying EDIT_EXTRA_KEY reloads the list after a trip is saved through ApiClient, and that back
 * returns to ActivityMain.
 */
package com.velbevex.mydrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevex.mydrive.repositories.Repository;
import com.velbevex.mydrive.rest.model.Trip;
import com.velbevex.mydrive.rest.retrofit.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripListTest {
    private ActivityTripList screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Reset comes before the login and the screen build, because the list loads its trips as
        // soon as setup runs, with no filter chosen.
        StandIn.reset();
        LoginTest.logIn("driver", "secret1");
        screen = Robolectric.buildActivity(ActivityTripList.class).setup().get();
        list = screen.findViewById(R.id.tripListRecycler);
    }

    /** Chooses a filter and waits for its list, as older answers may come after newer ones. */
    private void choose(int button, String item) {
        screen.findViewById(button).performClick();
        StandIn.choosePopupItem(item);
        StandIn.waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    private List<List<String>> rowsWhenLoaded(int count) {
        // Matching the count as well as the hidden progress bar keeps a late answer for an earlier
        // filter from passing for the expected list.
        StandIn.waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE && StandIn.rows(list).size() == count);
        return StandIn.rows(list);
    }

    @Test
    public void aRangeAndAStatusGiveTheirTripsAndARowOpensItsTrip() {
        assertEquals(3, rowsWhenLoaded(3).size());
        choose(R.id.selectorDateTextView, "Yesterday and today");
        choose(R.id.selectorTripStatusTextView, "Approved");
        // Range and status together leave a single row; its first and third texts are the two
        // addresses, and the plate and status appear somewhere in it.
        List<String> row = rowsWhenLoaded(1).get(0);
        assertEquals("Kadikoy Pier, Istanbul", row.get(0));
        assertEquals("Sultanahmet Square, Istanbul", row.get(2));
        assertTrue(row.containsAll(List.of("34 ABC 12", "Approved")));

        StandIn.tapRow(list, "Kadikoy Pier, Istanbul");
        Intent opened = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ActivityTripEdit.class.getName(), opened.getComponent().getClassName());
        // The tapped row carries trip 104; -1 is only the default read when the extra is absent.
        assertEquals(104, opened.getIntExtra(ArvUtils.INSTANCE.getINTENT_EXTRA_KEY_TRIP_ID(), -1));
    }

    @Test
    public void noTripsAllStatusesAndAReloadAfterASave() throws Exception {
        rowsWhenLoaded(3);
        choose(R.id.selectorTripStatusTextView, "Rejected");
        // No trip in the default range is Rejected, so the empty view shows instead of rows.
        StandIn.waitFor(() -> screen.findViewById(R.id.noTripFoundView).getVisibility() == View.VISIBLE);
        choose(R.id.selectorDateTextView, "Yesterday and today");
        choose(R.id.selectorTripStatusTextView, "All");
        assertEquals(5, rowsWhenLoaded(5).size());

        String session = Repository.INSTANCE.getCurrentUser().getSessionId();
        Trip trip = ApiClient.getClient().getTripInfo(session, 101).execute().body().getRecord().getTrip();
        trip.setStartAddress("Galata Bridge, Istanbul");
        // The save goes straight to the server through ApiClient, so the list can show the new
        // start address only by loading again.
        ApiClient.getClient().saveTrip(session, trip).execute();
        StandIn.tapRow(list, "Sultanahmet Square, Istanbul");
        // The result arrives as if the edit screen had finished after a save; RESULT_OK with
        // EDIT_EXTRA_KEY true is what makes the list reload.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(ActivityTripList.EDIT_EXTRA_KEY, true));
        StandIn.waitFor(() -> StandIn.texts(list).contains("Galata Bridge, Istanbul"));
    }

    @Test
    public void backReturnsToTheDashboard() {
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
