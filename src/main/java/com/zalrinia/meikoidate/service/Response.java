/*
 * Turns an error API reply into a small result object: maintenance details when present, otherwise
 * the error number.
 */
package com.zalrinia.meikoidate.service;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {

    private static String TAG = "Response";

    /**
     * Returns null below status 400. Otherwise it copies title, descript, started and ended from
     * maintenance, or error_no without it; a missing field stops copying, keeping earlier fields.
     * Example: 404 with {"error_no": 7} gives {"error_no": 7}.
     */
    public static JSONObject checkMaintenance(JSONObject response, Integer status) {
        if(status >= 400) {
            JSONObject mResponse = new JSONObject();
            if(response.has("maintenance")) {
                try {
                    JSONObject maintenance = response.getJSONObject("maintenance");
                    mResponse.put("title", maintenance.getString("title"));
                    mResponse.put("descript", maintenance.getString("descript"));
                    mResponse.put("started", maintenance.getString("started"));
                    mResponse.put("ended", maintenance.getString("ended"));

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } else {
                Log.d(TAG, response.toString());
                try {
                    mResponse.put("error_no", response.getInt("error_no"));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            return mResponse;
        }
        return null;
    }
}
