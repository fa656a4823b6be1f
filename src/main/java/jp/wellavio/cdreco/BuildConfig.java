package jp.wellavio.cdreco;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.wellavio.cdreco";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "originalProduct";
  public static final String FLAVOR_usage = "product";
  public static final String FLAVOR_sourceSet = "original";
  public static final int VERSION_CODE = 362;
  public static final String VERSION_NAME = "4.4.3.5";
}
