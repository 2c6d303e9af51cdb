/*
 * String constants for the "code" field of bridge replies; SUCCESS is the only one without the E_
 * prefix, and the private constructor stops instantiation.
 */
package com.lorroza.app.bridge;

public final class BridgeErrorCode {
    public static final String SUCCESS = "SUCCESS";
    public static final String USER_CANCEL = "E_USER_CANCEL";
    public static final String PERMISSION_DENIED = "E_PERMISSION_DENIED";
    public static final String FILE_NOT_FOUND = "E_FILE_NOT_FOUND";
    public static final String DEVICE_NOT_SUPPORT = "E_DEVICE_NOT_SUPPORT";
    public static final String TIMEOUT = "E_TIMEOUT";
    public static final String INTERNAL = "E_INTERNAL";

    private BridgeErrorCode() {
    }
}
