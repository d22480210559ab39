package com.evbelor.yina.yyh;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
