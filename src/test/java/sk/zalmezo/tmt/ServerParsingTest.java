/*
 * Feeds hand-built reply bytes to the app over a Peer socket and checks what the reader and
 * Communicator do with them: pieces are joined, wrongly sized replies skipped, cut or wrongly
 * marked messages end the connection, and lists apply only when complete. connect gives each test
 * a fresh Peer and disconnect closes it; launch sets the step, opens the app and accepts its
 * connection, so bytes written afterwards reach the app. Replies are built with ServerTracker's
 * reply, concat, ints and strings. Since replies are handled in order, helloAndWait works as a
 * barrier: once its offset shows, every reply written before it has been processed.
 */
package sk.zalmezo.tmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static sk.zalmezo.tmt.ServerTracker.concat;
import static sk.zalmezo.tmt.ServerTracker.ints;
import static sk.zalmezo.tmt.ServerTracker.reply;
import static sk.zalmezo.tmt.ServerTracker.strings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.communication.Communicator;
import sk.zalmezo.tmt.helpers.Timer;
import sk.zalmezo.tmt.items.Destination;
import sk.zalmezo.tmt.ui.screens.ScreenRegistrationCompany;
import sk.zalmezo.tmt.ui.screens.ScreenSimConfirmation;
import sk.zalmezo.tmt.ui.screens.ScreenVehicleSelection;

/**
 * How the app reads each reply (ReaderThread, then Communicator): the app connects to a local
 * server of the test's, which writes the bytes, whole, in pieces, short or wrong.
 */
public class ServerParsingTest extends HostTest {

    private ServerTracker.Peer peer;

    @Before
    public void connect() throws Exception {
        this.peer = new ServerTracker.Peer();
    }

    @After
    public void disconnect() throws Exception {
        this.peer.close();
    }

    /** Launches the install at that step and takes its connection (the push token's). */
    private void launch(int screen) throws Exception {
        // The step is saved before opening so the app starts on it.
        ApplicationTMT.getSettings().currentScreen.setValue(screen);
        ApplicationTMT.getSettings().save();
        Host.open(true);
        this.peer.accept();
    }

    /** A hello whose server time makes the offset delta; once the app has it, all before it was read. */
    private void helloAndWait(int delta) throws Exception {
        // Server time is sent as now minus delta seconds, so the app's offset comes out as delta.
        int now = (int) (System.currentTimeMillis() / 1000);
        this.peer.write(reply(29, concat(new byte[]{0, 0}, ints(now - delta))));
        // A one-second tolerance covers the clock ticking between writing and reading.
        Host.waitFor("offset " + delta, () -> Math.abs(ApplicationTMT.serverTimeDelta - delta) <= 1);
    }

    private static byte[] destination(int id, int lat, int lng, int sta, String name, int orderNumber, int type) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        // One destination as built here: seven ints (id, lat, lng, sta, sta plus 1800 and two
        // zeros), a one-byte name length, the UTF-8 name, the order number and a type byte.
        return concat(ints(id, lat, lng, sta, sta + 1800, 0, 0), new byte[]{(byte) bytes.length}, bytes, ints(orderNumber), new byte[]{(byte) type});
    }

    @Test
    public void helloInPiecesSetsServerTimeOffsetAfterAShortOne() throws Exception {
        launch(1);
        // This hello has five data bytes, a wrong size, and has to be passed over without stopping
        // the reading.
        this.peer.write(reply(29, new byte[]{0, 1, 7, 7, 7}));
        int now = (int) (System.currentTimeMillis() / 1000);
        byte[] hello = reply(29, concat(new byte[]{0, 0}, ints(now - 100)));
        // The real hello is split into three writes at bytes 3 and 8, so the reader has to join
        // the pieces.
        this.peer.write(Arrays.copyOfRange(hello, 0, 3), Arrays.copyOfRange(hello, 3, 8), Arrays.copyOfRange(hello, 8, hello.length));
        Host.waitFor("offset", () -> ApplicationTMT.serverTimeDelta >= 100);
        // An offset of about 100 shows that the split hello was applied.
        assertTrue(ApplicationTMT.serverTimeDelta <= 101);
    }

    @Test
    public void replyOfTheWrongLengthIsSkipped() throws Exception {
        launch(1);
        // The first reply's id is cut to three bytes; the second carries 4243, which has to be the
        // id stored.
        this.peer.write(reply(22, concat(new byte[]{0}, Arrays.copyOf(ints(4242), 3))), reply(22, concat(new byte[]{0}, ints(4243))));
        Host.waitFor("SIM screen", () -> Screen.isCurrentScreen(ScreenSimConfirmation.class));
        assertEquals(4243, ApplicationTMT.getSettings().trackerId.getValue());
    }

    @Test
    public void cutMessageEndsTheConnection() throws Exception {
        launch(1);
        // Only the first 8 bytes of a hello are written before the peer drops, so the message ends
        // early.
        this.peer.write(Arrays.copyOf(reply(29, concat(new byte[]{0, 0}, ints(1000))), 8));
        this.peer.drop();
        Host.waitFor("connection closed", () -> Communicator.getSocket() == null && Host.running(Timer.class) != null);
        // The offset stays 0 because the partial hello is never applied.
        assertEquals(0, ApplicationTMT.serverTimeDelta);
    }

    @Test
    public void wrongMarkEndsTheConnection() throws Exception {
        launch(7);
        byte[] vehicleOk = reply(26, new byte[]{0});
        // Raising the first byte spoils the mark the reader checks, so the reply is not applied
        // and the connection closes.
        vehicleOk[0]++;
        this.peer.write(vehicleOk);
        Host.waitFor("connection closed", () -> Communicator.getSocket() == null);
        int type;
        // Token messages read as type 27 are skipped until the stream ends.
        while ((type = this.peer.read()) == 27) {
            // the token message, then the app's close
        }
        assertEquals(-1, type);
        // The screen stays on vehicle selection because the spoiled reply was not applied.
        assertTrue(Screen.isCurrentScreen(ScreenVehicleSelection.class));
    }

    @Test
    public void destinationsReplacedOnlyByACompleteList() throws Exception {
        launch(1);
        byte[] senec = destination(5001, 4824386, 1739871, 2000000000, "Sklad Senec", 40123, 1);
        byte[] zilina = destination(5003, 4922315, 1873941, 2000003600, "Distribučné centrum Žilina", 40125, 2);
        this.peer.write(reply(30, concat(new byte[]{0, 2}, senec, zilina)));
        Host.waitFor("destinations", () -> ApplicationTMT.destinations.size() == 2);
        ArrayList<Destination> list = ApplicationTMT.destinations;
        Destination first = list.get(0);
        assertEquals("5001", first.id);
        // The latitude int 4824386 reads as 48.24386, and sta in seconds is stored in
        // milliseconds.
        assertEquals(48.24386, first.lat, 1e-9);
        assertEquals(2000000000000L, first.sta);
        assertEquals("40123", first.orderNumber);
        assertEquals(1, first.type);
        assertEquals("Distribučné centrum Žilina", list.get(1).name);

        // the second one ends inside its name
        this.peer.write(reply(30, concat(new byte[]{0, 2}, senec, Arrays.copyOf(zilina, 35))));
        // Once the later hello is applied, the cut list has been read and dropped.
        helloAndWait(50);
        // The same list object is still held, so the cut list replaced nothing.
        assertSame(list, ApplicationTMT.destinations);
    }

    @Test
    public void suggestionListsAppliedOnlyWhenComplete() throws Exception {
        launch(7);
        // The companies adapter starts from an empty list, so its count shows whether anything was
        // applied.
        ScreenRegistrationCompany.companies.getAdapter().resultList = new ArrayList<>();
        // companies: two announced, one there
        this.peer.write(reply(23, concat(new byte[]{0}, ints(2), strings("Dunaj Cargo a.s.", "47329561", "SK2023906148"))));
        // plates: two announced, the second without its VIN
        this.peer.write(reply(32, concat(new byte[]{0}, ints(2), strings("BA123XY", "WDB9634031L123456", "BA456KL"))));
        helloAndWait(60);
        // Both counts are zero, so neither incomplete list was applied.
        assertEquals(0, ScreenRegistrationCompany.companies.getAdapter().getCount());
        assertEquals(0, ScreenVehicleSelection.ecvs.getAdapter().getCount());

        this.peer.write(reply(32, concat(new byte[]{0}, ints(1), strings("BA123XY", "WDB9634031L123456"))));
        Host.waitFor("plates", () -> ScreenVehicleSelection.ecvs.getAdapter().getCount() == 1);
        // The second string of each plate entry ends up in the item's ic field.
        assertEquals("WDB9634031L123456", ScreenVehicleSelection.ecvs.getAdapter().getItem(0).ic);
        assertNull(ServerTracker.dialogText());
    }
}
