/*
 * Tests what the main screen shows: the vehicle and trailer icons, the server and GPS indicators,
 * the destination rows and the status text. Main is reached through UiStartTest.launchMain, and
 * outside events are simulated via Robolectric shadows. Fixes and GNSS status go through the
 * application's LocationManager, network changes through the ConnectivityManager plus a
 * connectivity broadcast, and destinations through ApplicationTMT.destinations plus a handler
 * message. Every helper pumps Host afterwards so main's handler has run before the assertions read
 * the views.
 */
package sk.zalmezo.tmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import sk.zalmezo.framework.basics.containers.HandlerMessage;
import sk.zalmezo.tmt.items.Destination;
import sk.zalmezo.tmt.locator.Locator;
import sk.zalmezo.tmt.ui.screens.ScreenMain;

/** Main screen, GPS and network state. */
public class UiMainScreenTest extends HostTest {

    private ActivityTMT activity;

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows, 0 for none. */
    private int picture(int id) {
        // getCreatedFromResId gives the drawable resource the image was loaded from, which lets
        // the test compare it with R.drawable ids; 0 stands for no drawable at all.
        ImageView view = this.activity.findViewById(id);
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The status text: the row of the destinations area that is no destination. */
    private String statusText() {
        LinearLayout content = this.activity.findViewById(R.id.scrollerContent);
        View last = content.getChildAt(content.getChildCount() - 1);
        // Destination rows carry their Destination as tag, so an untagged TextView in last place
        // is the status row; null once destinations fill the area.
        return last instanceof TextView && last.getTag() == null ? ((TextView) last).getText().toString() : null;
    }

    private View row(Destination destination) {
        LinearLayout content = this.activity.findViewById(R.id.scrollerContent);
        for (int i = 0; i < content.getChildCount(); i++) {
            // The tag is compared by identity, so only the very Destination object put into
            // ApplicationTMT.destinations matches.
            if (content.getChildAt(i).getTag() == destination) {
                return content.getChildAt(i);
            }
        }
        return null;
    }

    private LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts the Locator for all positions, as monitoring does. */
    private void startLocator() {
        // The positions type is set before asking the Locator to start, so it starts for all
        // positions.
        Locator.positionsType = Locator.ALL_POSITIONS;
        Locator.wishToStartUpdateLocations();
        Host.pump();
    }

    /** The GPS gives a fix; a second apart from the last one. */
    private void fix(double lat, double lng, float speed, long time) {
        // The simulated clock moves first so elapsedRealtimeNanos below is newer, while the fix
        // time comes from the caller, which lets a test repeat it.
        Host.advance(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        Host.pump();
    }

    /** Switches the phone's GPS; every context's LocationManager here keeps its own copy of it. */
    private void gps(boolean on) {
        for (Context context : new Context[] {RuntimeEnvironment.getApplication(), this.activity}) {
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        }
        Host.pump();
    }

    private void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected means an active mobile network in CONNECTED state; disconnected means no
        // active network at all.
        NetworkInfo info = connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(manager).setActiveNetworkInfo(info);
        // Changing the shadow alone sends nothing, so the connectivity broadcast is sent
        // explicitly for the app to notice the change.
        this.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.pump();
    }

    private static Destination destination(String name, double lat, double lng, long ata) {
        Destination destination = new Destination();
        destination.id = name;
        destination.name = name;
        destination.orderNumber = "40123";
        destination.lat = lat;
        destination.lng = lng;
        // Both destinations share the same planned time; the reached one's ata is 600,000 ms (ten
        // minutes) later, and ata 0 marks the open one.
        destination.sta = 1_700_000_000_000L;
        destination.ata = ata;
        return destination;
    }

    @Test
    public void mainShowsVehicleStateAndDestinations() {
        // No trailer, so the van icon is shown and the second image stays empty (0).
        this.activity = UiStartTest.launchMain("BA123XY", "");
        assertEquals("BA123XY", text(R.id.vehicleRn));
        assertEquals(R.drawable.ic_dodavka, picture(R.id.image1));
        assertEquals(0, picture(R.id.image2));
        assertEquals("OFF", text(R.id.text_gps));
        assertEquals(this.activity.getString(R.string.state_ok), statusText());
        // The server indicator turns on only once the connection is up, so it is polled for.
        Host.waitFor("server state on", () -> text(R.id.text_gsm).equals("ON"));
        assertEquals(R.drawable.ic_server_on, picture(R.id.icon_gsm));

        // the destinations arrive, as Communicator leaves them
        Destination reached = destination("Sklad Trnava", 48.37741, 17.58723, 1_700_000_600_000L);
        Destination next = destination("Sklad Senec", 48.24386, 17.39871, 0);
        ApplicationTMT.destinations = new ArrayList<>(java.util.List.of(reached, next));
        // The handler message is what makes main rebuild the destinations area from the new list.
        ActivityTMT.sendHandlerMessage(new HandlerMessage(ActivityTMT.ACTION_DESTINATIONS_CHANGED));
        Host.pump();
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.text_destinations).getVisibility());
        assertNull(statusText());
        assertEquals("Sklad Senec", ((TextView) row(next).findViewById(R.id.name)).getText().toString());

        // a moving fix in Bratislava: the van moves, the open destination shows its road km
        startLocator();
        // A speed of 20 m/s marks the fix as moving, which switches the van to its moving icon.
        fix(48.14816, 17.10674, 20, System.currentTimeMillis());
        assertEquals(R.drawable.ic_dodavka_pohyb, picture(R.id.image1));
        assertEquals("26.5 km", ((TextView) row(next).findViewById(R.id.ata)).getText().toString());
        // The reached destination shows its arrival time rather than a distance.
        assertFalse(((TextView) row(reached).findViewById(R.id.ata)).getText().toString().endsWith("km"));

        // scrolling into the list hides the icons; the action-bar item brings them back
        // (the next frame reports the scroll, which Robolectric's frames don't draw)
        View scrollView = this.activity.findViewById(R.id.scrollview);
        scrollView.scrollTo(0, 100);
        // The scroll listener is called through reflection because Robolectric draws no frame that
        // would report the scroll.
        ReflectionHelpers.callInstanceMethod(scrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertTrue(this.activity.refreshMenuItem.isVisible());
        this.activity.onOptionsItemSelected(this.activity.refreshMenuItem);
        // One second lets the icons return, after which the menu item hides again and the icons'
        // translation is back to 0.
        Host.advance(Duration.ofSeconds(1));
        assertFalse(this.activity.refreshMenuItem.isVisible());
        assertEquals(0f, this.activity.findViewById(R.id.icons).getTranslationY(), 0f);
    }

    @Test
    public void gpsAndNetworkSwitchesRefreshMainAndGpsIconsFollowTheLocator() {
        this.activity = UiStartTest.launchMain("BA123XY", "");

        // The four steps walk all network/GPS combinations: no data, no GPS and no data, no GPS,
        // and finally OK.
        network(false);
        assertEquals(this.activity.getString(R.string.state_no_data), statusText());
        gps(false);
        assertEquals(this.activity.getString(R.string.state_no_gps_no_data), statusText());
        network(true);
        assertEquals(this.activity.getString(R.string.state_no_gps), statusText());
        gps(true);
        assertEquals(this.activity.getString(R.string.state_ok), statusText());

        // fresh fixes turn the GPS icon on, a repeated (stale) fix turns it off
        startLocator();
        long time = System.currentTimeMillis();
        fix(48.14816, 17.10674, 0, time);
        assertEquals("OFF", text(R.id.text_gps));
        // The first fix leaves the icon OFF; this one, 1000 ms newer, turns it ON, and the repeat
        // at the same time turns it OFF again.
        fix(48.14817, 17.10674, 0, time + 1000);
        assertEquals("ON", text(R.id.text_gps));
        assertEquals(R.drawable.ic_gps_on, picture(R.id.icon_gps));
        fix(48.14817, 17.10674, 0, time + 1000);
        assertEquals("OFF", text(R.id.text_gps));
        assertEquals(R.drawable.ic_gps_off, picture(R.id.icon_gps));
    }

    /** The GNSS engine's first fix (while connected) turns the GPS icon on; its stop turns it off. */
    @Test
    public void gnssFirstFixAndStopSwitchTheGpsIcon() {
        this.activity = UiStartTest.launchMain("BA123XY", "");
        startLocator();

        // The GNSS engine reports its first fix after 800 ms.
        shadowOf(locationManager()).simulateGnssStatusFirstFix(800);
        Host.pump();
        assertEquals("ON", text(R.id.text_gps));
        shadowOf(locationManager()).simulateGnssStatusStopped();
        Host.pump();
        assertEquals("OFF", text(R.id.text_gps));
    }

    @Test
    public void mainWithTrailerShowsTruckAndTrailer() {
        // A trailer plate switches the first image to the truck and fills the second with the
        // trailer.
        this.activity = UiStartTest.launchMain("BA456KL", "TT123YZ");

        assertEquals("TT123YZ", text(R.id.trailerRn));
        assertEquals(R.drawable.ic_kamion, picture(R.id.image1));
        assertEquals(R.drawable.ic_prives, picture(R.id.image2));
    }
}
