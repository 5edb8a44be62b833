package be.calneno.android.eaf.xmpp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "be.calneno.android.eaf.xmpp";
  public static final String BUILD_TYPE = "release";
  public static final boolean ENABLE_LOGS = false;
}
