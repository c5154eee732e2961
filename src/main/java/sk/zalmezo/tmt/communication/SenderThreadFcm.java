/*
 * Thread that hands the send over to ConnectorThread.sendFcm() when the shared Communicator socket
 * exists, is connected, is open and has its output open; otherwise it only logs. Unlike the other
 * senders, it keeps no running flag.
 */
package sk.zalmezo.tmt.communication;

import sk.zalmezo.tmt.helpers.Logger;

public class SenderThreadFcm extends Thread {

    @Override
    public void run() {
        Logger.log("SenderThreadFcm started...");

        if (Communicator.getSocket() == null
                || !Communicator.getSocket().isConnected()
                || Communicator.getSocket().isClosed()
                || Communicator.getSocket().isOutputShutdown()) {
            Logger.log("Do not have socket...");
        } else {
            ConnectorThread.sendFcm();
        }
        Logger.log("SenderThreadFcm finished...");
    }
}
