/*
 * Looks up bundled content by page number. One method reads a numbered HTML asset into a string,
 * and two methods scan the fields of the generated raw resource class by reflection to find audio
 * resource ids. Numbers become three-digit, zero-padded names with a "p" prefix, so page 12 means
 * "p012". The reflection methods log any error and return whatever they found up to that point.
 */
package rw.mobit.gushimisha_agakiza.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Locale;

import rw.mobit.gushimisha_agakiza.R;

public class GushimishaUtil {

    public static String readAssetFile(Context mContext, int assetFileNumber) throws Exception {

        // For 12 this opens "p012.html". A missing asset makes open throw, and that exception
        // reaches the caller.
        String mAssetFileName = "p" + String.format(Locale.getDefault(), "%03d", assetFileNumber) + ".html";

        AssetManager mAssetManager = mContext.getResources().getAssets();
        InputStream mInputStream = mAssetManager.open(mAssetFileName);
        InputStreamReader mInputStreamReader = new InputStreamReader(mInputStream, "UTF-8");
        BufferedReader bufferReader = new BufferedReader(mInputStreamReader, 8000);
        StringBuilder mStringBuilder = new StringBuilder(5120);
        String line;
        while ((line = bufferReader.readLine()) != null) {
            // Each line gets its "\n" back, so a non-empty file always comes back ending in a
            // newline, and an empty one comes back as "".
            mStringBuilder.append(String.format(Locale.getDefault(), "%1$s%2$s", line, "\n"));
        }
        bufferReader.close();

        return mStringBuilder.toString();
    }

    public static SparseArray<String> readRawFile(int rawFileNumber) {
        // Keyed by resource id. SparseArray keeps its keys in ascending order, so a caller taking
        // index 0 gets the lowest id among the matches.
        SparseArray<String> trackArray = new SparseArray<>();
        Field[] mFields = R.raw.class.getDeclaredFields();
        try {
            for (Field mField : mFields) {
                // Matches any field name that contains the pattern, not only names that start with
                // it.
                if (mField.getName().contains(String.format(Locale.getDefault(), "p%03d", rawFileNumber))) {
                    String mName = mField.getName().replace("_", " ");
                    int mId = mField.getInt(null);
                    if (mName.length() > 4)//Only strip when something follows the "pNNN" prefix
                        mName = mName.replaceAll("^p\\d{3}", "");//To remove the first unwanted part
                    trackArray.put(mId, mName);
                }
            }
        } catch (Exception e) {
            Log.e(GushimishaUtil.class.getCanonicalName(), "Error while reading raw folder", e);
        }
        return trackArray;
    }


    //<editor-fold desc="Raw file utilities">
    public static int readRawFile(String resourceName) {
        // Stays 0 when no field matches; otherwise it holds the first match in field order.
        int mId = 0;
        Field[] mFields = R.raw.class.getDeclaredFields();
        try {
            for (Field mField : mFields) {
                // Spaces in the name turn back into underscores and a "p" is put in front, so "012
                // track a" looks for p012_track_a.
                if (mField.getName().contains(String.format(Locale.getDefault(), "p%s", resourceName.replace(" ", "_")))) {
                    mId = mField.getInt(null);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(GushimishaUtil.class.getCanonicalName(), "Error while reading raw folder", e);
        }
        return mId;
    }
    //</editor-fold>
}
