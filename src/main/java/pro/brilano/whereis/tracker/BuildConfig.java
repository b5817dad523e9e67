package pro.brilano.whereis.tracker;

/** Build-time identity of this app. */
public final class BuildConfig {
    /** The Android application id. */
    public static final String APPLICATION_ID = "pro.brilano.whereis.tracker";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 401488;
    public static final String VERSION_NAME = "2026.10.06-2128";
}
