package cherry.android.com.cherry;

import java.util.Date;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cherry.android.com.cherry";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "DriveCherry";
  public static final int VERSION_CODE = 77;
  public static final String VERSION_NAME = "5.02";
  public static final Date BUILD_TIME = new Date(1729628680914L);
}
