package com.velvoto.game.wangwang;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
