package com.galvitor.fs.jni;

import com.galvitor.fs.RpcCallContext;

import java.io.IOException;

/**
 * Native RPC calls. Bindings are opaque longs for open connections; a negative port from init or
 * initAndExport is a failure.
 */
public class RpcNative {

  /**
   * A negative result is a failure; check it before waiting for requests.
   */
  public static native int init(int port, String clusterName);
  public static native int initAndExport(int port, String clusterName, int[] programIds);
  public static native void registerProgramId(int programId);
  /**
   * Blocks until a request for a registered program arrives, fills ctx and returns its bytes.
   */
  public static native byte[] waitForRequest(RpcCallContext ctx);
  /**
   * binding and context are taken from the RpcCallContext of the request being answered.
   */
  public static native void sendReply(long binding, long context, byte[] reply);
  /**
   * Answers the request with a refusal instead of a reply.
   */
  public static native void rejectCall(long binding, long context);
  public static native void closeBinding(long binding);

  /**
   * Opens a connection to host:port; the binding it returns is what sendRequest takes.
   */
  public static native long openBinding(String host, int port) throws IOException;
  /**
   * Returns the reply's bytes; throws when the call is rejected or refused.
   */
  public static native byte[] sendRequest(long binding, int programId, int procedureId, byte[] request) throws IOException;
}
