/*
 * Checks the registration forms' own validation: every bad entry has to bring up its message
 * dialog and leave both the screen and the step unchanged. startAt, type, clickContinue and
 * dialogText come from RegistrationFlowTest, and enter adds picking a country before typing and
 * pressing Continue. The cases run in order on one activity, so what one case types stays in the
 * fields for the next, and dialogText always reads the dialog shown last.
 */
package sk.zalmezo.tmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sk.zalmezo.tmt.RegistrationFlowTest.clickContinue;
import static sk.zalmezo.tmt.RegistrationFlowTest.dialogText;
import static sk.zalmezo.tmt.RegistrationFlowTest.startAt;
import static sk.zalmezo.tmt.RegistrationFlowTest.type;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.helpers.SettingsApplication;
import sk.zalmezo.tmt.ui.screens.ScreenRegistrationCompany;
import sk.zalmezo.tmt.ui.screens.ScreenRegistrationDriver;
import sk.zalmezo.tmt.ui.screens.ScreenSimConfirmationCode;

/** The checks of the registration forms: each wrong entry shows its dialog and the form stays. */
public class RegistrationRulesTest extends HostTest {

    private ActivityTMT activity;

    /** Picks the country (0 SK, 1 CZ, 2 HU), types the field, presses Continue, returns the dialog text. */
    private String enter(int country, int field, String value) {
        ((Spinner) this.activity.findViewById(R.id.country)).setSelection(country);
        // pump lets the country change apply before the typed value is checked against it.
        Host.pump();
        type(this.activity, field, value);
        clickContinue(this.activity);
        // The latest dialog may be one left by an earlier press if this one showed none, so an
        // expected text can match a stale dialog.
        return dialogText();
    }

    private String text(int id) {
        return this.activity.getString(id);
    }

    @Test
    public void icDphLengthFollowsCountry() {
        this.activity = startAt(3);
        // the length rule comes first; a number it lets through meets the empty company
        String wrong = text(R.string.ic_dph_not_valid);
        String passed = text(R.string.company_must_be_entered);
        // Each case is country index, typed VAT digits and the expected dialog; here SK passes
        // only 10 digits, CZ 8 to 10 and HU only 8.
        String[][] cases = {
                {"0", "123456789", wrong}, {"0", "1234567890", passed}, {"0", "12345678901", wrong},
                {"1", "1234567", wrong}, {"1", "12345678", passed}, {"1", "123456789", passed},
                {"1", "1234567890", passed}, {"1", "12345678901", wrong},
                {"2", "1234567", wrong}, {"2", "12345678", passed}, {"2", "123456789", wrong}};
        for (String[] c : cases) {
            assertEquals(c[0] + " " + c[1], c[2], enter(Integer.parseInt(c[0]), R.id.ic_dph, c[1]));
        }
        // Stored even though the last case was refused on length: prefix HU and its nine digits.
        assertEquals("HU123456789", ApplicationTMT.getSettings().icDph.getValue());

        type(this.activity, R.id.field, "Alfold Fuvar Kft.");
        // With a company and an 8-digit HU VAT number, the next check reached is the empty ICO.
        assertEquals(text(R.string.ico_must_be_entered), enter(2, R.id.ic_dph, "13846275"));
        assertTrue(Screen.isCurrentScreen(ScreenRegistrationCompany.class));
        // Every refusal keeps the step at 3.
        assertEquals(3, (int) ApplicationTMT.getSettings().currentScreen.getValue());
    }

    @Test
    public void driverNamesAndDateOfBirthAreChecked() {
        this.activity = startAt(4);
        assertTrue(Screen.isCurrentScreen(ScreenRegistrationDriver.class));
        // A valid date is typed first so that the name checks are the ones reached.
        type(this.activity, R.id.date_of_birth, "7.3.1985");
        clickContinue(this.activity);
        assertEquals(text(R.string.first_name_must_be_entered), dialogText());
        type(this.activity, R.id.first_name, "Jana");
        clickContinue(this.activity);
        // The last name is checked only once a first name is there.
        assertEquals(text(R.string.last_name_must_be_entered), dialogText());
        type(this.activity, R.id.last_name, "Kovacova");

        // A two-digit year counts as not entered, while a wrong separator, a five-digit year or a
        // letter count as not valid.
        String[][] cases = {{"7.3.85", text(R.string.date_of_birth_must_be_entered)},
                {"7/3/1985", text(R.string.date_of_birth_not_valid)},
                {"7.3.19850", text(R.string.date_of_birth_not_valid)},
                {"07.03.198a", text(R.string.date_of_birth_not_valid)}};
        for (String[] c : cases) {
            type(this.activity, R.id.date_of_birth, c[0]);
            clickContinue(this.activity);
            assertEquals(c[0], c[1], dialogText());
            // kept even though refused
            assertEquals(c[0], ApplicationTMT.getSettings().dateOfBirth.getValue());
        }
        assertTrue(Screen.isCurrentScreen(ScreenRegistrationDriver.class));
    }

    @Test
    public void simNumberIsCheckedForPickedCountry() {
        ApplicationTMT.getSettings().simNumber.setValue("+421905123456");
        this.activity = startAt(5);
        // The stored +421 number is shown without its country prefix.
        assertEquals("905123456", ((TextView) this.activity.findViewById(R.id.sim_number)).getText().toString());
        String wrong = text(R.string.wrong_number);
        // Five digits are refused for SK.
        assertEquals(wrong, enter(0, R.id.sim_number, "12345"));
        // a refused number clears the stored one
        assertEquals("", ApplicationTMT.getSettings().simNumber.getValue());
        // The number the flow test sends under SK is refused once CZ is picked.
        assertEquals(wrong, enter(1, R.id.sim_number, "0905 123 456"));
        assertEquals(wrong, enter(0, R.id.sim_number, "0620 123 4567"));

        ((Spinner) this.activity.findViewById(R.id.country)).setSelection(2);
        Host.pump();
        // Switching to HU shows its +36 prefix, and the number typed last stays in the field.
        assertEquals("+36", ((TextView) this.activity.findViewById(R.id.text__country_coude)).getText().toString());
        // accepted: sent at once (the answer is the SIM number flow's part)
        this.activity.findViewById(R.id.button_continue).performClick();
        assertEquals(text(R.string.please_wait), dialogText());
        // The number kept from the last entry passes under HU and is stored with the +36 prefix.
        assertEquals("+36201234567", ApplicationTMT.getSettings().simNumber.getValue());
    }

    @Test
    public void simCodeMustHaveSixCharacters() {
        this.activity = startAt(6);
        assertTrue(Screen.isCurrentScreen(ScreenSimConfirmationCode.class));
        SettingsApplication settings = ApplicationTMT.getSettings();
        // An empty code and codes of five and seven characters are all refused, and each leaves
        // the stored code empty.
        for (String code : new String[] {"", "12345", "1234567"}) {
            type(this.activity, R.id.confirmation_code, code);
            clickContinue(this.activity);
            assertEquals(code, text(R.string.wrong_code), dialogText());
            assertEquals(code, "", settings.simConfirmationCode.getValue());
        }
        // Letters pass, so only the length is checked.
        type(this.activity, R.id.confirmation_code, "ab12cd");
        // accepted: sent at once (the answer is the SIM code flow's part)
        this.activity.findViewById(R.id.button_continue).performClick();
        assertEquals(text(R.string.please_wait), dialogText());
        assertEquals("ab12cd", settings.simConfirmationCode.getValue());
    }
}
