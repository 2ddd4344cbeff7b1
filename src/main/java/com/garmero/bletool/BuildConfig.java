package com.garmero.bletool;

/** Auto-generated: DO NOT EDIT */

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
