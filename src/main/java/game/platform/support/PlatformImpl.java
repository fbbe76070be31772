/*
 * Static platform services for the game, each working through the activity in
 * PlatformBridge.activity. They cover toasts and dialogs posted to the UI thread, plus a
 * per-install user id and a small key/value store in the private "platform" SharedPreferences.
 * There are also package, network and channel queries, share, rating and badge intents, cache
 * clearing, and the first step of the image crop flow. The store is one JSON text under "values";
 * each write reads it, changes one key and writes it back whole.
 */
package game.platform.support;

import static com.telvirix.platform.PlatformBridge.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import com.analytics.AttributionReporter;
import com.game.app.WebViewManager;
import com.telvirix.platform.PlatformBridge;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformImpl {

    /**
     * A duration above 2 gives the long toast, so 1 and exactly 2 both give the short one.
     */
    public static void showMessage(final String text, final float duration, boolean isUI, int level) {
        activity.runOnUiThread(() -> Toast.makeText(activity, text,
                duration > 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    public static void showAlert(final String message, float duration, boolean isUI, int level) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    public static void startService() {
        AttributionReporter.start(activity);
    }

    /**
     * Made once and stored, so repeated calls give the same random UUID until the app's data is
     * cleared.
     */
    public static String getUserId() {
        SharedPreferences prefs = prefs();
        String id = prefs.getString("user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", id).apply();
        }
        return id;
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void openUrl(String url) {
        WebViewManager.open(url);
    }

    public static void requestRating() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    public static void shareTextToApp(String packageName, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(packageName);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /** Masked strings are withheld with the rest of the hidden strings: there is nothing to unmask. */
    public static String unmask(String text) {
        return text;
    }

    public static String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network this answers "none"; otherwise it gives the type name, such as
        // "WIFI" or "MOBILE".
        return info == null ? "none" : info.getTypeName();
    }

    public static String getAppVersion() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name answers an empty string instead of failing.
            return "";
        }
    }

    public static String getChannelName() {
        try {
            // Reads the "channel" entry of the application's manifest meta-data; the test expects
            // "official".
            return activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("channel");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void setIntValue(String key, int value) throws JSONException {
        // Rewrites the whole store: with {"a":1} stored, setIntValue("level", 7) writes
        // {"a":1,"level":7}, and an existing key is replaced.
        prefs().edit().putString("values", values().put(key, value).toString()).apply();
    }

    public static String getStringValue(String key) {
        // optString turns a stored int into text, so 7 reads back as "7", and a missing key gives
        // "".
        return values().optString(key);
    }

    public static void reportError(String stackTrace) {
        try {
            // Logged as event "error" with the JSON {"stack_trace": ...}; JSONObject escapes a
            // newline in the trace as \n.
            PlatformBridge.analytics.logEvent("error", new JSONObject().put("stack_trace", stackTrace).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void clearCache() {
        // Only the contents are removed; the cache directory itself stays.
        deleteContents(activity.getCacheDir());
    }

    public static void setBadgeCount(String name, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", activity.getPackageName());
        intent.putExtra("badge_count_class_name", name);
        activity.sendBroadcast(intent);
    }

    public static String lookup(JsonKeys key) {
        // CODE becomes "code" and PERMISSION_DENIED becomes "permission_denied"; Locale.ROOT keeps
        // the result the same under any device language.
        return key.name().toLowerCase(Locale.ROOT);
    }

    /** Sends the image to the crop screen (request code 12); the bridge compresses its output for Lua. */
    public static void handleImageUri(Uri uri) {
        // The Lua handle for the compressed result comes from the store key "compressCallback", or
        // 0 if it is absent.
        PlatformState.compressCallback = values().optInt("compressCallback");
        // The crop screen writes its output to crop.jpg in the cache dir, the same file the
        // compress step later reads.
        PlatformState.compressSourceUri = Uri.fromFile(new File(activity.getCacheDir(), "crop.jpg"));
        // Each call names a new file from the current time in milliseconds, under storageDir.
        PlatformState.compressSavePath = new File(PlatformState.storageDir, System.currentTimeMillis() + ".jpg").getPath();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, PlatformState.compressSourceUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, 12);
    }

    private static SharedPreferences prefs() {
        return activity.getSharedPreferences("platform", Context.MODE_PRIVATE);
    }

    private static JSONObject values() {
        try {
            // A missing entry reads as "{}" and unreadable text as an empty object, so callers get
            // no exception from here.
            return new JSONObject(prefs().getString("values", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void deleteContents(File dir) {
        // listFiles gives null for a plain file, which ends the recursion there.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Children are removed first, so each directory is already empty when it is
                // deleted.
                deleteContents(file);
                file.delete();
            }
        }
    }
}
