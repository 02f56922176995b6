/*
 * Starts one RPC server for every test in the class, exporting three programs and handing each
 * call to a daemon thread pool. The tests check three things: that replies are produced on that
 * pool, that a server-side reject or close reaches the caller as an IOException, and that programs
 * exported after startup are still dispatched.
 */
package com.galvitor.fs;

import static org.junit.Assert.*;

import com.galvitor.fs.proto.Dbserver.SchemaFamily;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;

public class RpcTest {
  /**
   * Program numbers. LATER is the first of six programs, 200 to 205, that are exported only after
   * the server has started.
   */
  private static final int ECHO = 100, REJECT = 101, CLOSE = 102, LATER = 200;
  /**
   * The threads are daemons so that the pool cannot keep the JVM alive. Their fixed name
   * "finder-pool" ends up in echo's reply, which shows which thread ran the handler.
   */
  private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "finder-pool");
    t.setDaemon(true);
    return t;
  });
  private static int port;

  /** Answers with the request's name, the procedure called and the thread that ran it. */
  static RpcProgram echo = (ctx, req) -> {
    try {
      String name = SchemaFamily.parseFrom(req).getName();
      Rpc.sendReply(ctx, SchemaFamily.newBuilder().setId(ctx.procedureId)
          .setName(name + "@" + Thread.currentThread().getName()).build());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  };

  @BeforeClass
  public static void start() throws Exception {
    RpcExport[] exports = {
      new RpcExport(ECHO, echo),
      new RpcExport(REJECT, (ctx, req) -> { try { Rpc.rejectCall(ctx); } catch (Exception e) { } }),
      new RpcExport(CLOSE, (ctx, req) -> { try { Rpc.closeBinding(ctx); } catch (Exception e) { } }),
    };
    // Port 0 lets initialize pick a free port, and initialize returns the port it bound. The last
    // argument gives every call context the same pool.
    port = Rpc.initialize(0, 2, "c1", exports, ctx -> pool);
    assertTrue(port > 0);
  }

  private static SchemaFamily call(long binding, int program, int procedure) throws Exception {
    byte[] reply = Rpc.sendRequest(binding, program, procedure,
                                   SchemaFamily.newBuilder().setName("hello").build());
    return SchemaFamily.parseFrom(reply);
  }

  @Test
  public void exportedProgramRepliesOnTheFinderPool() throws Exception {
    long binding = Rpc.openBinding("localhost", port);
    SchemaFamily reply = call(binding, ECHO, 7);
    assertEquals(7, reply.getId());
    assertEquals("hello@finder-pool", reply.getName());
    // A second initialize must return the port already bound instead of starting another server.
    assertEquals(port, Rpc.initialize(0, 2, "c1"));
  }

  @Test
  public void rejectAndCloseReachTheClientAsErrors() throws Exception {
    long binding = Rpc.openBinding("localhost", port);
    assertThrows(IOException.class, () -> call(binding, REJECT, 1));
    // A rejected call leaves the binding usable, so ECHO still answers. Once CLOSE has closed the
    // binding, even ECHO fails on it.
    assertEquals(3, call(binding, ECHO, 3).getId());
    assertThrows(IOException.class, () -> call(binding, CLOSE, 1));
    assertThrows(IOException.class, () -> call(binding, ECHO, 1));
  }

  /**
   * The timeout makes the test fail, rather than hang, if a late program is never dispatched.
   */
  @Test(timeout = 10000)
  public void programsExportedLaterAreDispatchedPastTheSpareSlots() throws Exception {
    for (int i = 0; i < 6; i++) {
      Rpc.exportProgram(LATER + i, echo);
    }
    long binding = Rpc.openBinding("localhost", port);
    assertEquals(5, call(binding, LATER, 5).getId());
    assertEquals(9, call(binding, LATER + 5, 9).getId());
  }
}
