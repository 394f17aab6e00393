package org.fenvotra.JewishTV;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "org.fenvotra.JewishTV";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "JewishTVPlay";
    public static final int VERSION_CODE = 52;
    public static final String VERSION_NAME = "1.6.2";
    public static final boolean DEBUG_LIVE_TIME = false;
    public static final boolean DEBUG_PROXY = false;
    public static final String DEV_SERVER = "";
    public static final String DEV_SERVER_COOKIE = "";
    public static final boolean JEWISH_KIDS = false;
    public static final boolean DEBUG_SERVER = DEBUG_LIVE_TIME;
         public static final String FLAVOR_appstore = "Play";
         public static final String FLAVOR_variant = "JewishTV";
}
