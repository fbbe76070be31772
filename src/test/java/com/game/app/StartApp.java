package com.game.app;

import static com.telvirix.platform.PlatformBridge.*;

import game.platform.support.PlatformState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts GameActivity under Robolectric, its host here, and prints what the bridge set up. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Robolectric.buildActivity(GameActivity.class).setup();
        System.out.println("started " + activity + "\nstorage dir " + PlatformState.storageDir
                + "\nversion " + getAppVersion() + ", channel " + getChannelName() + ", user " + getUserId());
    }
}
