/*
 * Stand-in for Google Play services' connection result codes (the services library is not on the
 * class path here): the code that says the services are usable.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
