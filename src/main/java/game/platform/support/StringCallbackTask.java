package game.platform.support;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/** Hands a string to a Lua callback; run on the GL thread. */
public class StringCallbackTask implements Runnable {

    private final int handle;
    private final String args;

    public StringCallbackTask(int handle, String args) {
        this.handle = handle;
        this.args = args;
    }

    @Override
    public void run() {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handle, args);
    }
}
