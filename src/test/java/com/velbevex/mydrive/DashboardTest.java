/*
 * Tests the dashboard, ActivityMain, opened with the intent from a real login. It covers the
 * vehicle selector, the date range popup and the trip count rows. Helpers read text out of the
 * views by id, and pickVehicle opens the selector and taps a plate row. The tests check that a
 * server error keeps the earlier rows, that a date choice replaced quickly shows no error, the
 * case of a user without a default vehicle, and the plate search with back to close it.
 */
package com.velbevex.mydrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevex.mydrive.customviews.DeviceSelectorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Before
    public void setUp() {
        StandIn.reset();
    }

    /**
     * ActivityMain is built from the very intent the login started, so it gets whatever extras the
     * login put on it.
     */
    static ActivityMain openDashboard(String userName, String password) {
        Intent intent = LoginTest.logIn(userName, password);
        return Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
    }

    private static List<String> rows(ActivityMain main) {
        // Gives the texts under the container in order, as purpose and count pairs, for example
        // ["Business", "2 trips", "Private", "1 trips"].
        return StandIn.texts(main.findViewById(R.id.tripCountContainerView));
    }

    private static String text(ActivityMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void pickVehicle(ActivityMain main, String plate) {
        // The selector must be opened before its list can be tapped; the row is found by the plate
        // as shown, with spaces.
        main.findViewById(R.id.selectorPlateTextView).performClick();
        StandIn.tapRow(main.findViewById(R.id.deviceListRecyclerView), plate);
    }

    @Test
    public void theChartFollowsTheVehicleAndTheRange() {
        ActivityMain main = openDashboard("driver", "secret1");
        assertEquals("34 ABC 12", text(main, R.id.selectorPlateTextView));
        assertEquals("Today", text(main, R.id.selectorDateTextView));
        StandIn.waitFor(() -> !rows(main).isEmpty());
        // For the default vehicle and "Today", the rows are two business trips and one private
        // trip.
        assertEquals(List.of("Business", "2 trips", "Private", "1 trips"), rows(main));
        assertEquals("Ford Focus Petrol", text(main, R.id.mainDeviceBrandModelTextView));

        pickVehicle(main, "06 XYZ 34");
        main.findViewById(R.id.selectorDateTextView).performClick();
        StandIn.choosePopupItem("Yesterday and today");
        // Both the vehicle and the range have changed, so the wait ends only once the single
        // Business row for 06 XYZ 34 shows.
        StandIn.waitFor(() -> rows(main).equals(List.of("Business", "1 trips")));
        assertEquals("06 XYZ 34", text(main, R.id.selectorPlateTextView));
        assertEquals("18km", text(main, R.id.drivingDistanceTextView));
        assertEquals("25m", text(main, R.id.drivingTimeTextView));
        assertEquals("-", text(main, R.id.excludedDistanceTextView));
        assertEquals("Renault Clio Diesel", text(main, R.id.mainDeviceBrandModelTextView));
    }

    @Test
    public void aServerErrorKeepsTheDataAndIsTold() {
        ActivityMain main = openDashboard("driver", "secret1");
        StandIn.waitFor(() -> !rows(main).isEmpty());
        // The vehicle is taken away before it is picked, so the request for it fails.
        StandIn.BACKEND.takeVehicle("driver", "06XYZ34");
        pickVehicle(main, "06 XYZ 34");
        StandIn.waitFor(() -> "An unexpected error occurred".equals(ShadowToast.getTextOfLatestToast()));
        // After the error the rows and model still show the earlier vehicle's data.
        assertEquals(List.of("Business", "2 trips", "Private", "1 trips"), rows(main));
        assertEquals("Ford Focus Petrol", text(main, R.id.mainDeviceBrandModelTextView));
    }

    @Test
    public void aNewerChoiceDropsTheOlderRequestQuietly() {
        ActivityMain main = openDashboard("driver", "secret1");
        StandIn.waitFor(() -> !rows(main).isEmpty());
        main.findViewById(R.id.selectorDateTextView).performClick();
        StandIn.choosePopupItem("Yesterday and today");
        main.findViewById(R.id.selectorDateTextView).performClick();
        StandIn.choosePopupItem("Today");
        // Waits a full second, so a late answer to the replaced "Yesterday and today" request has
        // time to show a toast or change the rows.
        long end = System.currentTimeMillis() + 1000;
        StandIn.waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(ShadowToast.showedToast("An unexpected error occurred"));
        // The rows must still be those for "Today", the newer choice.
        assertEquals(List.of("Business", "2 trips", "Private", "1 trips"), rows(main));
    }

    @Test
    public void withoutADefaultVehicleNothingShowsUntilOneIsPicked() {
        StandIn.newProcess();
        ActivityMain main = openDashboard("newdriver", "secret2");
        StandIn.waitFor(() -> true);
        // With no default vehicle the selector shows the "Vehicle" label and no rows load.
        assertEquals("Vehicle", text(main, R.id.selectorPlateTextView));
        assertTrue(rows(main).isEmpty());

        pickVehicle(main, "06 XYZ 34");
        StandIn.waitFor(() -> text(main, R.id.mainDeviceBrandModelTextView).equals("Renault Clio Diesel"));
    }

    @Test
    public void theSelectorSearchesPlatesAndBackCloses() {
        ActivityMain main = openDashboard("driver", "secret1");
        main.findViewById(R.id.selectorPlateTextView).performClick();
        DeviceSelectorView selector = main.findViewById(R.id.deviceSelectorView);
        assertEquals(View.VISIBLE, selector.getVisibility());
        StandIn.waitFor(() -> selector.getVisibility() == View.VISIBLE);
        ((EditText) main.findViewById(R.id.devicePlateSearchEditText)).setText("xyz");
        RecyclerView list = main.findViewById(R.id.deviceListRecyclerView);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 1);
        StandIn.tapRow(list, "06 XYZ 34");
        StandIn.waitFor(() -> selector.getVisibility() == View.GONE);

        main.findViewById(R.id.selectorPlateTextView).performClick();
        StandIn.waitFor(() -> selector.getVisibility() == View.VISIBLE);
        // Back closes the open selector rather than the screen, which is why the activity is not
        // finishing.
        main.onBackPressed();
        StandIn.waitFor(() -> selector.getVisibility() == View.GONE);
        assertFalse(main.isFinishing());
    }
}
