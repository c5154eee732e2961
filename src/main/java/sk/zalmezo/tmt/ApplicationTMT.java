/*
 * Holds process-wide app state in static fields: the paused/running flag, GPS and GSM flags, last
 * coordinates, a server clock offset, battery info and a destinations list. onCreate resets the
 * three state flags to off or paused and stores this instance as the static application. It then
 * wraps the context with the language from the settings, clears Position and Status, and creates
 * BatteryInfo. The Storager and SettingsApplication singletons are built lazily on the first
 * getter call.
 */
package sk.zalmezo.tmt;

import java.util.ArrayList;

import sk.zalmezo.framework.ApplicationFramework;
import sk.zalmezo.tmt.helpers.ZalmezoContextWrapper;
import sk.zalmezo.tmt.helpers.BatteryInfo;
import sk.zalmezo.tmt.helpers.SettingsApplication;
import sk.zalmezo.tmt.helpers.Storager;
import sk.zalmezo.tmt.items.Destination;
import sk.zalmezo.tmt.locator.Position;
import sk.zalmezo.tmt.locator.Status;

public class ApplicationTMT extends ApplicationFramework {
    public final static boolean DEBUG = false;
    public final static boolean LOGGING = true;
    public static final boolean STATE_PAUSED = false;
    public static final boolean STATE_RUNNING = true;
    public static double lastLng;
    public static double lastLat;
    public static boolean trackingEnabled;
    private static ApplicationTMT application;
    private static Storager storager;
    private static SettingsApplication settings;
    public static boolean state;//STATE_PAUSED or STATE_RUNNING
    public static boolean stateGps;
    public static boolean stateGsm;
    public static int serverTimeDelta;
    public static BatteryInfo batteryInfo;
    public static ArrayList<Destination> destinations = new ArrayList<>();

    /**
     * co sa vycita z casu telefonu, aby servertime == servertime
     * @return  current time in miliseconds shifted by serverTimeDelta seconds according to serverTime
     */
    public static long getSystemTimeAccordingToServer(){
        // serverTimeDelta is in seconds, so it is scaled to milliseconds; the 1000L makes the
        // product long. With a delta of 5, the result is 5000 ms behind the phone clock.
        return  System.currentTimeMillis() - serverTimeDelta * 1000L;
    }

    /**
     * change systemTime according to serverTime
     * @param time    time in miliseconds
     * @return  time in miliseconds shifted by serverTimeDelta seconds according to serverTime
     */
    public static long changeTimeAccordingToServer(long time){
        // Applies the same seconds-to-milliseconds shift as above to a given time. For example,
        // 10000 with a delta of 2 gives 8000.
        return  time - serverTimeDelta * 1000L;
    }

    public ApplicationTMT() {
    }

    public static ApplicationTMT getApplication() {
        return application;
    }
    public static void setApplication(ApplicationTMT application) {
        ApplicationTMT.application = application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        stateGps = false;
        stateGsm = false;
        state = ApplicationTMT.STATE_PAUSED;
        // The instance is stored before any of the later steps run.
        application = this;
        // This call builds the settings object if it does not exist yet, so settings are always
        // available after onCreate.
        ZalmezoContextWrapper.wrap(this, getSettings().language.getValue());
        Position.updateClearAll();
        Status.updateClearAll();
        batteryInfo = new BatteryInfo();
    }

    public static Storager getStorager() {
        // Created on the first call; later calls return the same instance.
        if(storager == null)
            storager = new Storager();
        return storager;
    }
    public static SettingsApplication getSettings() {
        if (settings == null)
            settings = new SettingsApplication();
        return settings;
    }
}
