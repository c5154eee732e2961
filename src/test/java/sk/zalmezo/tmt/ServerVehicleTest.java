/*
 * Tests the vehicle selection screen and the main screen's vehicle dialog against the fleet
 * server. Each test first registers a fresh tracker through ServerTracker.install, at screen 7
 * (selection) or 8 (main, with a vehicle already assigned), then launches the activity through
 * Host. It drives the fields and buttons, then checks the request line the server recorded for the
 * vehicle message and the screen or dialog that follows. The helpers read views from the activity
 * field, so each test must assign it from Host.launch before using them.
 */
package sk.zalmezo.tmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.autocomplete.AdapterCompanies;
import sk.zalmezo.tmt.communication.Communicator;
import sk.zalmezo.tmt.ui.screens.ScreenLoggingIn;
import sk.zalmezo.tmt.ui.screens.ScreenMain;
import sk.zalmezo.tmt.ui.screens.ScreenVehicleSelection;

/** Vehicle selection (also after the server's "vehicle unregistered") and plate autocomplete. */
public class ServerVehicleTest extends HostTest {

    /**
     * Set by each test from Host.launch; type, text and clickContinue all read views through it.
     */
    private ActivityTMT activity;

    /**
     * setText still passes through the field's input filters, so a rejected entry shows up here as
     * an unchanged or empty field, not as an exception.
     */
    private void type(int id, String text) {
        ((TextView) this.activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    /**
     * Pumping after the click runs the work the click posted, so the assertions that follow see
     * the dialog or screen it produces.
     */
    private void clickContinue() {
        this.activity.findViewById(R.id.button_continue).performClick();
        Host.pump();
    }

    @Test
    public void vehicleIsSentThenSplashAndMain() throws Exception {
        // No plate is given, so only the registration (22) is sent and settings are left at screen
        // 7 with an empty plate and VIN, which makes the launch open vehicle selection.
        int trackerId = ServerTracker.install(7, null);
        this.activity = Host.launch();
        assertTrue(Screen.isCurrentScreen(ScreenVehicleSelection.class));

        clickContinue();
        assertEquals(this.activity.getString(R.string.vehicle_rn_must_be_entered), ServerTracker.dialogText());
        type(R.id.field, "ba-12");
        // The whole entry "ba-12" is refused, not just the dash stripped: the field ends up empty.
        assertEquals("", text(R.id.field));
        type(R.id.field, "ba123xy");
        type(R.id.trailer_rn, "tr 7");
        assertEquals("", text(R.id.trailer_rn));
        type(R.id.trailer_rn, "tr7");
        clickContinue();
        assertEquals(this.activity.getString(R.string.vehicle_vin_must_be_entered), ServerTracker.dialogText());
        type(R.id.vehicle_vin, "wdb9634031l123456");
        // There is no pump here: the logging-in screen must already be current right after the
        // click, before any server answer.
        this.activity.findViewById(R.id.button_continue).performClick();
        assertTrue(Screen.isCurrentScreen(ScreenLoggingIn.class));

        // The plate, trailer and VIN were typed in lower case but reach the server upper-cased;
        // trailer "tr 7" was refused earlier, so "tr7" is what is sent.
        Host.serverGot("vehicle tracker=" + trackerId + " plate=BA123XY trailer=TR7 vin=WDB9634031L123456 -> code=0");
        // the server's answer opens main; the splash's own 3 s have not passed
        Host.waitFor("main", () -> Screen.isCurrentScreen(ScreenMain.class));
        assertEquals("BA123XY", text(R.id.vehicleRn));
        assertEquals("TR7", text(R.id.trailerRn));
        // 8 is main's screen number, the same value install(8, ...) stores in the other tests.
        assertEquals(8, ApplicationTMT.getSettings().currentScreen.getValue());
    }

    @Test
    public void refusedVehicleShowsError() throws Exception {
        // The trailer is never typed, so the expected server line below has an empty "trailer=".
        int trackerId = ServerTracker.install(7, null);
        this.activity = Host.launch();
        type(R.id.field, "ZA555TT");
        type(R.id.vehicle_vin, "VF624GPA000123987");
        clickContinue();

        Host.serverGot("vehicle tracker=" + trackerId + " plate=ZA555TT trailer= vin=VF624GPA000123987 -> code=1");
        String error = this.activity.getString(R.string.vehicle_association_error);
        // The answer arrives over the socket asynchronously, so the dialog is polled for instead
        // of asserted at once.
        Host.waitFor("error dialog", () -> error.equals(ServerTracker.dialogText()));
    }

    @Test
    public void vehicleChangedFromMain() throws Exception {
        // With a plate, install also sends the vehicle message (26) with PLATE and VIN, so main
        // opens with BA123XY and the dialog is prefilled with that VIN.
        int trackerId = ServerTracker.install(8, ServerTracker.PLATE);
        this.activity = Host.launch();
        // Three seconds on the simulated clock let the splash time out on its own, so main is
        // current before the settings button is clicked.
        Host.advance(Duration.ofSeconds(3));

        this.activity.findViewById(R.id.settings).performClick();
        Host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Communicator.CONNECTION_TYPE_ALLWAYS_CONNECTED, Communicator.connectionType);
        assertEquals(ServerTracker.VIN, ((TextView) dialog.findViewById(R.id.vehicle_vin)).getText().toString());
        ((TextView) dialog.findViewById(R.id.field)).setText("BA456KL");
        ((TextView) dialog.findViewById(R.id.vehicle_vin)).setText("WMA06XZZ4FP654321");
        ((TextView) dialog.findViewById(R.id.trailer_rn)).setText("NR55");
        // After the continue click the dialog must close, main must stay current and the trailer
        // must show the new value at once; only then is the server line checked.
        dialog.findViewById(R.id.button_continue).performClick();
        Host.pump();

        assertFalse(dialog.isShowing());
        assertTrue(Screen.isCurrentScreen(ScreenMain.class));
        assertEquals("NR55", text(R.id.trailerRn));
        Host.serverGot("vehicle tracker=" + trackerId + " plate=BA456KL trailer=NR55 vin=WMA06XZZ4FP654321 -> code=0");

        // Done in the trailer field saves and sends as the continue button does
        this.activity.findViewById(R.id.settings).performClick();
        Host.pump();
        // Each settings click builds a new dialog, so the latest one is fetched again instead of
        // reusing the closed one.
        dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.trailer_rn)).setText("NR66");
        ((TextView) dialog.findViewById(R.id.trailer_rn)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.pump();
        assertEquals("NR66", text(R.id.trailerRn));
        Host.serverGot("vehicle tracker=" + trackerId + " plate=BA456KL trailer=NR66 vin=WMA06XZZ4FP654321 -> code=0");

        // the drawer item "Vehicles" opens the screen, whose Back returns to main
        this.activity.getDrawerList().performItemClick(null, 1, 1);
        Host.pump();
        // Drawer item 1 opens vehicle selection prefilled with the plate saved by the dialog
        // change above, BA456KL.
        assertEquals("BA456KL", text(R.id.field));
        this.activity.findViewById(R.id.button_back).performClick();
        Host.pump();
        assertTrue(Screen.isCurrentScreen(ScreenMain.class));
    }

    @Test
    public void plateSuggestionFillsVin() throws Exception {
        ServerTracker.install(7, null);
        this.activity = Host.launch();
        // Suggestions are asked over the app's connection, so the test waits until the socket
        // exists and is connected before typing.
        Host.waitFor("connection", () -> Communicator.getSocket() != null && Communicator.getSocket().isConnected());
        AutoCompleteTextView field = this.activity.findViewById(R.id.field);
        AdapterCompanies adapter = ScreenVehicleSelection.ecvs.getAdapter();
        // One simulated second follows each change; the check below shows that the one-letter "B"
        // produced no request, only "BA".
        field.setText("B");
        Host.advance(Duration.ofSeconds(1));
        field.setText("BA");
        Host.advance(Duration.ofSeconds(1));

        // The server answers two plates for the prefix BA and the registered company, which is the
        // count the adapter must reach.
        Host.serverGot("plates start=BA company=" + ServerTracker.COMPANY + " -> 2");
        Host.waitFor("list", () -> adapter.getCount() == 2);
        // one socket keeps the order: one character asked nothing before
        assertTrue(Host.server.log.stream().noneMatch(line -> line.startsWith("plates start=B company")));
        // Robolectric reports the window GONE, so the view does not open its list by itself
        field.showDropDown();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        // The row view comes from the adapter so the click carries it; choosing position 1
        // (BA456KL) must also copy that plate's VIN into the VIN field.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Host.pump();
        assertEquals("BA456KL", text(R.id.field));
        assertEquals("WMA06XZZ4FP654321", text(R.id.vehicle_vin));
    }

    /** After the server's "vehicle unregistered" hello the driver picks the vehicle again. */
    @Test
    public void vehicleChosenAgainAfterUnassign() throws Exception {
        int trackerId = ServerTracker.install(8, ServerTracker.PLATE);
        // The server is told to unassign the tracker's vehicle before launch, so the app's hello
        // gets the "vehicle unregistered" answer.
        Host.server().command("unassign " + trackerId);
        this.activity = Host.launch();

        Host.waitFor("vehicle selection", () -> Screen.isCurrentScreen(ScreenVehicleSelection.class));
        // Settings drop back from 8 to 7, and the app holds no socket afterwards.
        assertEquals(7, ApplicationTMT.getSettings().currentScreen.getValue());
        assertNull(Communicator.getSocket());
        // Nothing is typed, so continue sends the plate and VIN that install had saved, with an
        // empty trailer.
        clickContinue();

        Host.serverGot("vehicle tracker=" + trackerId + " plate=BA123XY trailer= vin=" + ServerTracker.VIN + " -> code=0");
        // only the 26 answer opens main here (no clock advance, so the splash never times out)
        Host.waitFor("main", () -> Screen.isCurrentScreen(ScreenMain.class));
    }
}
