package ru.cylalia.siberia.ai;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.cylalia.siberia.ai";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String SITE_ORIGIN = "${site.origin}";
  public static final String API_BASE_URL = "${api.base.url}";
  public static final Boolean USE_FCM = false;
  public static final Boolean USE_ROBOTO_PREVIEW = true;
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.0.4.20260722";
}
