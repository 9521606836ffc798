package com.melmeza.base;

/**
 * Build constants of the base module: debug flag and the text avatar options (last two characters
 * of the name are drawn when a user has no picture).
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final Integer userImageOptionsShowtextNum = 2;

  public static final boolean userImageOptionsIsShowtext = true;
}
