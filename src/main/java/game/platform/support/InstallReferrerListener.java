/*
 * Answers a Lua callback with the result of connecting to the store's install-referrer service. An
 * OK setup sends code 0 and the referrer text; any other setup result sends the client's own
 * response code. The connection is ended after the answer goes out. Key names come from
 * PlatformImpl.lookup, so CODE is written as "code".
 */
package game.platform.support;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.telvirix.platform.PlatformBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallReferrerListener implements InstallReferrerStateListener {

    private final InstallReferrerClient client;
    /**
     * Handle of the Lua function that gets the answer; with handle 5 the stub bridge records "5
     * {\"code\":0,...}".
     */
    private final int callback;

    public InstallReferrerListener(InstallReferrerClient client, int callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        JSONObject params = new JSONObject();
        try {
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                params.put(PlatformImpl.lookup(JsonKeys.CODE), 0);
                params.put(PlatformImpl.lookup(JsonKeys.REFERRER), client.getInstallReferrer().getInstallReferrer());
            } else {
                params.put(PlatformImpl.lookup(JsonKeys.CODE), responseCode);
            }
        } catch (JSONException | RemoteException e) {
            e.printStackTrace();
        }
        PlatformBridge.callbackLuaFunc(callback, params);
        // Ended only after Lua is answered; the test counts one unbound connection after this.
        client.endConnection();
    }

    /**
     * A disconnect sends nothing to Lua.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}
