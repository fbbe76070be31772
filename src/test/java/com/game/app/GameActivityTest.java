/*
 * Robolectric tests that drive GameActivity and the PlatformBridge statics. They check what
 * reaches the stub Lua bridge, the analytics and attribution recorders, and Android's shadows.
 * Each test starts from a newly set-up activity with the recorded Lua calls cleared, and Lua
 * answers are compared as "handle text" strings. The image tests pass real bitmap files through
 * the crop and compress results, using a MediaStore shadow that decodes the actual file.
 */
package com.game.app;

import static com.telvirix.platform.PlatformBridge.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.analytics.AttributionReporter;
import com.telvirix.platform.PlatformBridge;

import game.platform.support.PlatformState;

import java.io.*;
import java.nio.file.*;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import store.referrer.InstallReferrerService;

/**
 * NATIVE graphics mode makes Bitmap compress and decode work on real pixels, so the sizes checked
 * after compression are real ones.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GameActivityTest.RealImageReading.class)
public class GameActivityTest {

    /** Robolectric's MediaStore gives a blank image for any Uri: read the file, as Android does. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealImageReading {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * A static list in the stub bridge that outlives each test, so start has to clear it.
     */
    private final List<String> lua = Cocos2dxLuaJavaBridge.calls;
    private GameActivity game;

    @Before
    public void start() {
        lua.clear();
        // setup runs the activity through create, start and resume, so the bridge is attached
        // before any test body runs.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private String lastLua() {
        return lua.get(lua.size() - 1);
    }

    private void permissionResult(int requestCode, int result) {
        // Only the request code and the single result matter to these tests; the permissions array
        // is left empty.
        game.onRequestPermissionsResult(requestCode, new String[0], new int[]{result});
    }

    private Intent nextStarted() {
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void startAttachesBridgeAndMakesStorageDirWhenItsPermissionResultComes() {
        File dir = new File(PlatformState.storageDir);
        // Removes the directory made by the setup in start so its re-creation can be seen; delete
        // only succeeds while the directory is empty.
        assertTrue(dir.delete());
        GameActivity started = Robolectric.buildActivity(GameActivity.class).create().get();
        assertSame(started, activity);
        assertSame(started, analytics.context);
        assertTrue(analytics.started);
        // The directory is not made at create; it appears only once the main looper runs the
        // pending permission answer.
        assertFalse(dir.exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dir.isDirectory());
    }

    @Test
    public void luaCallsAnswer() throws JSONException {
        showMessage("saved", 1, true, 0);
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        showAlert("no coins", 1, true, 0);
        assertEquals("no coins", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(getIsDebug());
        int starts = AttributionReporter.starts;
        startService();
        assertEquals(starts + 1, AttributionReporter.starts);
        // The second call reads the stored id instead of making a new one.
        assertEquals(getUserId(), getUserId());
        assertEquals("1.0", getAppVersion());
        assertEquals("official", getChannelName());
        // Clearing the active network makes getNetworkType take its "none" branch.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("none", getNetworkType());
        setIntValue("level", 7);
        // A new activity must see the same value, because it lives in SharedPreferences and not in
        // memory.
        Robolectric.buildActivity(GameActivity.class).setup();
        // The int 7 is stored in JSON and reads back as the text "7".
        assertEquals("7", getStringValue("level"));
        assertEquals("", getStringValue("never"));
    }

    @Test
    public void sharesRatingErrorsCacheAndBadge() throws IOException {
        shareTextToApp("com.chat", "join me");
        Intent share = nextStarted();
        // Joining three fields checks the package, the type and the text in one assertion.
        assertEquals("com.chat text/plain join me", share.getPackage() + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        requestRating();
        assertEquals("market://details?id=com.game.app", nextStarted().getDataString());
        reportError("boom\nat x");
        // The stub reparses the value, so the newline shows as the JSON escape \n.
        assertTrue(analytics.events.contains("error {\"stack_trace\":\"boom\\nat x\"}"));
        File nested = new File(game.getCacheDir(), "a/b");
        assertTrue(nested.mkdirs() && new File(nested, "f").createNewFile());
        clearCache();
        // Nested folders and files are gone, while the cache dir itself still exists.
        assertEquals(0, game.getCacheDir().list().length);
        setBadgeCount("com.game.app.GameActivity", 3);
        // The badge intent is the last broadcast sent.
        List<Intent> sent = shadowOf(game.getApplication()).getBroadcastIntents();
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("3 com.game.app.GameActivity", badge.getIntExtra("badge_count", 0) + " " + badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void luaCallbacksSkipHandleZero() throws JSONException {
        callbackLuaFunc(5, "text");
        callbackLuaFunc(6, new JSONObject().put("code", 0));
        callbackLuaFunc(0, "lost");
        // Handle 0 makes no call at all, and a JSON answer arrives as its text.
        assertEquals(List.of("5 text", "6 {\"code\":0}"), lua);
    }

    @Test
    public void deniedLocationAnswersCode2() throws JSONException {
        getLocation(8);
        getLocation(9);
        assertTrue(Cocos2dxLuaJavaBridge.released.contains(8));
        // A second location request releases the first handle, 8, and asks for permission with
        // request code 3.
        assertEquals(3, shadowOf(game).getLastRequestedPermission().requestCode);
        permissionResult(3, PackageManager.PERMISSION_DENIED);
        // The denial answers the newer handle, 9, with code 2 and message permission_denied.
        assertEquals("9 {\"code\":2,\"message\":\"permission_denied\"}", lastLua());
    }

    @Test
    public void otherActivityResultsReachTheRegisteredHandler() {
        // A request code the bridge does not handle itself is expected to reach the registered
        // handler, the analytics stub.
        game.onActivityResult(64207, Activity.RESULT_OK, null);
        assertEquals(64207, (int) analytics.results.get(analytics.results.size() - 1));
    }

    private Uri image(int width, int height) throws IOException {
        // Each call overwrites the same in.png with a blank ARGB image of the given size.
        File file = new File(game.getCacheDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Plays the crop screen, then checks the size of the JPEG that Lua gets the path of. */
    private void assertCroppedAndCompressedTo(Uri image, int width, int height) throws Exception {
        ShadowActivity.IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(12, crop.requestCode);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(image, crop.intent.getData());
        // Plays the crop screen by copying the source image to where the crop output is expected,
        // then answers request 12 as OK.
        Files.copy(Path.of(image.getPath()), Path.of(PlatformState.compressSourceUri.getPath()), StandardCopyOption.REPLACE_EXISTING);
        game.onActivityResult(12, Activity.RESULT_OK, null);
        String path = PlatformState.compressSavePath;
        // Handle 7, stored under compressCallback, gets code 0 and the path of the saved JPEG.
        assertEquals("7 " + new JSONObject().put("code", 0).put("path", path), lastLua());
        Bitmap saved = BitmapFactory.decodeStream(Files.newInputStream(Path.of(path)));
        assertEquals(width, saved.getWidth());
        assertEquals(height, saved.getHeight());
    }

    @Test
    public void pickedImageOverTheLimitShrinksKeepingShapeAndPhotoUnderItKeepsItsSize() throws Exception {
        // handleImageUri reads its Lua handle from this key.
        setIntValue("compressCallback", 7);
        permissionResult(1, PackageManager.PERMISSION_GRANTED);
        // Granting request 1 is expected to open the picker with request code 14.
        assertEquals(14, shadowOf(game).getNextStartedActivityForResult().requestCode);
        Uri image = image(2560, 1440);
        game.onActivityResult(14, Activity.RESULT_OK, new Intent().setData(image));
        // 2560x1440 is 3686400 pixels, four times the 921600 limit, so each side is halved to
        // 1280x720.
        assertCroppedAndCompressedTo(image, 1280, 720);
        PlatformState.photoUri = image(640, 360);
        game.onActivityResult(PlatformState.takePhotoRequestCode, Activity.RESULT_OK, null);
        // 640x360 is 230400 pixels, under the limit, so the photo keeps its size.
        assertCroppedAndCompressedTo(PlatformState.photoUri, 640, 360);
    }

    @Test
    public void cancelledCropAndMissingSourceAnswerCode1() throws Exception {
        setIntValue("compressCallback", 7);
        getInstance().handleImageUri(image(10, 10));
        game.onActivityResult(12, Activity.RESULT_CANCELED, null);
        game.onActivityResult(12, Activity.RESULT_OK, null);
        // A cancelled crop and an OK result with no crop.jpg written both answer handle 7 with
        // code 1.
        assertEquals(List.of("7 {\"code\":1}", "7 {\"code\":1}"), lua);
    }

    @Test
    public void cameraPermissionStartsTakePhoto() {
        // takePhoto makes its file, then needs the FileProvider authority: a withheld string
        assertThrows(NullPointerException.class,
                () -> permissionResult(2, PackageManager.PERMISSION_GRANTED));
        // The photo file in the external cache exists even though the call failed afterwards.
        assertTrue(new File(game.getExternalCacheDir(), PlatformState.photoFileName).exists());
    }

    @Test
    public void webPageCallsReachTheBridge() throws Exception {
        openUrl("https://game.test/event");
        WebView web = WebViewManager.webView;
        // A parent shows the view was added to the activity's content.
        assertNotNull(web.getParent());
        assertEquals("https://game.test/event", shadowOf(web).getLastLoadedUrl());
        PlatformBridge.WebBridge page = (PlatformBridge.WebBridge) shadowOf(web).getJavascriptInterface("WebBridge");
        // FBlogEvent is expected to reach analytics.logEvent with the name and values.
        page.FBlogEvent("buy", "{\"n\":1}");
        assertTrue(analytics.events.contains("buy {\"n\":1}"));
        // appsFlyer_Report is expected to reach AttributionReporter.report.
        page.appsFlyer_Report("pay", "{\"v\":2}");
        assertTrue(AttributionReporter.events.contains("pay {\"v\":2}"));
        // Malformed JSON from the page is not caught and reaches the caller.
        assertThrows(JSONException.class, () -> page.appsFlyer_Report("bad", "{"));
        page.facebookShare("com.social", "hi");
        // facebookShare is expected to record share kind 0.
        assertTrue(analytics.shares.contains("0 com.social hi"));
        page.nativeShare("https://game.test/invite");
        assertEquals("https://game.test/invite", nextStarted().getStringExtra(Intent.EXTRA_TEXT));
        page.whatsappShare("come");
        assertEquals("come", nextStarted().getStringExtra(Intent.EXTRA_TEXT));
        page.closeWebView("done");
        // closeWebView detaches the view, as WebViewManager.close does.
        assertNull(web.getParent());
    }

    @Test
    public void installReferrerFromTheStore() {
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.setLongVersionCode(80837300);
        packages.installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packages.addServiceIfNotPresent(service);
        // Registers a store package and its referrer service with the intent filter the client
        // binds by, so the bind can succeed.
        packages.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // The bound service answers the referrer "utm_source=ad".
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(service, new InstallReferrerService("utm_source=ad"));
        getInstallReferrer(5);
        // Runs the posted connection callbacks, so the listener answers Lua.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5 {\"code\":0,\"referrer\":\"utm_source=ad\"}", lastLua());
        // One unbound connection shows that the listener ended the client.
        assertEquals(1, shadowOf(game.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void installReferrerWithoutStoreAnswersTheClientsCode() {
        getInstallReferrer(5);
        // With no store installed, the client's setup code, 2 here, is passed to Lua as code.
        assertEquals("5 {\"code\":2}", lastLua());
    }
}
