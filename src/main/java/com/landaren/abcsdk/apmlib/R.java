package com.landaren.abcsdk.apmlib;

public final class R {
  private R() {}
}
