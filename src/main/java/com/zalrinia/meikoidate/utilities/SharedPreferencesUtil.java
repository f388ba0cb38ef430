/*
 * Saves a string array into private SharedPreferences as one comma-joined value and splits it back
 * into an array on read.
 */
package com.zalrinia.meikoidate.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    // Stores the values as one comma-separated string.
    public static void saveArray(Context context, String spKey, String[] values, String key) {
        StringBuffer buffer = new StringBuffer();
        for (String value: values) {
            buffer.append(value + ",");
        }
        String result = buffer.toString();
        // Drops the trailing comma, e.g. {"a","b"} builds "a,b," and stores "a,b"; an empty array
        // is stored as "".
        if (result.length() > 0) {
            result = result.substring(0, result.length() - 1);
        }

        SharedPreferences sp = context.getSharedPreferences(spKey, Activity.MODE_PRIVATE);
        sp.edit().putString(key, result).commit();
    }

    public static String[] getArray(Context context, String spKey, String key) {
        SharedPreferences sp = context.getSharedPreferences(spKey, Activity.MODE_PRIVATE);
        String result = sp.getString(key, "");
        if (result.length() != 0) {
            // A comma inside a value splits it into extra elements, and trailing empty values are
            // lost, e.g. {"a",""} is stored as "a," and reads back as {"a"}.
            return result.split(",");
        }

        // A missing key or a saved empty array reads back as null, not an empty array.
        return null;
    }

}
