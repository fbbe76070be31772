package game.platform.support;

/** The keys of the JSON answers that Lua gets; PlatformImpl.lookup gives each one's text. */
public enum JsonKeys {
    CODE, LATITUDE, LONGITUDE, PATH, MESSAGE, PERMISSION_DENIED, CLIP_LABEL, REFERRER
}
