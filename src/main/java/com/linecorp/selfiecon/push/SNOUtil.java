/*
 * Builds a 20-character hex device identifier from a MAC address and the telephony device ID, and
 * caches it in a static field. getSNO calls getUdid with the context given to setContext, so
 * setContext has to run first. getUdid hashes MAC plus device ID with SHA-1 and folds the digest
 * to 10 bytes. The MAC comes from device_info.mhg in the app's files directory when that holds a
 * valid value. Otherwise an emulator gets a random MAC that is written to the file, and a device
 * is queried through WifiManager with growing retry delays, turning Wi-Fi on if needed. Operator
 * name and network type helpers share the same Context handling.
 */
package com.linecorp.selfiecon.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class SNOUtil {

    /**
     * Base delay for MAC retries: i doubles 1,2,4,...,32, so failed attempts sleep 100, 200, ...
     * 3200 ms, up to 6300 ms over six tries.
     */
    private static final int RETRY_INIT_MILLI_SEC = 100;
    /**
     * Used with matches(), so the whole string must be six two-digit hex groups with any single
     * non-hex separator, e.g. "a1:b2:c3:d4:e5:f6" or "a1-b2-c3-d4-e5-f6"; "a1b2c3d4e5f6" fails.
     */
    private static final String MAC_ADDRESS_REG_EXPRESSION = "[0-9a-fA-F]{2}(?:[^0-9a-fA-F][0-9a-fA-F]{2}){5}";

    private static final String DEVICE_INFO_FILE = "device_info.mhg";

    private static final LogObject LOG = PushUtilities.LOG;

    /**
     * Volatile so the double-checked locking in getSNO publishes the computed value to other
     * threads.
     */
    private static volatile String sSNO;

    /**
     * Read only by getSNO; if still null, getNonNullDeviceId dereferences it and throws
     * NullPointerException.
     */
    private static Context context;

    public static void setContext(Context context) {
        SNOUtil.context = context;
    }

    /**
     * If getUdid yields null (no usable MAC), sSNO stays null and the next call computes it again.
     */
    public static String getSNO() {
        if (sSNO == null) {
            synchronized (SNOUtil.class) {
                if (sSNO == null) {
                    sSNO = getUdid(context);
                }
            }
            if (AppConfig.isDebug()) {
                LOG.info("===== SNO " + sSNO);
            }
        }
        return sSNO;
    }

    /**
     * 기기 고유 ID를 가져오며(20자리), 가져오는 것을 실패한 경우에는 null을 리턴한다.<br>
     * Mac Address와 Device ID를 이용하여 SNO를 생성한다.
     */
    public static String getUdid(Context context) {
        // An empty device ID is allowed, in which case the hash input is the MAC alone.
        String deviceId = getNonNullDeviceId(context);
        String macAddress = null;
        String encryptedString = null;

        // Any failure while getting the MAC is logged and leaves macAddress null, so the method
        // returns null.
        try {
            macAddress = getMacAddress(context);
        } catch (Exception e) {
            LOG.error("Fail to get Device ID.", e);
        }

        if (AppConfig.isDebug()) {
            LOG.debug("getUdid> Device ID = " + deviceId);
            LOG.debug("getUdid> Mac Address = " + macAddress);
        }

        // Without a MAC no identifier is produced, even when a device ID exists.
        if (!TextUtils.isEmpty(macAddress)) {
            // Input is the MAC text followed directly by the device ID, encoded with the platform
            // default charset.
            encryptedString = encryptByteArrayTo20Chars((macAddress + deviceId).getBytes());

            if (AppConfig.isDebug()) {
                LOG.debug("Encrypted String : " + encryptedString);
            }
        }

        return encryptedString;
    }

    /**
     * Device ID를 가져오며, 가져오지 못한 경우에는 null 대신 빈 문자열을 리턴한다.
     */
    private static String getNonNullDeviceId(Context context) {
        String deviceId = null;
        boolean returnNonNull = false;
        // Lookup sits outside the try, so a failure here propagates to the caller instead of
        // yielding "".
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            deviceId = telManager.getDeviceId();
            if (deviceId == null) {
                deviceId = "";
            }
            // Set only after a successful read, so the finally block turns any exception into "".
            returnNonNull = true;
        } catch (Exception exception) {
            LOG.warn("failed to get deviceId", exception);
        } finally {
            if (!returnNonNull) {
                deviceId = "";
            }
        }
        return deviceId;
    }

    /**
     * device_info.mhg 파일에 저장된 Mac Address가 있으면 그것을 사용하고, 없으면 새로 가져와서 저장한다.
     *
     * @return Mac Address 스트링 리턴
     */
    public static String getMacAddress(Context context) throws Exception {
        String macAddress = null;

        if (existFile(context)) {
            if (AppConfig.isDebug()) {
                LOG.debug("Device info file exists.");
            }

            macAddress = getStringFromFile(context);
        }

        if (macAddress != null) {
            // File content that is not a well-formed MAC is ignored and a fresh MAC is obtained
            // below.
            if (macAddress.matches(MAC_ADDRESS_REG_EXPRESSION)) {
                if (AppConfig.isDebug()) {
                    LOG.debug("Return Correct MacAddress. " + macAddress);
                }

                return macAddress;
            } else {
                if (AppConfig.isDebug()) {
                    LOG.debug("Device info has wrong MacAddress. " + macAddress);
                }
            }
        } else {
            if (AppConfig.isDebug()) {
                LOG.debug("MacAddress has not been saved before.");
            }
        }

        // 에뮬레이터에서는 device_info.mhg 를 항시 오버라이트함.
        if (isRunningOnEmulator()) {
            macAddress = generateMacAddress();
            saveMacAddressToFile(context, macAddress);
        } else {
            // Device path writes the file only when a valid MAC is found; otherwise the returned
            // value may be null or malformed.
            macAddress = getMacAddressFromDevice(context);
        }

        return macAddress;
    }

    private static boolean isRunningOnEmulator() {
        String fingerPrint = fingerprinting();
        // Both substrings must occur, e.g. a fingerprint containing "generic" and "sdk".
        return fingerPrint.contains("generic") && fingerPrint.contains("sdk");
    }

    private static String fingerprinting() {
        String fingerPrint;
        // When FINGERPRINT is empty, DEVICE:MODEL:PRODUCT is tested instead.
        if (TextUtils.isEmpty(Build.FINGERPRINT)) {
            fingerPrint = buildFingerprint();
        } else {
            fingerPrint = Build.FINGERPRINT;
        }

        return fingerPrint;
    }

    private static String buildFingerprint() {
        StringBuilder fingerPrint = new StringBuilder();
        fingerPrint.append(Build.DEVICE).append(":");
        fingerPrint.append(Build.MODEL).append(":");
        fingerPrint.append(Build.PRODUCT);
        return fingerPrint.toString();
    }

    private static String generateMacAddress() {
        // Start and end share the first three octets, so those stay ff and only the last three
        // vary, e.g. "ff:ff:ff:3a:07:c2".
        return generateMacAddress("ff:ff:ff:00:00:00", "ff:ff:ff:ff:ff:ff");
    }

    private static String generateMacAddress(String start, String until) {
        String[] startMac = start.split(":");
        String[] endMac = until.split(":");

        StringBuilder macBuilder = new StringBuilder();
        Random random = new Random();

        for (int i = 0; i < 6; i++) {
            int start16 = Integer.valueOf(startMac[i], 16);
            int until16 = Integer.valueOf(endMac[i], 16);
            // nextInt(bound) is exclusive, so +1 makes the range inclusive; for ff..ff this is
            // nextInt(1)+255 = 255.
            int randNum = random.nextInt(until16 - start16 + 1) + start16;
            // Lower-case, zero-padded, so 7 becomes "07" and the result keeps the MAC regex form.
            macBuilder.append(String.format("%02x", randNum));

            if (i != 5) {
                macBuilder.append(":");
            }
        }
        return macBuilder.toString();
    }

    /**
     * Runs the device lookup on a new thread and discards the result; the effect is the saved file
     * and any Wi-Fi switching.
     */
    public static void loadMacAddressFromDevice(final Context context) {
        new Thread() {
            @Override
            public void run() {
                getMacAddressFromDevice(context);
            }
        }.start();
    }

    /**
     * Returns true only when it enabled Wi-Fi itself; if Wi-Fi is already on it throws, which ends
     * the retry loop in getMacAddressFromDevice.
     */
    private static boolean setWifiOnOrThrow(Context context) throws Exception {
        if (isWifiOn(context)) {
            throw new IllegalStateException("Fail to get MAC Address cause of unknown error.");
        } else {
            setWifiMode(context, true);
            return true;
        }
    }

    private static String getMacAddressFromDevice(Context context) {
        boolean isSwitchedWifi = false;
        String macAddress = null;

        try {
            // Six attempts, with i = 1, 2, 4, 8, 16, 32 scaling the sleep.
            for (int i = 1; i <= 32; i *= 2) {
                macAddress = getMacAddrByWifiManager(context);
                if (macAddress != null && macAddress.matches(MAC_ADDRESS_REG_EXPRESSION)) {
                    saveMacAddressToFile(context, macAddress);

                    // Wi-Fi is turned back off only when this method turned it on.
                    if (isSwitchedWifi) {
                        setWifiMode(context, false);
                    }

                    return macAddress;
                }

                try {
                    // Wi-Fi is switched on only after the first attempt fails.
                    if (1 == i) {
                        isSwitchedWifi = setWifiOnOrThrow(context);
                    }
                    Thread.sleep(i * RETRY_INIT_MILLI_SEC);
                } catch (InterruptedException e) {
                    LOG.error("Fail to retry to get MAC Address.");
                    break;
                } catch (Exception e) {
                    LOG.error("Fail to set enable wifi.", e);
                    break;
                }
            }
        } catch (Exception e2) {
            LOG.error("Fail to get MAC Address.");
        }
        return macAddress;
    }

    public static String getOperatorName(Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operation = telManager.getNetworkOperatorName();
        // Null becomes "" so callers get a non-null string.
        operation = operation == null ? "" : operation;
        return operation;
    }

    public static String getNetworkType(Context context) {
        String nType = "unknown";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            // With no active network this is null, and the NullPointerException is caught below,
            // leaving "unknown".
            networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Any mobile network type is reported as "3g".
                nType = "3g";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                nType = "wifi";
            } else {
                nType = networkInfo.getTypeName().toString();
            }
        } catch (Exception e) {
            LOG.error("getNetworkType Error ", e);
        }
        return nType;
    }

    /**
     * SHA-1 해시의 앞 10바이트와 뒤 10바이트를 XOR 하여 20자리 16진수 문자열로 만든다.
     */
    private static String encryptByteArrayTo20Chars(byte[] source) {
        byte[] digestBytes = null;
        StringBuilder sb = new StringBuilder();

        try {
            // SHA-1 gives 20 bytes, which the loop folds into 10.
            digestBytes = MessageDigest.getInstance("SHA-1").digest(source);
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError("SHA-1 not supported");
        }

        for (int i = 0; i < 10; i++) {
            int v1 = digestBytes[i];
            int v2 = digestBytes[i + 10];
            // Java bytes are signed; adding 256 maps them to 0..255 so v >> 4 stays a single hex
            // digit.
            if (v1 < 0)
                v1 += 256;
            if (v2 < 0)
                v2 += 256;

            // Example: byte 0 = 0x9a and byte 10 = 0x3c give 0xa6, appended as "a6"; ten such
            // pairs make 20 characters.
            int v = v1 ^ v2;
            sb.append(Integer.toHexString(v >> 4)).append(Integer.toHexString(v & 0xF));
        }
        return sb.toString();
    }

    /**
     * device_info.mhg 파일이 Device에 존재하는가
     */
    private static boolean existFile(Context context) {
        boolean exist = false;
        // Resolves the name inside the app's private files directory, the same path openFileInput
        // and writeToFile use.
        File file = context.getFileStreamPath(DEVICE_INFO_FILE);
        try {
            if (file.exists()) {
                exist = true;
            }
        } catch (Exception e) {
            LOG.error("Fail to check existFile.");
        }
        return exist;
    }

    /**
     * device_info.mhg 의 파일 내용 가져오기(Mac Address)<br>
     */
    private static String getStringFromFile(Context context) {
        String line = null;
        BufferedReader br = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(DEVICE_INFO_FILE);
            br = new BufferedReader(new InputStreamReader(fis));

            // Only the first line is returned; null if the file is empty.
            line = br.readLine();

        } catch (IOException e) {
            LOG.error("Fail to read file.");
            return null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                LOG.error("Fail to close file stream.");
            }
        }

        if (AppConfig.isDebug()) {
            LOG.debug("Finished file reading.");
        }

        return line;
    }

    /**
     * mac address를 device_info.mhg 파일로 저장
     */
    private static void saveMacAddressToFile(Context context, String macAddr) {

        boolean isWritten = writeToFile(context, macAddr);

        if (isWritten) {
            if (AppConfig.isDebug()) {
                LOG.debug("Success to save device info file");
            }
        } else {
            LOG.error("Fail to save device info file");
        }
    }

    private static boolean writeToFile(Context context, String macAddress) {
        boolean isWritten = false;
        File saveFile = context.getFileStreamPath(DEVICE_INFO_FILE);
        FileWriter fw = null;
        try {
            // FileWriter without the append flag replaces any previous content.
            fw = new FileWriter(saveFile);
            fw.append(macAddress);
            fw.flush();
            // True only after flush succeeds; a failure on close alone still reports success.
            isWritten = true;
        } catch (IOException e) {
            LOG.error("Fail to write file.", e);
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    LOG.error("Fail to write file.", e);
                }
            }
        }
        return isWritten;
    }

    private static void setWifiMode(Context context, boolean bStatus) throws Exception {
        WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wManager.setWifiEnabled(bStatus);

        if (AppConfig.isDebug()) {
            LOG.debug("Enable WifiMode : " + bStatus);
        }
    }

    private static boolean isWifiOn(Context context) throws Exception {
        WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wManager.isWifiEnabled();
    }

    private static String getMacAddrByWifiManager(Context context) throws Exception {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macAddress = null;

        // Null when there is no WifiInfo or it reports no address.
        if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
            macAddress = wifiInfo.getMacAddress();
        }

        if (AppConfig.isDebug()) {
            LOG.debug("MAC Address1 : " + macAddress);
        }

        if (macAddress != null) {
            // Any character other than hex digits and ':' becomes ':', e.g. "a1-b2-c3-d4-e5-f6"
            // turns into "a1:b2:c3:d4:e5:f6".
            macAddress = macAddress.replaceAll("[^0-9a-fA-F:]", ":");
        }

        if (AppConfig.isDebug()) {
            LOG.debug("MAC Address2 : " + macAddress);
        }

        return macAddress;
    }
}
