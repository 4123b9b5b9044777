package be.pellerel.moun;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "be.pellerel.moun";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "1.12.0";
  public static final String DEFAULT_SERVER = "https://server.example";
  public static final boolean PLAY = false;
}
