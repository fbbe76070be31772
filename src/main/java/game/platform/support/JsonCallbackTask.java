package game.platform.support;

import org.json.JSONObject;

/** Hands a JSON object, as its text, to a Lua callback; run on the GL thread. */
public class JsonCallbackTask extends StringCallbackTask {

    public JsonCallbackTask(int handle, JSONObject args) {
        super(handle, args.toString());
    }
}
