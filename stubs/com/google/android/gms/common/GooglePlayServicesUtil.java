/*
 * Stand-in for Google Play services' availability check (the services library is not on the
 * class path here): the stand-in messaging service of this package is part of the app, so it is
 * always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
