package ixbedor.net.photoquiz;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ixbedor.net.photoquiz.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "liteFlavor";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.13";
}
