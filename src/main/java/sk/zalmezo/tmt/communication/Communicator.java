/*
 * Runs a foreground Android service that drives one shared server socket through a loop of start
 * intents: each static wishTo call packs an action code into an Intent, and onStartCommand hands
 * it to processWish on the service's main thread. processCommunication is the hub. With no usable
 * socket it stops the service, waits out the reconnect delay, or starts a connector thread. With a
 * socket it starts any pending sender threads and at most one reader thread. The
 * connecting-finished and receiving-finished actions each end by queuing another processing pass,
 * and replies are parsed by type into settings, screen adapters, shared application state and
 * activity notifications.
 */
package sk.zalmezo.tmt.communication;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import sk.zalmezo.framework.basics.containers.HandlerMessage;
import sk.zalmezo.framework.fcm.Fcm;
import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.PickerItem;
import sk.zalmezo.tmt.helpers.Logger;
import sk.zalmezo.tmt.helpers.NotificationUtils;
import sk.zalmezo.tmt.helpers.Timer;
import sk.zalmezo.tmt.items.Destination;
import sk.zalmezo.tmt.locator.Position;
import sk.zalmezo.tmt.locator.Status;
import sk.zalmezo.tmt.ui.dialogs.DialogVehicleSelection;
import sk.zalmezo.tmt.ui.screens.ScreenMain;
import sk.zalmezo.tmt.ui.screens.ScreenRegistrationCompany;
import sk.zalmezo.tmt.ui.screens.ScreenVehicleSelection;

/**
 * The static fields hold state that outlives one service instance: socket, connection mode,
 * unconfirmed packets and last connect time. The instance flags only record work pending for the
 * current instance and start as false whenever the service is created again.
 */
public class Communicator extends Service {

    /**
     * Connection modes kept in connectionType. 0 lets processCommunication stop the service once
     * no usable socket remains. 1 connects for pending work and drops back to 0 at the next reader
     * timeout. 2 reconnects whenever the socket is unusable and keeps it open through timeouts.
     */
    public static final int CONNECTION_TYPE_DONT_CONNECT = 0;
    public static final int CONNECTION_TYPE_CONNECT_ONCE = 1;
    public static final int CONNECTION_TYPE_ALLWAYS_CONNECTED = 2;

    /**
     * Action codes carried in the INTENT_PARAMETER_ACTION extra and switched on in processWish; a
     * code matching none of them does nothing beyond the startForeground call in onStartCommand.
     */
    private static final int ACTION_CONNECTING_FINISHED = 12;
    private static final int ACTION_PROCESS_COMMUNICATION = 11;
    private static final int ACTION_RECEIVING_FINISHED = 13;
    private static final int ACTION_SEND_POSITIONS_AND_STATES = 14;
    private static final int ACTION_SEND_FCM = 15;
    private static final int ACTION_SEND_DESTINATIONS = 16;

    public static final String INTENT_PARAMETER_MESSAGE = "message";
    public static final String INTENT_PARAMETER_ACTION = "action";

    /**
     * Age after which an unconfirmed packet is cleared on a reader timeout: 30 * 500 = 15000 ms,
     * i.e. 15 seconds.
     */
    private static final int CLEANUP_TIMEOUT = 30 * 500;

    /**
     * The one connection used by all static helpers; null means none is held, and closeSocket sets
     * it back to null after a successful close.
     */
    private static Socket socket;

    /**
     * Maps a packet id to a millisecond time that is compared with System.currentTimeMillis. A
     * confirmation removes its entry, and a timeout clears entries older than CLEANUP_TIMEOUT.
     */
    public static LinkedHashMap<Integer, Long> sentPackets = new LinkedHashMap<>();
    public static int connectionType = CONNECTION_TYPE_DONT_CONNECT;

    /**
     * Millisecond stamp of the last connection attempt. Zero means no attempt is on record, so
     * processCommunication may connect at once without the reconnect wait.
     */
    private static long lastConnectingTime = 0;

    /**
     * nowConnecting blocks a second connect until ACTION_CONNECTING_FINISHED arrives. The send
     * flags are read and cleared by processCommunication, and nowReceiving keeps a single reader
     * running until its message comes back.
     */
    private boolean nowConnecting = false;
    private boolean sendPositionsAndStates = false;
    private boolean sendFcm = false;
    private boolean sendDestinations = false;
    private boolean nowReceiving = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android 8 and later a service started through startForegroundService must call
        // startForeground promptly, so the notification is posted as soon as the instance exists.
        startForeground(1, NotificationUtils.createServiceNotification(getApplication()));
    }

    @Override
    public void onDestroy() {
        // Releasing the socket here keeps a stopped service from leaving the static connection
        // open; closeSocket also sends the GSM-disable wish.
        closeSocket();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; every request arrives as a start intent.
        return null;
    }

    public static Socket getSocket() {
        return socket;
    }

    public static void setSocket(Socket socket) {
        Communicator.socket = socket;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated on every start command because each startForegroundService call needs its own
        // startForeground, not only the call that created the instance.
        startForeground(1, NotificationUtils.createServiceNotification(getApplication()));
        // The system restarts a sticky service with a null intent after killing it; in that case
        // nothing is dispatched and the service just stays in the foreground.
        if (intent != null) {
            processWish(intent);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is where
        // the null intent above comes from.
        return START_STICKY;
    }

    /**
     * Zeroing the stamp removes the reconnect wait, so the next processing pass may connect
     * immediately.
     */
    public static void clearLastConnectingTime() {
        lastConnectingTime = 0;
    }

    public static long getLastConnectingTime() {
        return lastConnectingTime;
    }

    /**
     * Can be called with no socket held; then it only forwards the GSM-disable wish. If close
     * throws, the stack trace is printed and the field keeps its value. The GSM-disable wish is
     * sent in every case.
     */
    public static void closeSocket(){
        try {
            if (socket != null) {
                socket.close();
                socket = null;
                Logger.log("closing socket");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        ActivityTMT.wishToDisableGsm(ApplicationTMT.getApplication());
    }

    /**
     * The guard is set and the stamp taken before the thread starts. A pass arriving in between
     * therefore returns early, and the reconnect wait is measured from this moment.
     */
    private void connectToServer() {
        nowConnecting = true;
        lastConnectingTime = System.currentTimeMillis();
        new ConnectorThread().start();
    }

    /**
     * Clears the guard whatever the outcome, then queues a new pass through the intent loop rather
     * than calling processCommunication directly. That pass either finds a usable socket or
     * applies the reconnect wait.
     */
    private void connectingFinished() {
        nowConnecting = false;
        wishToProcessCommunication();
    }

    /**
     * Reached from every action except receiving-finished; picks the next step from the socket
     * state and the pending flags.
     */
    private void processCommunication() {
        if (nowConnecting) {
            Logger.log("can not connect again, already connecting");
            return;
        }

        // A socket counts as unusable when it is missing, was never connected, is closed, or has
        // its output shut down.
        if (socket == null || !socket.isConnected() || socket.isClosed() || socket.isOutputShutdown()) {
            Logger.log("don't have socket");
            if (connectionType == CONNECTION_TYPE_DONT_CONNECT) {
                Logger.log("Don't need to connect");
                // With no need to connect the service stops itself; send flags still set on this
                // instance are not carried over to a later instance.
                stopService(new Intent(this, Communicator.class));
                return;
            }
            else if (lastConnectingTime != 0 &&
                    System.currentTimeMillis() - ConnectorThread.RECONNECT_TIMEOUT < lastConnectingTime) {
                // Reached when the last attempt began less than ConnectorThread.RECONNECT_TIMEOUT
                // ms ago. For an attempt 4000 ms ago and a longer timeout, now minus the timeout
                // is still below the stamp, so a timer is asked to retry later.
                Timer.wishToWaitForReconnect();
                return;
            }
            connectToServer();
        }
        else {
            Logger.log("Processing communication");
            // Each set flag starts one sender thread and is cleared. A request made while that
            // sender still runs sets the flag again and starts a further thread on the next pass.
            if (sendPositionsAndStates) {
                new SenderThread().start();
                sendPositionsAndStates = false;
            }
            if (sendFcm) {
                new SenderThreadFcm().start();
                sendFcm = false;
            }
            if (sendDestinations) {
                new SenderThreadDestinations().start();
                sendDestinations = false;
            }
            // Only one reader runs at a time. nowReceiving is cleared in receivingFinished, which
            // also queues the pass that starts the next reader.
            if (!nowReceiving) {
                nowReceiving = true;
                new ReaderThread().start();
            }
            Logger.log("Communication processed");
        }
    }

    /**
     * Handles one message from the reader. A null message closes the socket. Every path clears
     * nowReceiving; every path except the unregistered hello also requests another pass.
     */
    private void receivingFinished(Message message) {
        if (message == null) {
            Logger.log("Received no message... closing socket");
            closeSocket();
        }
        else {
            // Each case checks the payload size before reading it; a payload of the wrong size is
            // logged and otherwise ignored.
            switch (message.type){
                case Message.TYPE_REGISTRATION:
                    Logger.log("Registration message received...");
                    Logger.log("Data length = " + message.data.length);
                    // Layout: one return-code byte, then a 4-byte tracker id, 5 bytes in total.
                    if (message.data.length == 1 + 4){
                        byte[] r = new byte[4];
                        System.arraycopy(message.data, 1, r, 0, 4);
                        int tracker = ReaderThread.getBytesAsInt(r);
                        byte returnCode = message.data[0];
                        Logger.log("Geret id = " + tracker);
                        Logger.log("Return code = " + returnCode);
                        // Code 0 stores and persists the tracker id before telling the activity.
                        // Then, if an FCM registration id exists and the tracker id is nonzero, a
                        // token sender starts directly rather than through processCommunication.
                        if (returnCode == 0) {
                            ApplicationTMT.getSettings().trackerId.setValue(tracker);
                            ApplicationTMT.getSettings().save();
                            ActivityTMT.wishToRegistrationOk(ApplicationTMT.getApplication());
                            if (!Fcm.getRegistrationId(ApplicationTMT.getApplication()).equals("") &&
                                    ApplicationTMT.getSettings().trackerId.getValue() != 0)
                                new SenderThreadFcm().start();
                        }
                        else {
                            ActivityTMT.wishToRegistrationError(ApplicationTMT.getApplication());
                        }
                    }
                    break;
                case Message.TYPE_SIM_CONFIRMATION_REQUEST:
                    Logger.log("Sim confirmation message received...");
                    Logger.log("Data length = " + message.data.length);
                    // The payload is a single return-code byte, and 0 means success.
                    if (message.data.length == 1){
                        byte returnCode = message.data[0];
                        Logger.log("Return code = " + returnCode);
                        if (returnCode == 0) {
                            ActivityTMT.wishToSimConfirmationOk(ApplicationTMT.getApplication());
                        }
                        else {
                            ActivityTMT.wishToSimConfirmationError(ApplicationTMT.getApplication());
                        }
                    }
                    break;
                case Message.TYPE_SIM_CONFIRMATION_CODE_REQUEST:
                    Logger.log("Sim confirmation code message received...");
                    Logger.log("Data length = " + message.data.length);
                    if (message.data.length == 1){
                        byte returnCode = message.data[0];
                        Logger.log("Return code = " + returnCode);
                        if (returnCode == 0) {
                            // Only the code step persists a confirmed flag; the request step above
                            // only reports its result.
                            ApplicationTMT.getSettings().simConfirmed.setValue(true);
                            ApplicationTMT.getSettings().save();
                            ActivityTMT.wishToSimConfirmationCodeOk(ApplicationTMT.getApplication());
                        }
                        else {
                            ActivityTMT.wishToSimConfirmationCodeError(ApplicationTMT.getApplication());
                        }
                    }
                    break;
                case Message.TYPE_COMPANIES_AUTOCOMPLETE:
                    Logger.log("Companies autocomplete message received...");
                    Logger.log("Data length = " + message.data.length);
                    // Layout: status byte 0, a 4-byte entry count, then per entry three strings
                    // (name, ico, ic dph), each preceded by a one-byte length.
                    if (message.data.length >= 1 + 4 && message.data[0] == 0) {
                        int index = 1;
                        ArrayList<PickerItem> companies = new ArrayList<>();
                        byte[] count = new byte[4];
                        System.arraycopy(message.data, index, count, 0, 4);
                        index += 4;
                        int companiesCount = ReaderThread.getBytesAsInt(count);
                        Logger.log("Companies count = " + companiesCount);
                        boolean complete = true;
                        for (int i = 0; i < companiesCount; i++) {
                            // Every read is bounds-checked first, and any shortfall marks the list
                            // incomplete so it is discarded. A length byte above 127 is negative
                            // as a Java byte (0xC8 reads as -56), so hasBytes rejects it too.
                            if (!hasBytes(message.data, index, 1)) {
                                complete = false;
                                break;
                            }
                            byte companyLength = message.data[index];
                            index++;
                            Logger.log("New company length : " + companyLength);
                            if (!hasBytes(message.data, index, companyLength)) {
                                complete = false;
                                break;
                            }
                            byte[] comp = new byte[companyLength];
                            System.arraycopy(message.data, index, comp, 0, companyLength);
                            index += companyLength;
                            // Decoded with the platform default charset, whereas destination names
                            // below are decoded explicitly as UTF-8.
                            String newCompany = new String(comp);
                            // The company name is passed as both PickerItem arguments.
                            PickerItem company = new PickerItem(newCompany, newCompany);
                            Logger.log("New company : " + newCompany);
                            if (!hasBytes(message.data, index, 1)) {
                                complete = false;
                                break;
                            }
                            byte icoLength = message.data[index];
                            index ++;
                            Logger.log("ico length : " + icoLength);
                            if (!hasBytes(message.data, index, icoLength)) {
                                complete = false;
                                break;
                            }
                            comp = new byte[icoLength];
                            System.arraycopy(message.data, index, comp, 0, icoLength);
                            index += icoLength;
                            String ico = new String(comp);
                            company.ic = ico;
                            Logger.log("ico : " + ico);
                            if (!hasBytes(message.data, index, 1)) {
                                complete = false;
                                break;
                            }
                            byte icdpLength = message.data[index];
                            index += 1;
                            Logger.log("ic dph length : " + icdpLength);
                            if (!hasBytes(message.data, index, icdpLength)) {
                                complete = false;
                                break;
                            }
                            comp = new byte[icdpLength];
                            System.arraycopy(message.data, index, comp, 0, icdpLength);
                            index += icdpLength;
                            String icdp = new String(comp);
                            company.icdph = icdp;
                            Logger.log("ic dph : " + icdp);
                            companies.add(company);
                        }
                        // A complete non-empty list replaces the adapter's results. An empty list
                        // only invalidates the adapter and leaves resultList as it was.
                        if (!complete) {
                            Logger.log("Companies message incomplete");
                        }
                        else if (companies.size() > 0) {
                            // Writes straight into a static widget of the registration screen;
                            // this code runs on the service's main thread.
                            ScreenRegistrationCompany.companies.getAdapter().resultList = companies;
                            ScreenRegistrationCompany.companies.getAdapter().notifyDataSetChanged();
                        }
                        else
                            ScreenRegistrationCompany.companies.getAdapter().notifyDataSetInvalidated();
                    }
                    break;
                case Message.TYPE_ECV_AUTOCOMPLETE:
                    Logger.log("Ecv autocomplete message received...");
                    Logger.log("Data length = " + message.data.length);
                    // Same framing as the company list but with two strings per entry: the ecv and
                    // the vin, with the vin stored in the item's ic field.
                    if (message.data.length >= 1 + 4 && message.data[0] == 0) {
                        int index = 1;
                        ArrayList<PickerItem> ecvs = new ArrayList<>();
                        byte[] count = new byte[4];
                        System.arraycopy(message.data, index, count, 0, 4);
                        index += 4;
                        int ecvsCount = ReaderThread.getBytesAsInt(count);
                        Logger.log("Ecv count = " + ecvsCount);
                        boolean complete = true;
                        for (int i = 0; i < ecvsCount; i++) {
                            if (!hasBytes(message.data, index, 1)) {
                                complete = false;
                                break;
                            }
                            byte ecvLength = message.data[index];
                            index++;
                            Logger.log("New ecv length : " + ecvLength);
                            if (!hasBytes(message.data, index, ecvLength)) {
                                complete = false;
                                break;
                            }
                            byte[] ecvBytes = new byte[ecvLength];
                            System.arraycopy(message.data, index, ecvBytes, 0, ecvLength);
                            index += ecvLength;
                            String newEcv = new String(ecvBytes);
                            PickerItem ecv = new PickerItem(newEcv, newEcv);
                            Logger.log("New ecv : " + newEcv);
                            if (!hasBytes(message.data, index, 1)) {
                                complete = false;
                                break;
                            }
                            byte vinLength = message.data[index];
                            index ++;
                            Logger.log("vin length : " + vinLength);
                            if (!hasBytes(message.data, index, vinLength)) {
                                complete = false;
                                break;
                            }
                            ecvBytes = new byte[vinLength];
                            System.arraycopy(message.data, index, ecvBytes, 0, vinLength);
                            index += vinLength;
                            String vin = new String(ecvBytes);
                            ecv.ic = vin;
                            Logger.log("vin : " + vin);
                            ecvs.add(ecv);
                        }
                        if (!complete) {
                            Logger.log("Ecv message incomplete");
                        }
                        else if (ecvs.size() > 0) {
                            // Both the vehicle screen and the vehicle dialog receive the list.
                            // Each update sits in its own try, so a failure in one does not stop
                            // the other.
                            try {
                                ScreenVehicleSelection.ecvs.getAdapter().resultList = ecvs;
                                ScreenVehicleSelection.ecvs.getAdapter().notifyDataSetChanged();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                DialogVehicleSelection.ecvs.getAdapter().resultList = ecvs;
                                DialogVehicleSelection.ecvs.getAdapter().notifyDataSetChanged();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            try {
                                ScreenVehicleSelection.ecvs.getAdapter().notifyDataSetInvalidated();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                DialogVehicleSelection.ecvs.getAdapter().notifyDataSetInvalidated();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case Message.TYPE_VEHICLE_ASSOCIATION:
                    Logger.log("Vehicle association message received...");
                    Logger.log("Data length = " + message.data.length);
                    if (message.data.length == 1){
                        byte returnCode = message.data[0];
                        Logger.log("Return code = " + returnCode);
                        if (returnCode == 0) {
                            ActivityTMT.wishToVehicleAssociationOk(ApplicationTMT.getApplication());
                        }
                        else {
                            ActivityTMT.wishToVehicleAssociationError(ApplicationTMT.getApplication());
                        }
                    }
                    break;
                case Message.TYPE_HELLO:
                    Logger.log("Hello message received...");
                    Logger.log("Data length = " + message.data.length);
                    // Layout: a registration status byte, a tracking flag byte, then a 4-byte
                    // server timestamp in seconds, 6 bytes in total.
                    if (message.data.length == 2 + 4) {
                        // Status 2 acts only while settings show screen 8. It then switches to
                        // screen 7, closes the socket, stops the timers and reports the lost
                        // assignment.
                        if (message.data[0] == 2) {
                            Logger.log("Vehicle unregistered...");
                            if (ApplicationTMT.getSettings().currentScreen.getValue() == 8) {
                                ApplicationTMT.getSettings().currentScreen.setValue(7);
                                ApplicationTMT.getSettings().save();
                                closeSocket();
                                try {
                                    ActivityTMT.unsetTimerForSending();
                                    ActivityTMT.unsetTimerForStatus();
                                    ActivityTMT.unsetTimerForStatus();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                                ActivityTMT.sendHandlerMessage(new HandlerMessage(ActivityTMT.ACTION_ASSIGNMENT_LOST));
                                // Returns before the common tail, so no further processing pass is
                                // requested from this message; the next pass starts a new reader.
                                nowReceiving = false;
                                return;
                            }
                        }
                        // Flag 1 starts monitoring through a new-task activity intent. This
                        // happens only when a tracker id exists, tracking is off, and there is no
                        // last destination or it has no arrival time.
                        if (message.data[1] == 1) {
                            if (ApplicationTMT.getSettings().trackerId.getValue() != 0 &&
                                    (ScreenMain.lastDestination == null ||
                                    ScreenMain.lastDestination != null &&
                                            ScreenMain.lastDestination.ata == 0) &&
                                    !ApplicationTMT.trackingEnabled) {
                                // Setting the flag before launching keeps later hellos from
                                // starting the activity again.
                                ApplicationTMT.trackingEnabled = true;
                                Intent newIntent = new Intent(ApplicationTMT.getApplication(), ActivityTMT.class);
                                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                newIntent.putExtra(ActivityTMT.INTENT_PARAMETER_ACTION, ActivityTMT.ACTION_RUN_MONITORING);
                                ApplicationTMT.getApplication().startActivity(newIntent);

                            }
                        }
                        byte[] t = new byte[4];
                        System.arraycopy(message.data, 2, t, 0, 4);
                        int timestamp = ReaderThread.getBytesAsInt(t);
                        Logger.log("Time stamp = " + timestamp);
                        // The delta is local seconds minus server seconds. A local 1000500 and a
                        // server 1000480 give 20, meaning the device runs 20 s ahead.
                        ApplicationTMT.serverTimeDelta = (int) (System.currentTimeMillis() / 1000) - timestamp;
                        Logger.log("Server time delta = " + ApplicationTMT.serverTimeDelta);
                    }
                    break;
                case Message.TYPE_DESTINATIONS:
                    Logger.log("Destinations message received...");
                    Logger.log("Data length = " + message.data.length);
                    // Layout: status byte 0, a one-byte entry count, then per entry seven 4-byte
                    // fields, a name length byte, the name, a 4-byte order number and a type byte.
                    if (message.data.length >= 1 + 1 && message.data[0] == 0) {
                        int index = 1;
                        ArrayList<Destination> destinations = new ArrayList<>();
                        byte[] count = new byte[1];
                        System.arraycopy(message.data, index, count, 0, 1);
                        index += 1;
                        // The count is an unsigned byte, 0 to 255.
                        int destinationsCount = count[0] & 0xFF;
                        Logger.log("Destinations count = " + destinationsCount);
                        boolean complete = true;
                        for (int i = 0; i < destinationsCount; i++) {
                            // 29 bytes are checked here: the seven 4-byte fields (28) plus the
                            // name length byte that follows them.
                            if (!hasBytes(message.data, index, 7 * 4 + 1)) {
                                complete = false;
                                break;
                            }
                            Destination destination = new Destination();
                            // the 4-byte id is read into an 8-byte buffer
                            byte[] id = new byte[8];
                            System.arraycopy(message.data, index, id, 0, 4);
                            destination.id = String.valueOf(ReaderThread.getBytesAsLong(id));
                            Logger.log("id = " + destination.id);
                            index += 4;
                            byte[] lat = new byte[4];
                            System.arraycopy(message.data, index, lat, 0, 4);
                            destination.lat = ReaderThread.getBytesAsInt(lat);
                            // Coordinates arrive as integers scaled by 100000, so 4815000 becomes
                            // 48.15.
                            destination.lat /= 100000.0;
                            Logger.log("lat = " + destination.lat);
                            index += 4;
                            byte[] lng = new byte[4];
                            System.arraycopy(message.data, index, lng, 0, 4);
                            destination.lng = ReaderThread.getBytesAsInt(lng);
                            destination.lng /= 100000.0;
                            Logger.log("lng = " + destination.lng);
                            index += 4;
                            byte[] sta = new byte[4];
                            System.arraycopy(message.data, index, sta, 0, 4);
                            // Times arrive in seconds and are turned into milliseconds. The long
                            // literal makes the product 64-bit, so large second counts do not
                            // overflow int.
                            destination.sta = ReaderThread.getBytesAsInt(sta) * 1000L;
                            Logger.log("sta = " + destination.sta);
                            index += 4;
                            byte[] std = new byte[4];
                            System.arraycopy(message.data, index, std, 0, 4);
                            destination.std = ReaderThread.getBytesAsInt(std) * 1000L;
                            Logger.log("std = " + destination.std);
                            index += 4;
                            byte[] ata = new byte[4];
                            System.arraycopy(message.data, index, ata, 0, 4);
                            destination.ata = ReaderThread.getBytesAsInt(ata) * 1000L;
                            Logger.log("ata = " + destination.ata);
                            index += 4;
                            byte[] atd = new byte[4];
                            System.arraycopy(message.data, index, atd, 0, 4);
                            destination.atd = ReaderThread.getBytesAsInt(atd) * 1000L;
                            Logger.log("atd = " + destination.atd);
                            index += 4;
                            byte nameLength = message.data[index];
                            Logger.log("New name length : " + nameLength);
                            index++;
                            // One check covers the name plus the 5 bytes of order number and type
                            // after it; a negative name length fails here as well.
                            if (!hasBytes(message.data, index, nameLength) ||
                                    !hasBytes(message.data, index + nameLength, 4 + 1)) {
                                complete = false;
                                break;
                            }
                            byte[] nameBytes = new byte[nameLength];
                            System.arraycopy(message.data, index, nameBytes, 0, nameLength);
                            String name;
                            try {
                                // Decoded as UTF-8. A decoding failure gives an empty name rather
                                // than dropping the entry.
                                name = new String(nameBytes, "UTF-8");
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                name = "";
                            }
                            destination.name = name;
                            Logger.log("New name : " + name);
                            index += nameLength;
                            byte[] orderNumber = new byte[4];
                            System.arraycopy(message.data, index, orderNumber, 0, 4);
                            destination.orderNumber = String.valueOf(ReaderThread.getBytesAsInt(orderNumber));
                            Logger.log("order number = " + destination.orderNumber);
                            index += 4;
                            byte[] type = new byte[1];
                            System.arraycopy(message.data, index, type, 0, 1);
                            destination.type = type[0];
                            Logger.log("type = " + destination.type);
                            index += 1;
                            destinations.add(destination);
                        }
                        // Only a fully parsed list replaces the shared destinations, and the
                        // activity is then told through its handler.
                        if (complete) {
                            ApplicationTMT.destinations = destinations;
                            ActivityTMT.sendHandlerMessage(new HandlerMessage(ActivityTMT.ACTION_DESTINATIONS_CHANGED));
                        }
                        else {
                            Logger.log("Destinations message incomplete");
                        }
                    }
                    break;
                case Message.TYPE_ERROR:
                    Logger.log("Received error");
                    // An error closes the socket. The common tail then queues a pass that
                    // reconnects or stops according to connectionType.
                    closeSocket();
                    break;
                case Message.TYPE_TIMEOUT:
                    Logger.log("Received timeout");
                    // Entries older than CLEANUP_TIMEOUT are cleared in Status and Position,
                    // collected, and removed only after the walk so the live iterator is not
                    // disturbed. A packet stamped at 100000 ms with now at 116000 ms gives 116000
                    // - 15000 = 101000 >= 100000, so it is cleared.
                    try {
                        ArrayList<Integer> toClear = new ArrayList<Integer>();
                        Iterator<Map.Entry<Integer, Long>> entries = sentPackets.entrySet().iterator();
                        Map.Entry<Integer, Long> entry = null;
                        if (entries.hasNext())
                            entry = entries.next();

                        // Both branches advance the iterator the same way; the loop ends once the
                        // last entry has been examined.
                        while (entry != null) {
                            if (entry.getValue() <= System.currentTimeMillis() - CLEANUP_TIMEOUT) {
                                int packetId = entry.getKey();
                                Logger.log("Cleaning up packet " + packetId);
                                Status.updateClear(packetId);
                                Position.updateClear(packetId);
                                entry = entries.hasNext() ? entries.next() : null;
                                toClear.add(packetId);
                            }
                            else
                                entry = entries.hasNext() ? entries.next() : null;
                        }
                        for (int packetId : toClear) {
                            sentPackets.remove(packetId);
                        }
                        // Connect-once mode ends at the first timeout: it reverts to no-connect
                        // and closes the socket, so the next pass stops the service. No-connect
                        // also closes, while always-connected keeps the socket.
                        if (connectionType == CONNECTION_TYPE_CONNECT_ONCE) {
                            connectionType = CONNECTION_TYPE_DONT_CONNECT;
                            closeSocket();
                        }
                        else if (connectionType == CONNECTION_TYPE_DONT_CONNECT) {
                            closeSocket();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case Message.TYPE_CONFIRMATION:
                    Logger.log("Received confirmation");
                    Logger.log("Confirmation data size : " + message.data.length);
                    // A confirmation is a bare 4-byte packet id. It stamps the last confirmation
                    // time and deletes that packet's stored states and positions.
                    if (message.data.length == 4) {
                        ReaderThread.lastConfirmation = System.currentTimeMillis();
                        int packetId = ReaderThread.getBytesAsInt(message.data);
                        Logger.log("Received confirmation packet id = " + packetId);
                        sentPackets.remove(packetId);
                        Status.removePacket(packetId);
                        Logger.log("States in database deleted");
                        Position.removePacket(packetId);
                        Logger.log("Positions in database deleted");
                    }
                    break;
                // Only logged; the tail still clears nowReceiving, and the next pass checks the
                // socket state again.
                case Message.TYPE_SOCKET_CLOSED:
                    Logger.log("Socket closed when receiving");
                    break;
                default:
                    Logger.log("Message type received : " + message.type);
                    break;
            }
        }

        nowReceiving = false;
        wishToProcessCommunication();
    }

    /**
     * True when length bytes starting at index fit inside data; a negative index or length fails.
     * Comparing length with data.length - index avoids the int overflow index + length could hit.
     * For 10 bytes at index 8, length 2 passes and length 3 fails.
     */
    private static boolean hasBytes(byte[] data, int index, int length) {
        return length >= 0 && index >= 0 && index <= data.length && length <= data.length - index;
    }

    /**
     * Reports only whether a socket object is held, not whether it is still open;
     * processCommunication applies the stricter checks.
     */
    public static boolean isConnected() {
        if (socket != null) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the service's main thread for each start intent, and every method that changes the
     * instance flags is reached only from here. A missing action extra reads as 0 and matches no
     * case.
     */
    protected void processWish(Intent intent) {
        switch (intent.getExtras().getInt(INTENT_PARAMETER_ACTION)) {
            case ACTION_PROCESS_COMMUNICATION:
                processCommunication();
                break;
            case ACTION_CONNECTING_FINISHED:
                connectingFinished();
                break;
            case ACTION_SEND_POSITIONS_AND_STATES:
                sendPositionsAndStates = true;
                processCommunication();
                break;
            case ACTION_SEND_FCM:
                sendFcm = true;
                // FCM and destination sends lift no-connect to connect-once, so a connection is
                // opened for them. Position sends leave connectionType alone and go out only if a
                // usable socket exists or a connection is already wanted.
                if (connectionType == CONNECTION_TYPE_DONT_CONNECT)
                    connectionType = CONNECTION_TYPE_CONNECT_ONCE;
                processCommunication();
                break;
            case ACTION_SEND_DESTINATIONS:
                sendDestinations = true;
                if (connectionType == CONNECTION_TYPE_DONT_CONNECT)
                    connectionType = CONNECTION_TYPE_CONNECT_ONCE;
                processCommunication();
                break;
            case ACTION_RECEIVING_FINISHED:
                // The message travels as an intent extra, so Message must be Serializable or
                // Parcelable for putExtra to accept it.
                Message m = (Message)intent.getExtras().get(INTENT_PARAMETER_MESSAGE);
                receivingFinished(m);
                break;
        }
    }

    /**
     * Every wish goes through a start intent, so the service handles requests one after another on
     * its main thread, whatever thread made them.
     */
    public static void wishToNotifyConnectingFinished() {
        startService(ACTION_CONNECTING_FINISHED);
    }

    public static void wishToSendPositionsAndStates() {
        startService(ACTION_SEND_POSITIONS_AND_STATES);
    }

    public static void wishToSendFcm() {
        startService(ACTION_SEND_FCM);
    }

    public static void wishToSendDestinations() {
        startService(ACTION_SEND_DESTINATIONS);
    }

    public static void wishToNotifyReceivingFinished(Message message) {
        startService(ACTION_RECEIVING_FINISHED, message);
    }

    public static void wishToProcessCommunication() {
        startService(ACTION_PROCESS_COMMUNICATION);
    }

    /**
     * Uses the application context, so callers need no context of their own. From Android 8 the
     * foreground start form is used, and onStartCommand answers it with startForeground.
     */
    public static void startService(int action) {
        Context context = ApplicationTMT.getApplication();
        Intent intent = new Intent(context, Communicator.class);
        intent.putExtra(INTENT_PARAMETER_ACTION, action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * Same as the single-argument form, but also attaches the message under
     * INTENT_PARAMETER_MESSAGE for the receiving-finished action.
     */
    public static void startService(int action, Message message) {
        Context context = ApplicationTMT.getApplication();
        Intent intent = new Intent(context, Communicator.class);
        intent.putExtra(INTENT_PARAMETER_ACTION, action);
        intent.putExtra(INTENT_PARAMETER_MESSAGE, message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

}
