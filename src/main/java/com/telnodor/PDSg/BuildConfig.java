package com.telnodor.PDSg;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
