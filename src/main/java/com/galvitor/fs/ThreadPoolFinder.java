package com.galvitor.fs;

import java.util.concurrent.ExecutorService;

/**
 * Picks the pool that runs a request; it must answer for every exported program.
 */
public interface ThreadPoolFinder {
  /**
   * ctx carries programId and procedureId, the fields a finder can pick by.
   */
  ExecutorService getThreadPool(RpcCallContext ctx);
}
