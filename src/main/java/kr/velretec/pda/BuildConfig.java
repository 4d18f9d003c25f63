package kr.velretec.pda;

public final class BuildConfig {
  public static final String APPLICATION_ID = "kr.velretec.pda";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "0.1.7";
  /** Whether debug build (true) or release build (false). */
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
