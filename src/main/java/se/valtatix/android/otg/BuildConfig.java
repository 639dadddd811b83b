package se.valtatix.android.otg;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  /** Selected build type. */
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "se.timetel.android";
  public static final String BASE_SERVER = "https://home.example";
  public static final String FLAVOR = "timesky";
  public static final int VERSION_CODE = 502;
  public static final String VERSION_NAME = "5.5.5.8.2";
  public static final boolean ANALYZE_APP = false;
  public static final boolean ENABLE_PEP = true;
  public static final boolean ENABLE_SIGN_UP = true;
  public static final boolean ENABLE_WEB_SETTINGS = true;
  public static final boolean YEALINK = false;
}
