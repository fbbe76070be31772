/*
 * Records every call in public lists for tests to check; each activity result is recorded and
 * reported as handled.
 */
package com.analytics;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the analytics SDK: keeps each event ("name values", parsed), share and result. */
public class EventTracker implements PreferenceManager.OnActivityResultListener {

    public final List<String> events = new ArrayList<>();
    public final List<String> shares = new ArrayList<>();
    public final List<Integer> results = new ArrayList<>();
    public Context context;
    public boolean started;

    public void init(Context context) {
        this.context = context;
    }

    public void start() {
        started = true;
    }

    public void logEvent(String eventName, String eventValue) throws JSONException {
        events.add(eventName + " " + new JSONObject(eventValue));
    }

    public void share(int kind, String packageName, String text) {
        shares.add(kind + " " + packageName + " " + text);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        results.add(requestCode);
        return true;
    }
}
