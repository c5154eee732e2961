/*
 * Walks the registration screens against the test server: the company form and its autocomplete,
 * driver details, the SIM number and the SIM code, each ending on the next screen with the saved
 * settings checked. startAt writes the step into the settings and launches, so each test starts
 * mid-flow without going through the steps before it. The static helpers type, clickContinue,
 * dialogText and startAt are shared with RegistrationRulesTest. Server answers are read from the
 * shared server log from mark on, and replies come from other threads, so calls that need the
 * server first wait for the connection and then poll with Host.waitFor.
 */
package sk.zalmezo.tmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.autocomplete.AdapterCompanies;
import sk.zalmezo.tmt.autocomplete.DelayAutoCompleteTextView;
import sk.zalmezo.tmt.communication.Communicator;
import sk.zalmezo.tmt.communication.Message;
import sk.zalmezo.tmt.helpers.SettingsApplication;
import sk.zalmezo.tmt.ui.screens.ScreenRegistrationCompany;
import sk.zalmezo.tmt.ui.screens.ScreenRegistrationDriver;
import sk.zalmezo.tmt.ui.screens.ScreenSimConfirmation;
import sk.zalmezo.tmt.ui.screens.ScreenSimConfirmationCode;
import sk.zalmezo.tmt.ui.screens.ScreenVehicleSelection;

/** Registration: company, company autocomplete, driver, SIM number and SIM code. */
public class RegistrationFlowTest extends HostTest {

    private ActivityTMT activity;
    // server lines logged before this test (the server serves every test of the run)
    private final int mark = Host.server().log.size();

    /** Launches an install that is at the given step (3 company, 4 driver, 5 SIM number). */
    static ActivityTMT startAt(int screen) {
        // The step is written and saved before launch, so the app opens on that screen as if the
        // earlier steps had been done.
        ApplicationTMT.getSettings().currentScreen.setValue(screen);
        ApplicationTMT.getSettings().save();
        return Host.launch();
    }

    static void type(ActivityTMT activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void clickContinue(ActivityTMT activity) {
        activity.findViewById(R.id.button_continue).performClick();
        // pump runs what the click posted to the main looper, so the next screen or dialog is
        // already there when this returns.
        Host.pump();
    }

    /** The text of the message dialog shown last, or null. */
    static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown yet, or when the latest one has no text view with
        // that id, such as a date picker.
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.text);
        return text == null ? null : text.getText().toString();
    }

    static void waitForDialog(ActivityTMT activity, int message) {
        String expected = activity.getString(message);
        // The message text is compared rather than the id, because dialogText returns what the
        // dialog shows.
        Host.waitFor("dialog " + expected, () -> expected.equals(dialogText()));
    }

    /** Waits for a server line with the text among those logged since the test began. */
    String serverGot(String text) {
        // Lines before mark come from earlier tests of the run; skipping them keeps an old line
        // with the same text from ending the wait.
        Host.waitFor("server line with " + text, () -> Host.server.log.stream().skip(this.mark).anyMatch(line -> line.contains(text)));
        // Returns the first matching line, so the caller can read values out of it, such as the
        // tracker id in driverIsRegisteredAndGetsTrackerId.
        return Host.server.log.stream().skip(this.mark).filter(line -> line.contains(text)).findFirst().get();
    }

    static void waitForConnection() {
        // Steps that send a request call this first, so the request is not made before a socket is
        // up.
        Host.waitFor("connection", () -> Communicator.getSocket() != null && Communicator.getSocket().isConnected());
    }

    @Test
    public void companyGoesOnToDriver() {
        this.activity = startAt(3);
        assertTrue(Screen.isCurrentScreen(ScreenRegistrationCompany.class));
        ((Spinner) this.activity.findViewById(R.id.country)).setSelection(1);
        // pump lets the spinner's selection take effect; it sets the country prefix shown before
        // the VAT field to CZ.
        Host.pump();
        assertEquals("CZ", ((TextView) this.activity.findViewById(R.id.text_ic_dph_country)).getText().toString());
        type(this.activity, R.id.field, "Morava Trans s.r.o.");
        type(this.activity, R.id.ico, "27645193");
        type(this.activity, R.id.ic_dph, "27645193");
        clickContinue(this.activity);

        assertTrue(Screen.isCurrentScreen(ScreenRegistrationDriver.class));
        SettingsApplication settings = ApplicationTMT.getSettings();
        assertEquals(4, settings.currentScreen.getValue());
        assertEquals("Morava Trans s.r.o.", settings.company.getValue());
        assertEquals("27645193", settings.ico.getValue());
        // The stored VAT number is the country prefix followed by the typed digits: CZ plus
        // 27645193 gives CZ27645193.
        assertEquals("CZ27645193", settings.icDph.getValue());
        assertEquals("CZ", settings.companyCountry.getValue());
    }

    @Test
    public void companySuggestionsFillTheForm() {
        this.activity = startAt(3);
        waitForConnection();
        DelayAutoCompleteTextView field = this.activity.findViewById(R.id.field);
        // The adapter is held statically by the screen, so it can be fetched before typing and
        // observed across both queries.
        AdapterCompanies adapter = ScreenRegistrationCompany.companies.getAdapter();
        // each filtering pass ends with the adapter invalidated
        AtomicInteger filtered = new AtomicInteger();
        // Counting invalidations gives each query a point to wait on, since filtering finishes off
        // the main thread.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onInvalidated() {
                filtered.incrementAndGet();
            }
        });
        field.setText("Vl");
        // Advancing a second gets past the view's typing delay, so filtering starts.
        Host.advance(Duration.ofSeconds(1));
        Host.waitFor("filtering of Vl", () -> filtered.get() >= 1);
        field.setText("Vltava");
        Host.advance(Duration.ofSeconds(1));
        // The server line records the query and the number of companies returned for it: one for
        // Vltava.
        serverGot("companies start=Vltava -> 1");
        // Both a second pass and a non-empty list are needed, so the wait ends on Vltava's results
        // and not on the earlier pass.
        Host.waitFor("list", () -> filtered.get() >= 2 && adapter.getCount() > 0);
        // one socket keeps the order: two characters asked nothing before
        assertTrue(Host.server.log.stream().skip(this.mark).noneMatch(line -> line.startsWith("companies start=Vl ")));
        // Robolectric reports the window GONE, so the view does not open its list by itself
        field.showDropDown();
        // The suggestion is read from the adapter that the popup shows.
        assertEquals("Vltava Spedice a.s.", adapter.getItem(0).getName());

        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        // Clicking the first row of the popup list runs the app's item-click path, which fills the
        // form from the chosen company.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Host.pump();
        assertEquals("Vltava Spedice a.s.", field.getText().toString());
        // The chosen company fills both ICO and VAT number with the same digits, and the country
        // label becomes CZ.
        assertEquals("05298364", ((EditText) this.activity.findViewById(R.id.ico)).getText().toString());
        assertEquals("05298364", ((EditText) this.activity.findViewById(R.id.ic_dph)).getText().toString());
        assertEquals("CZ", ((TextView) this.activity.findViewById(R.id.text_ic_dph_country)).getText().toString());
        // The chosen company is also kept as the field's value.
        assertEquals("Vltava Spedice a.s.", ScreenRegistrationCompany.companies.getValue().getAlias());

        // a company with no VAT number fills the ICO and leaves the VAT number empty
        field.setText("Hron");
        Host.advance(Duration.ofSeconds(1));
        serverGot("companies start=Hron -> 1");
        // Checking the name as well as the count makes sure the list holds Hron's result and not
        // the leftover Vltava one.
        Host.waitFor("list", () -> adapter.getCount() == 1 && adapter.getItem(0).getName().startsWith("Hron"));
        field.showDropDown();
        // The popup is fetched again so the click goes to the list opened last.
        list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Host.pump();
        assertEquals("31445566", ((EditText) this.activity.findViewById(R.id.ico)).getText().toString());
        assertEquals("", ((EditText) this.activity.findViewById(R.id.ic_dph)).getText().toString());
    }

    @Test
    public void driverIsRegisteredAndGetsTrackerId() {
        SettingsApplication settings = ApplicationTMT.getSettings();
        // The company fields are set in the settings instead of typed, so Continue passes the
        // company form at once.
        settings.company.setValue("Dunajska Preprava s.r.o.");
        settings.ico.setValue("36512874");
        settings.icDph.setValue("SK2021845367");
        this.activity = startAt(3);
        clickContinue(this.activity);
        assertTrue(Screen.isCurrentScreen(ScreenRegistrationDriver.class));
        waitForConnection();
        type(this.activity, R.id.first_name, "Jana");
        type(this.activity, R.id.last_name, "Kovacova");

        // a date that passes the form's check but no calendar has: the server refuses it
        type(this.activity, R.id.date_of_birth, "31.2.1990");
        clickContinue(this.activity);
        // The server refuses the impossible date and the app shows registration_error while
        // staying on the driver screen.
        waitForDialog(this.activity, R.string.registration_error);
        assertTrue(Screen.isCurrentScreen(ScreenRegistrationDriver.class));

        // the picker opens on the typed date; picking one writes it as d.m.yyyy
        this.activity.findViewById(R.id.calendar).performClick();
        // The latest dialog is now the picker opened by the calendar button.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(1990, picker.getDatePicker().getYear());
        // DatePicker months count from zero, so 2 is March and the field shows 7.3.1985.
        picker.updateDate(1985, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertEquals("7.3.1985", ((EditText) this.activity.findViewById(R.id.date_of_birth)).getText().toString());
        clickContinue(this.activity);

        // The server logs the birth date as ddMMyyyy with leading zeros: 7.3.1985 becomes
        // 07031985.
        String line = serverGot("birth=07031985");
        Host.waitFor("SIM screen", () -> Screen.isCurrentScreen(ScreenSimConfirmation.class));
        assertTrue(line, line.contains("company=Dunajska Preprava s.r.o. ico=36512874 icdph=SK2021845367 name=Jana Kovacova"));
        // The reply part of the line holds code 0 and the tracker id the server gave, which has to
        // be the id the app stored.
        Matcher id = Pattern.compile("code=0 tracker=(\\d+)").matcher(line);
        assertTrue(line, id.find());
        assertEquals(Integer.parseInt(id.group(1)), settings.trackerId.getValue());
        assertEquals("7.3.1985", settings.dateOfBirth.getValue());
        // Step 5 is the SIM number screen.
        assertEquals(5, settings.currentScreen.getValue());
    }

    /** Launches at the SIM number screen with a SIM whose CCID the phone reports. */
    private ActivityTMT startAtSim() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The CCID set here has to show up in the server line of the SIM number request.
        shadowOf(telephony).setSimSerialNumber("8942101234567890123");
        // Set by hand because this install skips the driver step that would store a tracker id;
        // the server line checks it as tracker=1001.
        ApplicationTMT.getSettings().trackerId.setValue(1001);
        ActivityTMT started = startAt(5);
        assertTrue(Screen.isCurrentScreen(ScreenSimConfirmation.class));
        waitForConnection();
        return started;
    }

    @Test
    public void simNumberIsSentWithCcid() {
        this.activity = startAtSim();
        // Typed with spaces and a leading zero; the server line shows it sent as +421905123456,
        // with both removed and the prefix added.
        type(this.activity, R.id.sim_number, "0905 123 456");
        clickContinue(this.activity);
        serverGot("sim tracker=1001 number=+421905123456 ccid=8942101234567890123 -> code=0");
        Host.waitFor("code screen", () -> Screen.isCurrentScreen(ScreenSimConfirmationCode.class));
        assertEquals("+421905123456", ApplicationTMT.getSettings().simNumber.getValue());
        // Step 6 is the code screen.
        assertEquals(6, ApplicationTMT.getSettings().currentScreen.getValue());

        // the server refuses only a number the form never sends, so its refusal is handed to the
        // app the way the reader thread does
        Message refusal = new Message();
        refusal.type = Message.TYPE_SIM_CONFIRMATION_REQUEST;
        // The first data byte is the reply code, and a non-zero one makes the app show the refusal
        // dialog.
        refusal.data = new byte[] {1};
        Communicator.wishToNotifyReceivingFinished(refusal);
        waitForDialog(this.activity, R.string.sim_confirmation_error);
    }

    @Test
    public void simCodeFromSmsOpensVehicleSelection() {
        this.activity = startAtSim();
        type(this.activity, R.id.sim_number, "+420601234567");
        ((Spinner) this.activity.findViewById(R.id.country)).setSelection(1);
        Host.pump();
        clickContinue(this.activity);
        // The server logs the SMS it would send, with the code at the end of the line.
        String sms = serverGot("SMS to +420601234567: code ");
        Host.waitFor("code screen", () -> Screen.isCurrentScreen(ScreenSimConfirmationCode.class));
        // The code is the last six characters of that line.
        String code = sms.substring(sms.length() - 6);

        // Chooses a wrong code that can never equal the real one, even when the real code is
        // 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        type(this.activity, R.id.confirmation_code, wrong);
        clickContinue(this.activity);
        // code=1 is the server refusing the wrong code; the screen stays for another try.
        serverGot("code=" + wrong + " -> code=1");
        waitForDialog(this.activity, R.string.sim_confirmation_code_error);
        assertTrue(Screen.isCurrentScreen(ScreenSimConfirmationCode.class));

        type(this.activity, R.id.confirmation_code, code);
        clickContinue(this.activity);
        serverGot("number=+420601234567 code=" + code + " -> code=0");
        Host.waitFor("vehicle selection", () -> Screen.isCurrentScreen(ScreenVehicleSelection.class));
        assertTrue(ApplicationTMT.getSettings().simConfirmed.getValue());
        // Step 7 is vehicle selection.
        assertEquals(7, ApplicationTMT.getSettings().currentScreen.getValue());
    }
}
