// Stand-in for Google Play services' ConnectionResult: only the members this app and the
// other stand-ins use.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        String name = statusCode == SUCCESS ? "SUCCESS"
                : statusCode == SERVICE_MISSING ? "SERVICE_MISSING"
                : "UNKNOWN_ERROR_CODE(" + statusCode + ")";
        return "ConnectionResult{statusCode=" + name + ", resolution=null, message=null}";
    }
}
