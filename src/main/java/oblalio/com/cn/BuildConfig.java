package oblalio.com.cn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "oblalio.com.cn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30006;
  public static final String VERSION_NAME = "3.0.6";
}
