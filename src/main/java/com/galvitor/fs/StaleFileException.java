package com.galvitor.fs;

import java.io.IOException;

/**
 * Thrown when a file goes stale. The exception can be marked so that
 * callers do not retry the operation.
 */

public class StaleFileException extends IOException {
  private static final long serialVersionUID = -2003660285222835410L;
  // should we retry for this exception?
  private boolean noRetry = false;

  public StaleFileException() {
    super();
  }

  public StaleFileException(String msg) {
    super(msg);
  }

  public StaleFileException(String message, Throwable cause) {
    super(message, cause);
  }

  public StaleFileException(Throwable cause) {
    super(cause);
  }

  public boolean isNoRetry() {
    return noRetry;
  }

  /**
   * Returns this, so it can be chained on a throw statement.
   */
  public StaleFileException noRetry() {
    noRetry = true;
    return this;
  }

  @Override
  public String getMessage() {
    // Always appends the retry flag, so the message reads "null: retry? true" when no message was
    // given.
    return super.getMessage() + ": retry? " + !noRetry;
  }
}
