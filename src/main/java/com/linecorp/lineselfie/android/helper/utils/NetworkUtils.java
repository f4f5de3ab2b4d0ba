/*
 * Reports connectivity through the platform ConnectivityManager and offers a helper that reads a
 * stream into text. The checks use a static Context, so setContext must be called before them.
 */
package com.linecorp.lineselfie.android.helper.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetworkUtils {

	private static Context context;
	
	public static void setContext(Context context){
		NetworkUtils.context = context;
	}
	
	/**
	 * Looks only at the active network and returns false when there is none.
	 */
	public static boolean isWifi(){
		boolean isWifi = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		if (activeNetInfo != null
				&& ConnectivityManager.TYPE_WIFI == activeNetInfo.getType()) {
			isWifi = true;
		}
		return isWifi;
	}

	/**
	 * 3G接続 or WiMAX接続しているかどうかを返す.
	 * 
	 * 圏外状態の場合はfalseが返る
	 * 
	 * @return 接続状態(true : 3G or WiMAX, false : 圏外 or WiFi)
	 */
	public static final boolean isMobileNetwork() {
	    ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Also false on Wi-Fi or with no active network, as its doc says.
	    return ((connectivityMgr != null)                           &&
	            (connectivityMgr.getActiveNetworkInfo() != null)    &&
	            ((connectivityMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) ||
	            (connectivityMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIMAX)));
	}
	
	@SuppressLint("InlinedApi")
	public static boolean isNetworkAvailable(){
		// Unlike isNetworkConnected, this checks mobile, Wi-Fi and WiMAX one by one rather than
		// only the active network, and counts connecting as available. A null NetworkInfo for a
		// type the device lacks, or an exception, counts as not connected for that type.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni;
		boolean isMobileConn = false;
		ni = null;
		try{
			ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		}catch(Exception e){
			
		}
		if(ni!=null)
			isMobileConn = ni.isConnectedOrConnecting();

		boolean isWifiConn = false;
		ni = null;
		try{
			ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}catch(Exception e){
			
		}
		if(ni!=null)
			isWifiConn =ni.isConnectedOrConnecting();

		boolean isWimax = false;
		ni = null;
		try{
			ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		}catch(Exception e){
			
		}
		if(ni!=null)
			isWimax = ni.isConnectedOrConnecting();

		return isWifiConn || isMobileConn || isWimax;
	}
	
	public static String convertStreamToString(InputStream is) {
        // Decodes with the platform default charset and ends every line with "\n", so "a\r\nb"
        // becomes "a\nb\n". On IOException it returns what was read so far, and the stream is left
        // for the caller to close.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
 
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
 
        return sb.toString();
    }
	
	public static boolean isNetworkConnected(){
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
		// Stricter than isNetworkAvailable: the active network must be fully connected, not just
		// connecting.
		return activeNetworkInfo!=null && activeNetworkInfo.isConnected();
	}
}
