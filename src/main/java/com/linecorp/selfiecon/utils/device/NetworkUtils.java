/*
 * Reports connectivity state through ConnectivityManager using the static context from setContext,
 * which must be set before any method except convertStreamToString. isWifi, isMobileNetwork and
 * isNetworkConnected look only at the active network. isNetworkAvailable instead probes the
 * mobile, Wi-Fi and WiMAX networks one by one and also counts a link that is still connecting.
 * convertStreamToString is a separate text helper.
 */
package com.linecorp.selfiecon.utils.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetworkUtils {

    private static Context context = null;

    public static void setContext(Context c) {
        context = c;
    }

    public static boolean isWifi() {
        boolean isWifi = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the info is null and the result stays false.
        if (network != null && ConnectivityManager.TYPE_WIFI == network.getType()) {
            isWifi = true;
        }
        return isWifi;
    }

    public static boolean isMobileNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.getActiveNetworkInfo() != null) {
            // WiMAX is grouped with mobile data here; the active network info is fetched anew for
            // each check.
            if (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE || cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIMAX) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("InlinedApi")
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileNetwork = null;
        try {
            // getNetworkInfo can return null or throw for a type the device lacks; either way that
            // type counts as not connected.
            mobileNetwork = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        } catch (Exception ignored) {
        }
        boolean mobileConnected = mobileNetwork != null ? mobileNetwork.isConnectedOrConnecting() : false;

        NetworkInfo wifiNetwork = null;
        try {
            wifiNetwork = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (Exception ignored) {
        }
        boolean wifiConnected = wifiNetwork != null ? wifiNetwork.isConnectedOrConnecting() : false;

        NetworkInfo wimaxNetwork = null;
        try {
            wimaxNetwork = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        } catch (Exception ignored) {
        }
        boolean wimaxConnected = wimaxNetwork != null ? wimaxNetwork.isConnectedOrConnecting() : false;

        // Any of the three transports being connected or still connecting is enough, e.g. Wi-Fi
        // mid-handshake with no mobile data still returns true.
        return wifiConnected || mobileConnected || wimaxConnected;
    }

    public static String convertStreamToString(InputStream is) {
        // InputStreamReader without a charset decodes with the platform default; the stream is not
        // closed here, so the caller keeps ownership of it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, gets a trailing newline, so "a\r\nb" comes back
                // as "a\nb\n".
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // On a read error the text read so far is returned.
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Stricter than isNetworkAvailable: a network that is only connecting returns false here.
        return (networkInfo != null && networkInfo.isConnected());
    }
}
