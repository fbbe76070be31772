package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Cocos2d-x Lua bridge: keeps each callback ("handle text") and release. */
public class Cocos2dxLuaJavaBridge {

    public static final List<String> calls = new ArrayList<>();
    public static final List<Integer> released = new ArrayList<>();

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        calls.add(luaFunctionId + " " + value);
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        released.add(luaFunctionId);
        return 0;
    }
}
