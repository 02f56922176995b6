package com.galvitor.fs;

/**
 * Loads the native client library, once, before any native method runs.
 */
public class ShimLoader {
  /**
   * Read and set only under the class lock, so loadLibrary runs once per class loader.
   */
  private static boolean loaded_ = false;

  public static synchronized void load() {
    if (!loaded_) {
      System.loadLibrary("MapRClient");
      loaded_ = true;
    }
  }
}
