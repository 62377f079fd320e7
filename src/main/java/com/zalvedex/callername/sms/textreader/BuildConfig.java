package com.zalvedex.callername.sms.textreader;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
