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

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private final List<String> lua = Cocos2dxLuaJavaBridge.calls;
    private GameActivity game;

    @Before
    public void start() {
        lua.clear();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private String lastLua() {
        return lua.get(lua.size() - 1);
    }

    private void permissionResult(int requestCode, int result) {
        game.onRequestPermissionsResult(requestCode, new String[0], new int[]{result});
    }

    private Intent nextStarted() {
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void startAttachesBridgeAndMakesStorageDirWhenItsPermissionResultComes() {
        File dir = new File(PlatformState.storageDir);
        assertTrue(dir.delete());
        GameActivity started = Robolectric.buildActivity(GameActivity.class).create().get();
        assertSame(started, activity);
        assertSame(started, analytics.context);
        assertTrue(analytics.started);
        assertFalse(dir.exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dir.isDirectory());
    }
}
