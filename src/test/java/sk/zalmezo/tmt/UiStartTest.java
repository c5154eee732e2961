/*
 * These tests cover the app's first run, its language choice and its terms screen. Each test seeds
 * the persisted settings, launches the activity through Host, and then moves the main looper on
 * with advance or pump so that posted screen changes land. The saved step in currentScreen decides
 * where a launch resumes: 1 is languages, 2 is terms, 3 is company registration and 8 is main. The
 * static helpers build a registered install that has reached main and click drawer entries by
 * their title.
 */
package sk.zalmezo.tmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import sk.zalmezo.framework.basics.containers.MenuItem;
import sk.zalmezo.framework.helpers.RuntimePermissionUtils;
import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.helpers.SettingsApplication;
import sk.zalmezo.tmt.ui.screens.ScreenLanguages;
import sk.zalmezo.tmt.ui.screens.ScreenLegal;
import sk.zalmezo.tmt.ui.screens.ScreenLoggingIn;
import sk.zalmezo.tmt.ui.screens.ScreenMain;
import sk.zalmezo.tmt.ui.screens.ScreenRegistrationCompany;

/** Start, language choice, terms. */
public class UiStartTest extends HostTest {

    private static SettingsApplication settings() {
        return ApplicationTMT.getSettings();
    }

    /** An install that has got as far as main (step 8) with a registered vehicle. */
    static void registeredInstall(String plate, String trailer) {
        // Step 8 makes the next launch resume past the setup screens, through the splash, into
        // main.
        settings().currentScreen.setValue(8);
        settings().trackerId.setValue(7); // one the fleet server never hands out (it starts at 1001)
        settings().vehicleRn.setValue(plate);
        settings().trailerRn.setValue(trailer);
        // Saving before Host.launch lets the launch start from these values instead of a first-run
        // state.
        settings().save();
    }

    /** Launches a registered install and lets the splash run out into main. */
    static ActivityTMT launchMain(String plate, String trailer) {
        registeredInstall(plate, trailer);
        ActivityTMT activity = Host.launch();
        // Three seconds lets the ScreenLoggingIn splash run out, as
        // savedStepResumesAtSplashThenMain shows.
        Host.advance(Duration.ofSeconds(3));
        assertTrue(Screen.isCurrentScreen(ScreenMain.class));
        return activity;
    }

    /** Clicks the side drawer's item with that title. */
    static void clickDrawerItem(ActivityTMT activity, String title) {
        ListView drawer = activity.getDrawerList();
        // The loop does not stop at the first match, so every item with this title is clicked. If
        // no title matches, nothing is clicked and only the caller's screen assertion reveals it.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((MenuItem) drawer.getAdapter().getItem(i)).getTitle().equals(title)) {
                // The item is clicked with no view, and its position doubles as its id.
                drawer.performItemClick(null, i, i);
            }
        }
        // The click only posts work to the main looper, so pumping is needed before the screen has
        // changed.
        Host.pump();
    }

    @Test
    public void firstRunShowsLanguages() {
        ActivityTMT activity = Host.launch();

        assertTrue(Screen.isCurrentScreen(ScreenLanguages.class));
        // Checking one language button is enough to show that the languages layout is on screen.
        assertTrue(activity.findViewById(R.id.button_bulgar).isShown());
    }

    @Test
    public void savedStepResumesAtSplashThenMain() {
        registeredInstall("BA123XY", "");
        ActivityTMT activity = Host.launch();

        // A saved step past setup first shows the splash and does not jump straight to main.
        assertTrue(Screen.isCurrentScreen(ScreenLoggingIn.class));
        Host.advance(Duration.ofSeconds(3));
        assertTrue(Screen.isCurrentScreen(ScreenMain.class));
        assertEquals("BA123XY", ((TextView) activity.findViewById(R.id.vehicleRn)).getText().toString());
    }

    @Test
    public void languageButtonStoresLanguageAndOpensTerms() {
        ActivityTMT activity = Host.launch();

        activity.findViewById(R.id.button_slovak).performClick();

        assertTrue(Screen.isCurrentScreen(ScreenLegal.class));
        // A fresh SettingsApplication reads the stored values, so this checks what was saved and
        // not just the shared instance.
        assertEquals("sk", new SettingsApplication().language.getValue());
        // Picking a language moves the saved step from 1 to 2, the terms screen.
        assertEquals(2, (int) new SettingsApplication().currentScreen.getValue());
    }

    @Test
    public void drawerLanguagesRecreatesTheActivityAndReturnsToMain() {
        ActivityTMT activity = launchMain("BA123XY", "");

        clickDrawerItem(activity, activity.getString(R.string.menu_languages));
        assertTrue(Screen.isCurrentScreen(ScreenLanguages.class));
        activity.findViewById(R.id.button_hungar).performClick();
        Host.pump(); // the recreation
        Host.advance(Duration.ofSeconds(3));

        // The controller holds the current activity, and assertNotSame proves that the language
        // change replaced it.
        ActivityTMT recreated = Host.controller.get();
        assertNotSame(activity, recreated);
        assertTrue(Screen.isCurrentScreen(ScreenMain.class));
        assertEquals("hu", settings().language.getValue());
        // The recreated activity's resources carry the new locale, not only the stored setting.
        assertEquals("hu", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** Back on the languages opened from the drawer returns to main instead of closing the app. */
    @Test
    public void backFromDrawerLanguagesReturnsToMain() {
        ActivityTMT activity = launchMain("BA123XY", "");
        clickDrawerItem(activity, activity.getString(R.string.menu_languages));

        activity.onBackPressed();

        assertTrue(Screen.isCurrentScreen(ScreenMain.class));
        // Back must not finish the activity here, although the same screen closes the app on a
        // first run.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void termsCheckboxLinkBackAndContinue() {
        ActivityTMT activity = Host.launch();
        activity.findViewById(R.id.button_english).performClick();
        Button next = activity.findViewById(R.id.button_continue);
        // Continue stays disabled until the terms checkbox is ticked.
        assertFalse(next.isEnabled());

        activity.findViewById(R.id.text_link).performClick();
        // getNextStartedActivity returns the intent that the link click started.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.vendor.example", link.getDataString());

        activity.findViewById(R.id.button_back).performClick();
        assertTrue(Screen.isCurrentScreen(ScreenLanguages.class));
        // Back from terms stores step 1, so a relaunch would reopen the language choice.
        assertEquals(1, (int) settings().currentScreen.getValue());

        activity.findViewById(R.id.button_english).performClick();
        ((CheckBox) activity.findViewById(R.id.checkbox_legal)).performClick();
        // Continue is looked up again after the terms screen was reopened, not taken from the
        // earlier reference.
        next = activity.findViewById(R.id.button_continue);
        assertTrue(next.isEnabled());
        next.performClick();

        assertTrue(Screen.isCurrentScreen(ScreenRegistrationCompany.class));
        SettingsApplication saved = new SettingsApplication();
        assertTrue(saved.legalAccepted.getValue());
        // Continuing stores both the acceptance and step 3.
        assertEquals(3, (int) saved.currentScreen.getValue());
    }

    /** The saved acceptance is shown on return; unticking disables Continue again. */
    @Test
    public void termsShowTheSavedAcceptance() {
        settings().currentScreen.setValue(2);
        // With step 2 and a saved acceptance, the launch resumes on terms with the box already
        // ticked.
        settings().legalAccepted.setValue(true);
        settings().save();
        ActivityTMT activity = Host.launch();

        assertTrue(Screen.isCurrentScreen(ScreenLegal.class));
        CheckBox box = activity.findViewById(R.id.checkbox_legal);
        assertTrue(box.isChecked());
        assertTrue(activity.findViewById(R.id.button_continue).isEnabled());
        box.performClick();
        assertFalse(activity.findViewById(R.id.button_continue).isEnabled());
    }

    /**
     * Continue asks for permissions taken away meanwhile and stays; once they are granted, the
     * next Continue opens company registration.
     */
    @Test
    public void termsContinueWaitsForThePermissions() {
        settings().currentScreen.setValue(2);
        settings().save();
        ActivityTMT activity = Host.launch();
        ((CheckBox) activity.findViewById(R.id.checkbox_legal)).performClick();
        // The permission is denied after the box is ticked, so the check happens at Continue and
        // not at launch.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);

        activity.findViewById(R.id.button_continue).performClick();
        assertTrue(Screen.isCurrentScreen(ScreenLegal.class));
        // The saved step stays at 2 while permissions are missing.
        assertEquals(2, (int) new SettingsApplication().currentScreen.getValue());
        // The request code marks this as the initial permission request.
        assertEquals(RuntimePermissionUtils.REQUEST_CODE_INITIAL, shadowOf(activity).getLastRequestedPermission().requestCode);

        Host.answerPermissions(true);
        // Granting permission does not move on by itself; a second Continue is needed.
        assertTrue(Screen.isCurrentScreen(ScreenLegal.class));
        activity.findViewById(R.id.button_continue).performClick();
        assertTrue(Screen.isCurrentScreen(ScreenRegistrationCompany.class));
    }
}
