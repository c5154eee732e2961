package sk.zalmezo.framework.helpers;

/**
 * Result of a runtime permission request: which request it answers and whether all was granted
 */
public class GrantPermissionResult {

    /**
     * Requests made by RuntimePermissionUtils; UNKNOWN for any other request code
     */
    public enum Code {
        INITIAL,
        READ_PHONE,
        BACKGROUND_LOCATION,
        UNKNOWN
    }

    private Code code;
    private boolean success;

    public GrantPermissionResult(Code code, boolean success) {
        this.code = code;
        this.success = success;
    }

    public Code getCode() {
        return this.code;
    }

    /**
     * @return True, if every requested permission was granted
     */
    public boolean isSuccess() {
        return this.success;
    }
}
