/*
 * Static helpers for screen size, app package data and lock state. Most of them read a Context
 * stored by setContext, which must be called before they are used.
 */
package com.linecorp.lineselfie.android.helper.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Display;
import android.view.WindowManager;

public class DeviceUtils {

    public final static String LINECAMERA_PACKAGE_NAME = "jp.quatenex.linecamera.android";
    private static Context context;

    private DeviceUtils(){}
    
    public static void setContext(Context context){
        DeviceUtils.context = context;
    }
    
    /**
     * 画面のステータスバーの高さを返却する
     * @return　ステータスバーの高さ
     */
    public static int getStatusBarHeight() {
        // Assumes a 25dp bar, converted to pixels and rounded up: at density 1.5, 25 * 1.5 = 37.5
        // gives 38.
        return (int) Math.ceil(25 * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenDisplayWidth() {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // Taking the smaller dimension gives the portrait width whatever the current rotation: a
        // 1920x1080 display reports 1080 here and 1920 from getScreenDisplayHeight.
        return Math.min(disp.getHeight(), disp.getWidth());
    }
    
    public static int getScreenDisplayHeight() {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay(); // 縦画面固定時の画面サイズ
        return Math.max(disp.getHeight(), disp.getWidth());
    }
    
    /**
     * Uses the passed context, not the static one. A null package name means this app's own
     * package, and any lookup failure is printed and yields "".
     */
    public static String getAppVersionName(Context context,String strAppPackage){
        
        if(strAppPackage==null)
           strAppPackage = context.getPackageName();
        
        PackageManager pacMgr = context.getPackageManager();
                
        String strVersionName="";
        try{
            PackageInfo packageInfo = pacMgr.getPackageInfo(strAppPackage, 0);
            strVersionName = packageInfo.versionName;   
        }catch(Exception e){
            e.printStackTrace();
        }

        return strVersionName;
    }
    
    /**
     * アプリのVersionCode取得
     *
     * @return バージョンコード
     */
    public static int getAppVersionCode(){
        PackageManager packageManager = context.getPackageManager();
        // Stays 0 if the lookup throws, and the exception is dropped without logging.
        int versionCode = 0;
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    public static boolean isAppInstalled(Context context, String strAppPackage){
        // Only NameNotFoundException means not installed; any other exception propagates, and the
        // activity data requested by GET_ACTIVITIES is discarded.
        boolean isAppInstalled = true;
        
        PackageManager packageMgr = context.getPackageManager();

        try{
            packageMgr.getPackageInfo(strAppPackage, 
                                             PackageManager.GET_ACTIVITIES);
        }catch(PackageManager.NameNotFoundException e){
            isAppInstalled = false;
        }
        return isAppInstalled;

    }
    
    public static boolean isScreenLock()
    {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // True while the keyguard is shown or input is restricted by it.
        return km.inKeyguardRestrictedInputMode();
    }
}
