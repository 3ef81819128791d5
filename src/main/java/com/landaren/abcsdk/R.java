package com.landaren.abcsdk;

public final class R {
  private R() {}
}
