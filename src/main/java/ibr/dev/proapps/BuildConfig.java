package ibr.dev.proapps;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ibr.dev.proapps";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final long BUILD_DATE = 1716121504478L;
    public static final boolean IS_RELEASE = true;
    public static final String VERSION_NAME = "2.5.1";
    public static final int VERSION_CODE = 251;
    public static final String BETA_VERSION = "2.5.2";
    public static final String SITE_URL = "https://www.site.example/";
}
