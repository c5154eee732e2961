/*
 * Tests the runtime permission flow. Host.launch(false) is answered by the request for the four
 * initial permissions. Granting them opens a dialog about background location, whose positive
 * button leads to a separate background request. The SIM screen opened by a registration answer
 * asks for phone state again when it has been taken away, and granting it stores the SIM serial in
 * settings. A recreated activity must not treat a cancelled request as a refusal.
 */
package sk.zalmezo.tmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import sk.zalmezo.framework.fcm.Fcm;
import sk.zalmezo.framework.helpers.RuntimePermissionUtils;
import sk.zalmezo.tmt.helpers.SettingsApplication;

/** Runtime permissions. */
public class UiPermissionsTest extends HostTest {

    /**
     * The SIM serial given to the shadow TelephonyManager, expected later in the stored setting.
     */
    private static final String CCID = "8942101234567890123";

    private static ShadowActivity.PermissionsRequest asked(ActivityTMT activity) {
        // Only the latest request is kept, so each check reads requestCode to tell which request
        // was made last.
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** The phone's SIM card has a serial number. */
    private static void simCard() {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(CCID);
    }

    /** The answer to a registration (as Communicator gives it) opens the SIM screen, which needs phone state. */
    private static void registrationOk() {
        // Called with the application context, as Communicator does; the pump then runs the posted
        // screen change.
        ActivityTMT.wishToRegistrationOk(RuntimeEnvironment.getApplication());
        Host.pump();
    }

    @Test
    public void permissionsAreAskedPhoneStateStoresTheCcidBackgroundDialog() {
        simCard();
        ActivityTMT activity = Host.launch(false);

        // The first request after launch carries the initial code and all four permissions in that
        // order.
        assertEquals(RuntimePermissionUtils.REQUEST_CODE_INITIAL, asked(activity).requestCode);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked(activity).requestedPermissions));
        Host.answerPermissions(true);

        AlertDialog background = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(background.isShowing());
        background.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertEquals(RuntimePermissionUtils.REQUEST_CODE_BACKGROUND_LOCATION, asked(activity).requestCode);
        assertEquals(List.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION), Arrays.asList(asked(activity).requestedPermissions));
        Host.answerPermissions(true);

        // phone state taken away in the phone's settings: the SIM screen asks for it again
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Phone state is revoked at the application level first, so the SIM screen must ask for
        // it.
        registrationOk();
        assertEquals(RuntimePermissionUtils.REQUEST_CODE_READ_PHONE, asked(activity).requestCode);
        Host.answerPermissions(true);
        // A new SettingsApplication reads the value stored after the grant.
        assertEquals(CCID, new SettingsApplication().simCcid.getValue());
    }

    /** A refusal asks for the permissions again; a refused phone state or background dialog changes nothing. */
    @Test
    public void refusalsAskAgainOrLeaveThingsAsTheyWere() {
        simCard();
        ActivityTMT activity = Host.launch(false);

        Host.answerPermissions(false);
        assertEquals(RuntimePermissionUtils.REQUEST_CODE_INITIAL, asked(activity).requestCode);
        // A refusal repeats the same initial request with all four permissions and shows no
        // background dialog.
        assertEquals(4, asked(activity).requestedPermissions.length);
        assertNull(ShadowDialog.getLatestDialog());

        Host.answerPermissions(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.pump();
        // The negative button sends no new request: the last one is still the initial request, and
        // the dialog closes.
        assertEquals(RuntimePermissionUtils.REQUEST_CODE_INITIAL, asked(activity).requestCode);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        registrationOk();
        Host.answerPermissions(false);
        // A refused phone state stores no serial, leaving the setting empty.
        assertEquals("", new SettingsApplication().simCcid.getValue());
    }

    /** Turning the phone while the request is open cancels the new activity's request; the open one's grant still counts. */
    @Test
    public void aRequestCancelledByARecreateIsNoRefusal() {
        ActivityTMT activity = Host.launch(false);
        // Before any grant the FCM registration id is empty.
        assertEquals("", Fcm.getRegistrationId(activity));

        Host.controller.recreate();
        Host.pump();
        Host.answerPermissions(true);
        // A non-empty id on the recreated activity shows that the grant for the request opened
        // before the recreate still took effect.
        assertFalse(Fcm.getRegistrationId(Host.controller.get()).isEmpty());
    }
}
