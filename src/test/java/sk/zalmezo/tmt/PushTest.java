/*
 * Drives an installed app through server pushes and checks the flags, the posted notification and
 * the screen that each push leads to. The shadow NotificationManager keeps the latest notification
 * posted under an id, so notification() and text() serve every check. pushesDriveTracking sends
 * start, stop and assignment-lost pushes to one running install, so each step relies on the state
 * the step before it left. trackingPushIgnoredBeforeMain checks that an install short of main does
 * not act on a tracking push.
 */
package sk.zalmezo.tmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import sk.zalmezo.framework.fcm.Fcm;
import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.ui.screens.ScreenMain;
import sk.zalmezo.tmt.ui.screens.ScreenVehicleSelection;

/** Pushes: the token sent to the server, tracking start/stop, the lost vehicle assignment. */
public class PushTest extends HostTest {

    /**
     * The id the app posts push notifications under; the shadow manager returns null for it when
     * nothing was posted, which trackingPushIgnoredBeforeMain relies on.
     */
    private static final int FCM_NOTIFICATION = 3;

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(FCM_NOTIFICATION);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pushesDriveTracking() throws Exception {
        int trackerId = ServerTracker.install(8, ServerTracker.PLATE);
        ActivityTMT activity = Host.launch();
        String token = Fcm.getRegistrationId(activity);
        assertFalse(token.isEmpty());
        // The token has to reach the server tagged with this install's tracker id before pushes
        // can be addressed to it.
        Host.serverGot("token tracker=" + trackerId + " token=" + token);
        // Three seconds let the launch settle on main, which the next line checks.
        Host.advance(Duration.ofSeconds(3));
        assertTrue(Screen.isCurrentScreen(ScreenMain.class));

        ServerTracker.push("notificationType", "tmt_start_tracking");
        assertTrue(ApplicationTMT.trackingEnabled);
        // The push only switches tracking on and posts a notification; monitoring (state) starts
        // only when that notification is tapped below.
        assertFalse(ApplicationTMT.state);
        assertEquals(activity.getString(R.string.start_tracking), text(notification()));
        // Sending the content intent acts as the user's tap, and pump runs the work it posts to
        // the main looper.
        notification().contentIntent.send();
        Host.pump();
        assertTrue(ApplicationTMT.state);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.buttons).getVisibility());

        ServerTracker.push("notificationType", "tmt_stop_tracking");
        // Stop clears only the switch; state stays true until this notification is tapped too.
        assertFalse(ApplicationTMT.trackingEnabled);
        assertEquals(activity.getString(R.string.stop_tracking), text(notification()));
        notification().contentIntent.send();
        Host.pump();
        assertFalse(ApplicationTMT.state);
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.buttons).getVisibility());

        ServerTracker.push("notificationType", "vehicle_assignment_lost");
        // Losing the vehicle sends the install back to step 7, the vehicle selection screen.
        assertEquals(7, ApplicationTMT.getSettings().currentScreen.getValue());
        assertTrue(Screen.isCurrentScreen(ScreenVehicleSelection.class));
    }

    /** Before the install reaches main (step 8) tracking pushes do nothing. */
    @Test
    public void trackingPushIgnoredBeforeMain() throws Exception {
        // Step 7 with no plate leaves the install on vehicle selection, one step short of main.
        ServerTracker.install(7, null);
        Host.launch();
        ServerTracker.push("notificationType", "tmt_start_tracking");
        assertFalse(ApplicationTMT.trackingEnabled);
        assertNull(notification());
    }
}
