/*
 * Holds the shared string keys and static helpers of the checkout client. The helpers read an HTTP
 * response body into one string, join URL parts, and derive a device identifier from the telephony
 * device id, then the wlan0 hardware address, then the secure Android id, in that order of
 * preference. They also store and check a numeric device id in private shared preferences.
 * putDeviceId and isDeviceAllowed use the same preferences file and key, so a nonzero value
 * written by the first makes the second return true.
 */
package rw.mobit.checkout.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.Enumeration;

import rw.mobit.checkout.R;

public class CheckoutUtil {

    public static final String CHECKOUT_DEVICE_ALLOWED = "rw.mobit.checkout.CHECKOUT_DEVICE_ALLOWED";
    /**
     * Preference key under which putDeviceId stores the numeric device id and isDeviceAllowed
     * reads it.
     */
    public static final String DEVICE_ID = "DEVICE_ID";


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   HOLDERS
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String ACCOUNT = "ACCOUNT";
    /**
     * AccountHolder.bind reads these keys: STAFF names a nested object holding the first and last
     * name keys, while the account number and icon URL sit on the outer object.
     */
    public static final String STAFF = "STAFF";
    public static final String ACCOUNT_NUMBER = "ACCOUNT_NUMBER";
    public static final String ACCOUNT_ICON_URL = "ACCOUNT_ICON_URL";
    public static final String STAFF_FIRST_NAME = "STAFF_FIRST_NAME";
    public static final String STAFF_LAST_NAME = "STAFF_LAST_NAME";
    public static final String PRODUCT_ID = "PRODUCT_ID";
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final String PRODUCT_UNIT_PRICE = "PRODUCT_UNIT_PRICE";
    public static final String PRODUCT_ICON_URL = "PRODUCT_ICON_URL";
    public static final String SERVER_MESSAGE_TITLE = "SERVER_MESSAGE_TITLE";
    public static final String SERVER_MESSAGE_BODY = "SERVER_MESSAGE_BODY";
    public static final String ORDER_TOKEN = "ORDER_TOKEN";
    public static final String DEVICE_SERIAL = "DEVICE_SERIAL";

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   CONSTANT(S)
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static final int ORDER_TOKEN_LENGTH = 8;

    /**
     * Convert {@link InputStream} to string
     *
     * @param is an {@link InputStream}
     * @return Input stream to string
     */
    public static String stream2String(InputStream is) throws Exception {
        BufferedInputStream bis = new BufferedInputStream(is);
        InputStreamReader isr = new InputStreamReader(bis);
        BufferedReader reader = new BufferedReader(isr);
        StringBuilder builder = new StringBuilder();
        String line;
        // readLine drops line terminators, so lines are joined with no separator; a body of "a",
        // newline, "b" becomes "ab", which suits a JSON body but not text that depends on line
        // breaks.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        isr.close();
        bis.close();
        return builder.toString().trim();
    }

    public static String buildUrl(String controllerUrl, String actionUrl) {
        // Plain concatenation that adds no separator: "a/" and "b" give "a/b", but "a" and "b"
        // give "ab".
        return controllerUrl + actionUrl;
    }


    public static String readDeviceSerial(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();

        // If the telephony id is null or equals this fixed string, the wlan0 address is tried
        // next. Any exception from that lookup, including when no such interface exists, falls
        // back to the secure Android id.
        if(deviceId == null || deviceId.equals("0000000000000000")) {
            try {
                deviceId = readMacAddress();
            } catch (Exception e) {
                deviceId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        }

        return deviceId;
    }

    public static void putDeviceId(Context context, Long deviceId) {
        // The preferences file is named by the product_id string resource; isDeviceAllowed opens
        // the same file.
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.product_id), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(DEVICE_ID, deviceId);
        editor.apply();
    }

    private static String readMacAddress() throws Exception {
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
            NetworkInterface nif = en.nextElement();
            if (nif.getName().equalsIgnoreCase("wlan0")) {
                byte[] macBytes = nif.getHardwareAddress();
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format(":%02X",b));
                }
                // Each byte is written as a colon plus two uppercase hex digits, and the leading
                // colon is then removed: bytes 0x0A and 0xFF give ":0A:FF", which becomes "0A:FF".
                return res1.toString().replaceAll("^:", "");
            }
        }
        // Reached when no interface is named wlan0; readDeviceSerial catches this and uses the
        // Android id instead.
        throw new Exception();
    }

    public static boolean isDeviceAllowed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.product_id), Context.MODE_PRIVATE);
        // A missing key reads as the default 0, so a device that never stored an id, or stored 0,
        // is not allowed.
        return preferences.getLong(DEVICE_ID, 0) != 0;
    }

}
