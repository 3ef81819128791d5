package com.landaren.astrolabe.fps_plugin;

public final class R {
  private R() {}
}
