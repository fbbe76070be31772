/*
 * Runs the Cocos2d-x game activity and connects it to the PlatformBridge singleton. onCreate lets
 * the engine start first. It then stores the bridge's analytics object in PlatformState as the
 * activity-result handler and attaches this activity to the bridge. Both result callbacks let the
 * superclass see each answer before the bridge gets it.
 */
package com.game.app;

import android.content.Intent;
import android.os.Bundle;

import com.telvirix.platform.PlatformBridge;

import game.platform.support.PlatformState;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;

public class GameActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlatformState.activityResultHandler = PlatformBridge.analytics;
        PlatformBridge.getInstance().attach(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A JSONException raised while the bridge builds its answer is only printed, so the
        // activity keeps running.
        try {
            PlatformBridge.getInstance().onActivityResult(requestCode, resultCode, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            PlatformBridge.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
