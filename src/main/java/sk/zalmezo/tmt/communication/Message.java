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
    public static final byte TYPE_CONFIRMATION = (byte)19;
    public static final byte TYPE_TIME = (byte)15;
    public static final byte TYPE_HELLO = (byte)29;
    public static final byte TYPE_GCM_REGISTRATION = (byte)27;
    public static final byte TYPE_VEHICLE_ASSOCIATION = (byte)26;
    public static final byte TYPE_SIM_CONFIRMATION_REQUEST = (byte)24;
    public static final byte TYPE_SIM_CONFIRMATION_CODE_REQUEST = (byte)25;
    public static final byte TYPE_COMPANIES_AUTOCOMPLETE = (byte)23;
    public static final byte TYPE_REGISTRATION = (byte)22;
    public static final byte TYPE_DESTINATIONS = (byte)30;
    public static final byte TYPE_ECV_AUTOCOMPLETE = (byte)32;

    // every message has a type
    public byte type;
    // data of the message
    public byte[] data;
}
