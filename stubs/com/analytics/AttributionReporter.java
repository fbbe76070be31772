package com.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the attribution SDK: counts its starts, keeps each event ("name values", parsed). */
public class AttributionReporter {

    public static final List<String> events = new ArrayList<>();
    public static int starts;

    public static void start(Context context) {
        starts++;
    }

    public static void report(String eventName, String eventValues) throws JSONException {
        events.add(eventName + " " + new JSONObject(eventValues));
    }
}
