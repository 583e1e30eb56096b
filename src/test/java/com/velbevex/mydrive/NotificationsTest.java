/*
 * Covers the notification bell, list and push handling. The dashboard badge shows the unread
 * count, tapping it opens the list, rows open the trip they refer to, and leaving the list clears
 * the count. Pushes go straight to MyDriveFirebaseMessagingService with a customData JSON string;
 * the tests expect DRV+ to broadcast trip started and DRV- trip ended, each push to raise the
 * count, and a new token to reach the backend with the next login. A user with no notifications
 * sees the empty view, and the badge caps its text at 9+.
 */
package com.velbevex.mydrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.velbevex.mydrive.fcm.MyDriveFirebaseMessagingService;
import com.velbevex.mydrive.notification.ArvNotificationManager;
import com.velbevex.mydrive.repositories.Repository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() {
        // No login here; each test logs in its own user.
        StandIn.reset();
    }

    private static TextView badge(ActivityMain main) {
        // The badge view may appear only after the dashboard has loaded, so it is polled for
        // instead of looked up once.
        StandIn.waitFor(() -> main.findViewById(R.id.notificationCountTextView) != null);
        return main.findViewById(R.id.notificationCountTextView);
    }

    private static RecyclerView openList(ActivityController<ActivityNotificationList> controller, int rows) {
        RecyclerView list = controller.get().findViewById(R.id.notificationListRecycler);
        // rows lays the list out at 480x2000 before counting children, so the poll ends once the
        // data has arrived and that many rows are laid out.
        StandIn.waitFor(() -> StandIn.rows(list).size() == rows);
        return list;
    }

    private static void push(String customData) {
        // setupService creates the service and runs onCreate; onMessageReceived is then called
        // directly with the data map and a notification title and body.
        MyDriveFirebaseMessagingService service = Robolectric.setupService(MyDriveFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(Map.of("customData", customData),
                new RemoteMessage.Notification("Trip started", "Your trip with 34 ABC 12 started")));
    }

    @Test
    public void theBellCountsAndTheListOpensATrip() {
        ActivityMain main = DashboardTest.openDashboard("driver", "secret1");
        // The seeded driver starts with 2 unread notifications.
        StandIn.waitFor(() -> "2".equals(badge(main).getText().toString()));
        ((View) badge(main).getParent()).performClick();
        // Robolectric does not launch started activities, so the list is built separately after
        // its intent has been consumed from the queue.
        assertEquals(ActivityNotificationList.class.getName(), StandIn.started(ActivityNotificationList.class).getComponent().getClassName());

        ActivityController<ActivityNotificationList> controller = Robolectric.buildActivity(ActivityNotificationList.class).setup();
        RecyclerView list = openList(controller, 4);
        assertTrue(StandIn.rows(list).get(0).containsAll(List.of("Trip started", "Your trip with 34 ABC 12 started")));
        StandIn.tapRow(list, "Trip rejected");
        // The rejected-trip row refers to trip 105, passed on as the trip-id extra of the edit
        // screen.
        assertEquals(105, StandIn.started(ActivityTripEdit.class).getIntExtra(ArvUtils.INSTANCE.getINTENT_EXTRA_KEY_TRIP_ID(), -1));

        // Pausing and stopping the list marks everything read: the count drops to 0 and the badge
        // on the dashboard still open hides.
        controller.pause().stop();
        assertEquals(0, ArvNotificationManager.INSTANCE.getUnreadNotificationCount());
        StandIn.waitFor(() -> badge(main).getVisibility() == View.GONE);
    }

    @Test
    public void aPushCountsBroadcastsAndPostsAndTheTokenGoesWithTheNextLogin() {
        ActivityMain main = DashboardTest.openDashboard("driver", "secret1");
        StandIn.waitFor(() -> "2".equals(badge(main).getText().toString()));
        // DRV+ is expected to raise the badge from 2 to 3, send TRIP_STARTED_ACTION as the latest
        // broadcast and post a system notification titled from the push.
        push("{\"pkttype\":\"DRV+\",\"warning\":0,\"mydriveid\":101}");
        StandIn.waitFor(() -> "3".equals(badge(main).getText().toString()));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(ActivityBase.TRIP_STARTED_ACTION, broadcasts.get(broadcasts.size() - 1).getAction());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // android.title is the Notification extras key that holds the title.
        assertEquals("Trip started", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));

        push("{\"pkttype\":\"DRV-\",\"warning\":0,\"mydriveid\":101}");
        broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(ActivityBase.TRIP_ENDED_ACTION, broadcasts.get(broadcasts.size() - 1).getAction());

        // The token arrives while logged in; after logout and a new login the backend is expected
        // to hold it, sent with that login.
        Robolectric.setupService(MyDriveFirebaseMessagingService.class).onNewToken("push-token-7");
        Repository.INSTANCE.logout();
        // The push may have opened a screen already, so the login is awaited at the server.
        LoginTest.submit(LoginTest.startLogin(), "driver", "secret1");
        StandIn.waitFor(() -> StandIn.BACKEND.user("driver").has("pushToken"));
        assertEquals("push-token-7", StandIn.BACKEND.user("driver").get("pushToken").getAsString());
    }

    @Test
    public void anEmptyListANotificationThatOpensNothingAndTheBadgeCap() {
        LoginTest.logIn("newdriver", "secret2");
        // newdriver has no notifications, so the list should show its empty view.
        ActivityController<ActivityNotificationList> empty = Robolectric.buildActivity(ActivityNotificationList.class).setup();
        StandIn.waitFor(() -> empty.get().findViewById(R.id.noNotificationView).getVisibility() == View.VISIBLE);

        Repository.INSTANCE.logout();
        ActivityMain main = DashboardTest.openDashboard("driver", "secret1");
        RecyclerView list = openList(Robolectric.buildActivity(ActivityNotificationList.class).setup(), 4);
        // Clearing queued starts first means the null check below cannot pick up an older intent
        // when the speed-warning row opens nothing.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        StandIn.tapRow(list, "Speed warning");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Eight pushes on top of the 2 seeded unread make 10, so the badge is expected to read 9+
        // while the manager reports more than 9.
        for (int i = 0; i < 8; i++) {
            push("{\"pkttype\":\"Approve\",\"warning\":0,\"mydriveid\":104}");
        }
        StandIn.waitFor(() -> "9+".equals(badge(main).getText().toString()));
        assertTrue(ArvNotificationManager.INSTANCE.getUnreadNotificationCount() > 9);
    }
}
