package me.welnorio.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "me.welnorio.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "china";
  public static final int VERSION_CODE = 144;
  public static final String VERSION_NAME = "1.1.83";
  public static final boolean WECHAT_OPEN_API_SECURITY_ENABLED = true;
  public static final String WECHAT_OPEN_APP_ID = "YOUR_WECHAT_OPEN_APP_ID";
  public static final String DISTRIBUTION_CHANNEL = "android_cn";
  public static final String PAYMENT_MODE = "china_external";
  public static final boolean WELNORIO_AUDIO_CACHE_READ_ENABLED = true;
  public static final boolean WELNORIO_AUDIO_CACHE_WRITE_ENABLED = true;
  public static final int WELNORIO_AUDIO_CACHE_WRITE_ROLLOUT_PERCENT = 1;
  public static final int WELNORIO_AUDIO_CACHE_CAPACITY_MIB = 1024;
}
