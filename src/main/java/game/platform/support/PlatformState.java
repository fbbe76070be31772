/*
 * Static fields shared across the photo, location and image-compress flows. Each flow sets
 * callback handles, file locations or request codes in one step and reads them in a later activity
 * result. One field holds the handler for other activity results.
 */
package game.platform.support;

import android.net.Uri;
import android.preference.PreferenceManager;

public class PlatformState {

    public static String storageDir;
    public static String photoFileName = "photo.jpg";
    public static Uri photoUri;
    public static int takePhotoRequestCode = 13;
    public static int locationCallback;
    public static int compressCallback;
    public static Uri compressSourceUri;
    public static String compressSavePath;
    /** The most pixels (width x height) that a compressed image keeps. */
    public static float maxImagePixels = 1280 * 720;
    public static PreferenceManager.OnActivityResultListener activityResultHandler;
}
