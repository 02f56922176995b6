package com.galvitor.fs;

/**
 * One incoming request, as the native layer fills it in waitForRequest.
 */
public class RpcCallContext {
  public long binding;     // the connection the request came on
  public long context;     // the request on that connection, for the reply
  /**
   * Which registered program the request is for.
   */
  public int programId;
  public int procedureId;  // the procedure the client named
  public long arrTime;     // set when the request is handed to a pool
}
