/*
 * Connects game scripts and an embedded web page to Android services. Most static methods forward
 * to PlatformImpl, while image sharing, photo capture, gallery picking, compression, location
 * lookup and clipboard access are done here. attach must run first: it stores the GameActivity in
 * a static field and sets up the storage path, clipboard manager and analytics that later calls
 * depend on. Requests sent with startActivityForResult and requestPermissions carry request codes
 * that are matched again in onActivityResult and onRequestPermissionsResult. Results reach Lua
 * through callbackLuaFunc, and pending state such as the photo URI and the location callback
 * handle is kept in PlatformState between a request and its result.
 */
package com.telvirix.platform;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.analytics.AttributionReporter;
import com.analytics.EventTracker;
import com.android.installreferrer.api.InstallReferrerClient;
import com.game.app.GameActivity;
import com.game.app.WebViewManager;

import compat.core.app.PermissionRequestCompat;

import game.platform.support.InstallReferrerListener;
import game.platform.support.JsonCallbackTask;
import game.platform.support.JsonKeys;
import game.platform.support.PlatformImpl;
import game.platform.support.PlatformState;
import game.platform.support.StringCallbackTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import text.util.codec.StringCodec;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformBridge {

    /**
     * Created lazily by getInstance; nothing else in this class assigns it.
     */
    public static PlatformBridge instance = null;
    /**
     * Set by attach; every method that touches the activity assumes attach has already run,
     * otherwise it dereferences null.
     */
    public static GameActivity activity = null;
    /**
     * Created eagerly but initialised and started only in initEnvironment.
     */
    public static EventTracker analytics = new EventTracker();
    /**
     * Filled in by initEnvironment; getClipboardText and setClipboardText depend on it.
     */
    public static ClipboardManager clipboardManager;
    /**
     * Holds the clip most recently built by setClipboardText.
     */
    public static ClipData clipData;
    /**
     * Looked up again on every vibrate call rather than cached once.
     */
    public static Vibrator vibrator;

    public static void showMessage(String title, float duration, boolean isUI, int level) {
        PlatformImpl.showMessage(title, duration, isUI, level);
    }

    /**
     * Hard-wired to false, so callers never see a debug build through this call.
     */
    public static boolean getIsDebug() {
        return false;
    }

    public static void startService() {
        PlatformImpl.startService();
    }

    /**
     * Creates the storage directory only when the permission is already granted; otherwise it asks
     * with request code 4, and onRequestPermissionsResult creates the directory for that code
     * whatever the grant result is.
     */
    public static void ensureStorageDir() {
        int permission = ContextCompat.checkSelfPermission(activity, StringCodec.decode(new byte[]{}, new byte[]{}));
        if (permission != PackageManager.PERMISSION_GRANTED) {
            PermissionRequestCompat.requestPermissions(activity, new String[]{}, 4);
        } else {
            File dir = new File(PlatformState.storageDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    public static void vibrate() {
        // The service name is decoded at call time and the result is cast to Vibrator, then a
        // single 200 ms pulse is started.
        vibrator = (Vibrator) activity.getSystemService(StringCodec.decode(new byte[]{}, new byte[]{}));
        vibrator.vibrate(200);

    }

    public static String getUserId() {
        return PlatformImpl.getUserId();

    }

    public static void openUrl(String url) {
        PlatformImpl.openUrl(url);
    }

    public static void requestRating() {
        PlatformImpl.requestRating();
    }



    public static void shareTextToApp(String packageName, String text) {
        PlatformImpl.shareTextToApp(packageName, text);

    }

    /**
     * Shares text and an image file with one target package through an implicit intent; failures
     * are only logged, so the caller gets no success or failure signal.
     */
    public static void shareImgToApp(String packageName, String text, String path) {
        Intent intent = new Intent();
        intent.setAction(StringCodec.decode(new byte[]{}, new byte[]{}));

        try {
            File f = new File(path);
            Uri uri;
            if (Build.VERSION.SDK_INT < 24) {
                uri = Uri.fromFile(f);
            } else {//将 File 转换为 content://URI 兼容android N以上
                // The authority is the decoded prefix joined with the unmasked suffix and must
                // match a FileProvider the app declares, otherwise getUriForFile throws.
                uri = FileProvider.getUriForFile(activity, StringCodec.decode(new byte[]{}, new byte[]{}) + PlatformImpl.unmask(StringCodec.decode(new byte[]{}, new byte[]{})), f);
            }
            intent.setPackage(packageName);
            intent.putExtra(StringCodec.decode(new byte[]{}, new byte[]{}), text);
            intent.putExtra(StringCodec.decode(new byte[]{}, new byte[]{}), uri);
            intent.setType(PlatformImpl.unmask(StringCodec.decode(new byte[]{}, new byte[]{})));
            // Lets the receiving app read the content URI without holding a storage permission of
            // its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    public static String getNetworkType() {
        return PlatformImpl.getNetworkType();

    }

   

    public static String getAppVersion() {
        return PlatformImpl.getAppVersion();

    }

    public static String getChannelName() {
        return PlatformImpl.getChannelName();
    }

    public static String getStringValue(String key) {
        return PlatformImpl.getStringValue(key);
    }

    public static void reportError(String stackTrace) {
        PlatformImpl.reportError(stackTrace);
    }

    public static String getDeviceId() {
        return PlatformImpl.getDeviceId();
    }


    /**
     * Lazy singleton, giving the instance methods (attach and the result handlers) a shared
     * object.
     */
    public static PlatformBridge getInstance() {
        if (instance == null) {
            instance = new PlatformBridge();
        }
        return instance;
    }

    /**
     * Methods annotated with JavascriptInterface are callable from page script, and WebView
     * invokes them on its own background thread rather than the UI thread.
     */
    @SuppressLint("JavascriptInterface")
    public static class WebBridge {
        @JavascriptInterface
        public void nativeShare(String link) {
            // Shares the link with no target package set.
            shareTextToApp(null, link);
        }
		
		  @JavascriptInterface
        public void FBlogEvent(String eventName, String eventValue) throws JSONException {
            // Event name and value are passed through unchanged to the analytics tracker.
            analytics.logEvent(eventName, eventValue);
        }

        @JavascriptInterface
        public void appsFlyer_Report(String eventName, String eventValues) throws JSONException {
            AttributionReporter.report(eventName, eventValues);
        }


        @JavascriptInterface
        public void closeWebView(String message) {
            WebViewManager.close(message);
        }

        @JavascriptInterface
        public void facebookShare(String packageName, String text) throws JSONException {
        	analytics.share(0, packageName, text);
        
        }

        @JavascriptInterface
        public void whatsappShare(String text) {
            // Same as shareTextToApp, but the target package comes from a decoded and unmasked
            // constant.
            shareTextToApp(PlatformImpl.unmask(StringCodec.decode(new byte[]{}, new byte[]{})), text);
        }


    }


    public static void clearCache() {
        PlatformImpl.clearCache();
    }

    public static void setBadgeCount(String name, int count) {
        PlatformImpl.setBadgeCount(name, count);
    }

    /**
     * A handle of 0 or less means no Lua function is registered, so nothing is queued; otherwise
     * the call is posted to the GL thread, where the Lua state runs, instead of running on the
     * caller's thread.
     */
    public static void callbackLuaFunc(final int handle, final String args) {
        if (handle > 0) {
            activity.runOnGLThread(new StringCallbackTask(handle, args));
        }
    }

    /**
     * Same guard and threading as the string overload, but passes a JSON object.
     */
    public static void callbackLuaFunc(final int handle, final JSONObject args) {
        if (handle > 0) {
            activity.runOnGLThread(new JsonCallbackTask(handle, args));
        }
    }

    public static void setIntValue(String key, int value) throws JSONException {
        PlatformImpl.setIntValue(key, value);
    }

    /**
     * Assigns the static activity field through this, then runs initEnvironment, which needs that
     * field already set.
     */
    public void attach(GameActivity activity) {
        this.activity = activity;
        this.initEnvironment();
    }

    public void initEnvironment() {
        // The service name is decoded at run time and the result is cast to ClipboardManager.
        clipboardManager = (ClipboardManager) activity.getSystemService(StringCodec.decode(new byte[]{}, new byte[]{}));
        // NO_WRAP keeps the encoded package name on one line so it can sit inside a file path; for
        // example "com.a" becomes "Y29tLmE=".
        String appPackageNameBase64 = Base64.encodeToString(activity.getPackageName().getBytes(), Base64.NO_WRAP);
        // Path is the external storage root, a decoded segment, the encoded package name and a
        // closing decoded segment; ensureStorageDir reads it next.
        PlatformState.storageDir = Environment.getExternalStorageDirectory() + StringCodec.decode(new byte[]{}, new byte[]{}) + appPackageNameBase64 + StringCodec.decode(new byte[]{}, new byte[]{});
        this.ensureStorageDir();

     


        // init must come before start.
        analytics.init(activity);
        analytics.start();

    }

    /**
     * Request code 14 is matched in onActivityResult, which hands the returned URI to
     * handleImageUri.
     */
    public static void pickImage() {
        Intent i = new Intent(StringCodec.decode(new byte[]{}, new byte[]{}), null);
        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PlatformImpl.unmask(StringCodec.decode(new byte[]{}, new byte[]{})));
        activity.startActivityForResult(i, 14);
    }

    public static void takePhoto() {
        // Any earlier photo is deleted and an empty file created so the camera writes into a fresh
        // file; an IOException is only logged and the intent is still sent.
        File photoFile = new File(activity.getExternalCacheDir(), PlatformState.photoFileName);
        try {
            if (photoFile.exists()) {
                photoFile.delete();
            }
            photoFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT < 24) {
            // The URI is kept in PlatformState because onActivityResult reads the photo back from
            // it rather than from the result intent.
            PlatformState.photoUri = Uri.fromFile(photoFile);
        } else {
            PlatformState.photoUri = FileProvider.getUriForFile(activity, StringCodec.decode(new byte[]{}, new byte[]{}) + PlatformImpl.unmask(StringCodec.decode(new byte[]{}, new byte[]{})), photoFile);
        }

        Intent intent = new Intent(StringCodec.decode(new byte[]{}, new byte[]{}));
        intent.putExtra(StringCodec.decode(new byte[]{}, new byte[]{}), PlatformState.photoUri);
        activity.startActivityForResult(intent, PlatformState.takePhotoRequestCode);
    }

    public static void getLocation(int callback) throws JSONException {
        // Frees the previously registered Lua function before replacing it, so only one location
        // request keeps a live callback.
        if (PlatformState.locationCallback > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(PlatformState.locationCallback);
        }
        PlatformState.locationCallback = callback;
        requestLocation();
    }

    /**
     * Reports the location to the stored Lua callback when both permissions are granted; if either
     * is missing it asks for the missing ones with code 3, and onRequestPermissionsResult calls
     * this method again on grant.
     */
    public static void requestLocation() throws JSONException {
        List<String> permissionList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, StringCodec.decode(new byte[]{}, new byte[]{})) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(StringCodec.decode(new byte[]{}, new byte[]{}));
        }
        if (ContextCompat.checkSelfPermission(activity, StringCodec.decode(new byte[]{}, new byte[]{})) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(StringCodec.decode(new byte[]{}, new byte[]{}));
        }
        if (permissionList.size() == 0) {
            String locationProvider;
            LocationManager locationManager = (LocationManager) activity.getApplicationContext().getSystemService(StringCodec.decode(new byte[]{}, new byte[]{}));
            //获取所有可用的位置提供器
            List<String> providers = locationManager.getProviders(true);
            Location location = null;
            // Keeps the fix with the smallest accuracy radius, which is the most precise; for
            // example a 20 m fix replaces a 150 m one, and providers with no cached fix are
            // skipped.
            for (String provider : providers) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                if (location == null || l.getAccuracy() < location.getAccuracy()) {
                    location = l;
                }
            }
            if (location == null) {
                // No cached fix: fall back to the best enabled provider
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(true);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                locationProvider = locationManager.getBestProvider(criteria, true);
                // getBestProvider can return null when no enabled provider fits the criteria, so
                // the lookup is skipped then.
                if (!TextUtils.isEmpty(locationProvider)) {
                    location = locationManager.getLastKnownLocation(locationProvider);
                }
            }


            JSONObject params = new JSONObject();
            // Code 1 means no fix was found; code 0 comes with latitude and longitude.
            if (location == null) {
                params.put(PlatformImpl.lookup(JsonKeys.CODE), 1);
            } else {
                params.put(PlatformImpl.lookup(JsonKeys.LATITUDE), location.getLatitude());
                params.put(PlatformImpl.lookup(JsonKeys.LONGITUDE), location.getLongitude());
                params.put(PlatformImpl.lookup(JsonKeys.CODE), 0);
            }
            callbackLuaFunc(PlatformState.locationCallback, params);
            // Cleared so a later callbackLuaFunc with this handle is ignored by its
            // greater-than-zero check.
            PlatformState.locationCallback = 0;
        } else {
            PermissionRequestCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), 3);
        }
    }

    public static void showAlert(String message, float duration, boolean isUI, int level) {
        PlatformImpl.showAlert(message, duration, isUI, level);
    }

    /**
     * Camera and gallery results go to handleImageUri only on RESULT_OK; for code 12 the Lua
     * compress callback always receives a reply, code 0 with the saved path or code 1 on cancel or
     * failure.
     */
    public void onActivityResult(final int requestCode, int resultCode, Intent data) throws JSONException {
        if (requestCode == PlatformState.takePhotoRequestCode) {
            if (resultCode == activity.RESULT_OK) {
                handleImageUri(PlatformState.photoUri);
            }
        } else if (requestCode == 14) {
            if (resultCode == activity.RESULT_OK) {
                // The picked image URI comes from the result intent, unlike the camera case, which
                // reuses the stored photoUri.
                Uri selectedImage = data.getData();
                handleImageUri(selectedImage);
            }
        } else if (requestCode == 12) {
            JSONObject params = new JSONObject();
            if (resultCode == activity.RESULT_OK) {
                // Source URI, target path and callback handle are read from PlatformState and must
                // be set before the activity for code 12 starts.
                if (saveCompressedImage(PlatformState.compressSourceUri, PlatformState.compressSavePath)) {
                    params.put(PlatformImpl.lookup(JsonKeys.CODE), 0);
                    params.put(PlatformImpl.lookup(JsonKeys.PATH), PlatformState.compressSavePath);
                } else {
                    params.put(PlatformImpl.lookup(JsonKeys.CODE), 1);
                }
            } else {
                params.put(PlatformImpl.lookup(JsonKeys.CODE), 1);
            }
            callbackLuaFunc(PlatformState.compressCallback, params);
        } else {
            // Any other request code belongs to the registered result handler
            PlatformState.activityResultHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void handleImageUri(Uri selectedImage) {
        PlatformImpl.handleImageUri(selectedImage);
    }

    /**
     * Returns false for a null URI or any I/O failure; otherwise overwrites savePath with a
     * downscaled JPEG and returns true.
     */
    public boolean saveCompressedImage(Uri selectedImage, String savePath) {
        if (selectedImage == null) {
            return false;
        }
        // An existing file is replaced; if createNewFile fails it is only logged, and the
        // FileOutputStream below still tries to open the path.
        File savePathFile = new File(savePath);
        if (savePathFile.exists()) {
            savePathFile.delete();
        }
        try {
            savePathFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An IOException opening the stream is caught by the outer catch, one from decoding or
        // writing by the inner catches; both end with false.
        try (FileOutputStream out = new FileOutputStream(savePathFile)) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), selectedImage);
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                // Downscale factor that keeps at most maxImagePixels and the shape; never upscale
                float heightAtWidth = PlatformState.maxImagePixels / w;
                // With a limit of 1,000,000 pixels and a 2000×1500 image, heightAtWidth is 500 and
                // maxHeight is sqrt(500×1500) ≈ 866, so scale ≈ 0.577 and the output is about
                // 1155×866, which keeps the 4:3 shape.
                float maxHeight = (float) Math.sqrt(heightAtWidth * h);
                float scale = 1.0f;
                if (h > maxHeight) {
                    scale = maxHeight / h;
                }

                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                // Filtering smooths the downscale, and the new bitmap replaces the full-size one
                // before encoding.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
                // Encoded as JPEG at quality 80 straight into the open stream.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

   

    /**
     * Codes 1 and 2 resume pickImage and takePhoto, 3 is the location request and 4 the storage
     * directory; only the first grant result is checked.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) throws JSONException {
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            }
        } else if (requestCode == 3) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            } else {
                JSONObject params = new JSONObject();
                // Code 2 with a denial message tells Lua that permission was refused, as distinct
                // from code 1 for no fix.
                params.put(PlatformImpl.lookup(JsonKeys.CODE), 2);
                params.put(PlatformImpl.lookup(JsonKeys.MESSAGE), PlatformImpl.lookup(JsonKeys.PERMISSION_DENIED));
                callbackLuaFunc(PlatformState.locationCallback, params);
            }
        } else if (requestCode == 4) {
            File dir = new File(PlatformState.storageDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }


    /**
     * The listener receives both the client and the Lua callback handle, so it can answer Lua once
     * the referrer service connects.
     */
    public static void getInstallReferrer(int callback) {
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(activity).build();
        referrerClient.startConnection(new InstallReferrerListener(referrerClient, callback));
    }

    
    /**
     * Returns an empty string when there is no primary clip; any exception, such as a null getText
     * for a non-text item, is swallowed and the empty string returned.
     */
    public static String getClipboardText() {
        String text = "";
        try {
            ClipData primaryClip = clipboardManager.getPrimaryClip();
            if (primaryClip == null) {
                return "";
            }
            // Only the first item of the clip is read.
            text = primaryClip.getItemAt(0).getText().toString();
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Returns false if building or setting the clip throws, for example when clipboardManager is
     * still null because attach has not run.
     */
    public static boolean setClipboardText(final String str) {
        try {
            clipData = ClipData.newPlainText(PlatformImpl.lookup(JsonKeys.CLIP_LABEL), str);
            clipboardManager.setPrimaryClip(clipData);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    
}
