package net.jalrimex.android.ptttouch;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.jalrimex.android.ptttouch";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.4";
  public static final int VERSION_CODE = 217;
  public static final String PAS_BASE_URL = "";
}
