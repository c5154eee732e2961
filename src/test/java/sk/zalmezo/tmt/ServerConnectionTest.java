/*
 * Exercises the app's link to the server: destination lists and the pushes that update them, the
 * tracking switch sent in the server's hello, retrying after a failed connect, and how one-off and
 * always-on connections take read timeouts and loss. Tests change the server port system property
 * and ConnectorThread.READ_TIMEOUT, which outlive a test, so restoreServer puts both back after
 * each one. Some tests use the fleet server through ServerTracker, while others take the app's
 * connection with a Peer to control what it gets. Timer retries are paced with Host.advance, while
 * the connector's gate counts wall-clock time.
 */
package sk.zalmezo.tmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import sk.zalmezo.tmt.communication.Communicator;
import sk.zalmezo.tmt.communication.ConnectorThread;
import sk.zalmezo.tmt.helpers.Timer;
import sk.zalmezo.tmt.ui.screens.ScreenMain;

/** Destinations, the server hello (tracking switch), reconnecting and the connection types. */
public class ServerConnectionTest extends HostTest {

    private ActivityTMT activity;

    @After
    public void restoreServer() {
        // Puts the app back on the fleet server with a 15 s read timeout, so later tests connect
        // as usual.
        System.setProperty("tmt.server.port", String.valueOf(ServerTracker.fleetPort()));
        ConnectorThread.READ_TIMEOUT = 15000;
    }

    /** A text of the destination row of main at that place (the rows come first). */
    private String text(int row, int id) {
        LinearLayout content = this.activity.findViewById(R.id.scrollerContent);
        // Rows are children of the scroll content in list order, so row 0 is the first
        // destination.
        return ((TextView) content.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void destinationsListedAndUpdatedByPushes() throws Exception {
        int trackerId = ServerTracker.install(8, ServerTracker.PLATE);
        this.activity = Host.launch();
        Host.advance(Duration.ofSeconds(3));
        // Tapping start makes the app ask the server for destinations.
        this.activity.findViewById(R.id.layout_start).performClick();

        // The request carries the tracker id, the plate and a request value, and the server
        // returned three destinations.
        Host.serverGot("destinations tracker=" + trackerId + " plate=BA123XY request=255 -> 3");
        Host.waitFor("destination rows", () -> ApplicationTMT.destinations.size() == 3);
        assertEquals("Sklad Senec", text(0, R.id.name));
        assertEquals("Distribučné centrum Žilina", text(2, R.id.name));
        assertEquals("40125", text(2, R.id.order_number));
        assertEquals("", text(0, R.id.ata));

        // Push times are in seconds and the app keeps milliseconds, so 1800000000 becomes
        // 1800000000000.
        ServerTracker.push("notificationType", "tmt_ata_filled", "id", "5001", "place_name", "Sklad Senec", "place_ata", "1800000000");
        assertEquals(1800000000000L, ApplicationTMT.destinations.get(0).ata);
        assertEquals(this.activity.getString(R.string.you_have_reached_destination) + " Sklad Senec", ShadowToast.getTextOfLatestToast());
        // The ATA column of the row is filled once the push is applied.
        assertFalse(text(0, R.id.ata).isEmpty());

        ServerTracker.push("notificationType", "tmt_atd_filled", "id", "5001", "place_name", "Sklad Senec", "place_atd", "1800003600");
        assertEquals(1800003600000L, ApplicationTMT.destinations.get(0).atd);
        assertEquals(this.activity.getString(R.string.you_have_left_destination) + " Sklad Senec", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackingSwitchOfTheServerStartsMonitoring() throws Exception {
        int trackerId = ServerTracker.install(8, ServerTracker.PLATE);
        // Tracking is switched on at the server before launch, so the hello already carries it.
        Host.server().command("track " + trackerId + " on");
        this.activity = Host.launch();

        Host.waitFor("monitoring", () -> ApplicationTMT.state);
        Host.serverGot("hello tracker=" + trackerId + " version=");
        assertTrue(ApplicationTMT.trackingEnabled);
        // With tracking on, the connection type becomes always-on.
        assertEquals(Communicator.CONNECTION_TYPE_ALLWAYS_CONNECTED, Communicator.connectionType);
        Host.advance(Duration.ofSeconds(3));
        assertTrue(sk.zalmezo.framework.ui.Screen.isCurrentScreen(ScreenMain.class));
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.buttons).getVisibility());
        assertEquals(this.activity.getString(R.string.pause), ((TextView) this.activity.findViewById(R.id.text_start)).getText().toString());
    }

    /** Reconnecting and the Timer's countdown: no retry in 10 ticks, the retry on the 11th (the gate counts wall-clock time, hence the wait). */
    @Test
    public void failedConnectionIsRetriedByTheTimer() throws Exception {
        int trackerId = ServerTracker.install(1, null);
        // The socket is bound and closed at once, leaving a port with no listener, so the first
        // connect fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("tmt.server.port", String.valueOf(closed.getLocalPort()));
        }
        Host.launch();
        // A running Timer means the app has started its reconnect countdown.
        Host.waitFor("reconnect countdown", () -> Host.running(Timer.class) != null);
        long attempt = Communicator.getLastConnectingTime();

        // The port points back at the fleet server so the retry can succeed.
        System.setProperty("tmt.server.port", String.valueOf(ServerTracker.fleetPort()));
        for (int second = 1; second <= 10; second++) {
            Host.advance(Duration.ofSeconds(1));
        }
        // Sleeps out the rest of RECONNECT_TIMEOUT from the failed attempt, so only the Timer's
        // ticks can still hold the retry back.
        Thread.sleep(Math.max(0, attempt + ConnectorThread.RECONNECT_TIMEOUT - System.currentTimeMillis()));
        Host.pump();
        // After ten ticks the connecting time is unchanged, so no retry was made.
        assertEquals(attempt, Communicator.getLastConnectingTime());
        Host.advance(Duration.ofSeconds(1));
        // The eleventh tick retries, and the hello reaching the server shows the new connection
        // works.
        assertTrue(Communicator.getLastConnectingTime() > attempt);
        Host.serverGot("hello tracker=" + trackerId + " version=");
    }

    /** A read timeout ends a one-off connection (the push token's) and stops the service. */
    @Test
    public void oneOffConnectionEndsAtReadTimeout() throws Exception {
        // A silent peer now times the read out after 300 ms.
        ConnectorThread.READ_TIMEOUT = 300;
        try (ServerTracker.Peer peer = new ServerTracker.Peer()) {
            Host.launch();
            peer.accept();
            // The service stopping shows that the one-off connection has ended.
            Host.waitFor("one-off connection ended", () -> Host.running(Communicator.class) == null);
            assertEquals(Communicator.CONNECTION_TYPE_DONT_CONNECT, Communicator.connectionType);
            assertNull(Communicator.getSocket());
            // Reading to end of stream shows the app closed its side.
            while (peer.read() != -1) {
                // the token message, then the app's close
            }
        }
    }

    /** An always-on connection outlasts read timeouts; once lost, it waits for the Timer's countdown. */
    @Test
    public void alwaysOnConnectionOutlastsTimeoutsAndWaitsAfterLoss() throws Exception {
        ConnectorThread.READ_TIMEOUT = 300;
        try (ServerTracker.Peer peer = new ServerTracker.Peer()) {
            Host.launch();
            // Set before the peer accepts, so the connection is handled as always-on from the
            // start.
            Communicator.connectionType = Communicator.CONNECTION_TYPE_ALLWAYS_CONNECTED;
            peer.accept();
            Host.waitFor("socket", () -> Communicator.getSocket() != null);
            Socket socket = Communicator.getSocket();
            // One second covers several 300 ms timeouts, after which the socket has to be the same
            // one and still open.
            Thread.sleep(1000);
            Host.pump();
            assertSame(socket, Communicator.getSocket());
            assertFalse(socket.isClosed());

            // Losing the peer clears the socket and starts the Timer countdown, while the type
            // stays always-on.
            peer.drop();
            Host.waitFor("loss seen", () -> Communicator.getSocket() == null && Host.running(Timer.class) != null);
            assertEquals(Communicator.CONNECTION_TYPE_ALLWAYS_CONNECTED, Communicator.connectionType);
        }
    }
}
