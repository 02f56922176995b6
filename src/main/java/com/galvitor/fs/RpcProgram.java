package com.galvitor.fs;

/**
 * A program exported through Rpc. It answers each request with Rpc.sendReply, Rpc.rejectCall or
 * Rpc.closeBinding on the same context.
 */
public interface RpcProgram {
  /**
   * ctx carries the binding and context that the answer must name.
   */
  void requestArrived(RpcCallContext ctx, byte [] request);
}
