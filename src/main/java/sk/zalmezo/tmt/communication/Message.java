/*
 * Holds one frame received from the server, or a local receive condition, as a type byte plus raw
 * payload bytes; ReaderThread fills it and hands it to Communicator. The negative types are set by
 * ReaderThread itself for an error, a closed socket and a read timeout, and those messages carry
 * no data.
 */
package sk.zalmezo.tmt.communication;

import java.io.Serializable;

/**
 * Message
 * Message from server to apps.
 *
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final byte TYPE_ERROR = -1;
    public static final byte TYPE_SOCKET_CLOSED = -2;
    public static final byte TYPE_TIMEOUT = -3;

    // common types
    public static final byte TYPE_CONFIRMATION = 19;
    public static final byte TYPE_TIME = 15;
    public static final byte TYPE_HELLO = 29;
    public static final byte TYPE_GCM_REGISTRATION = 27;
    public static final byte TYPE_VEHICLE_ASSOCIATION = 26;
    public static final byte TYPE_SIM_CONFIRMATION_REQUEST = 24;
    public static final byte TYPE_SIM_CONFIRMATION_CODE_REQUEST = 25;
    public static final byte TYPE_COMPANIES_AUTOCOMPLETE = 23;
    public static final byte TYPE_REGISTRATION = 22;
    public static final byte TYPE_DESTINATIONS = 30;
    public static final byte TYPE_ECV_AUTOCOMPLETE = 32;

    // every message has a type
    public byte type;
    // data of the message
    public byte[] data;
}
