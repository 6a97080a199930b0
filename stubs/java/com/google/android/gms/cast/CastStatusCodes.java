/*
 * Stand-in for the Google Cast SDK (called members only): a plain device stand-in on this
 * machine. See CastContext for how the pieces work together.
 */
package com.google.android.gms.cast;

public final class CastStatusCodes {
    public static final int SUCCESS = 0;
    public static final int NETWORK_ERROR = 7;
    public static final int TIMEOUT = 15;
    public static final int FAILED = 2100;

    private CastStatusCodes() {}

    public static String getStatusCodeString(int code) {
        switch (code) {
            case SUCCESS: return "SUCCESS";
            case NETWORK_ERROR: return "NETWORK_ERROR";
            case TIMEOUT: return "TIMEOUT";
            case FAILED: return "FAILED";
            default: return null;
        }
    }
}
