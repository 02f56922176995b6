/*
 * Stand-in for the RPC part of the native client library: not the real library, only what lets
 * the project's code run here. Requests and replies cross real TCP connections on loopback. A
 * request is sent as its program id, procedure id, length and bytes; a reply as its status,
 * length and bytes.
 */
package com.galvitor.fs.stub;

import com.galvitor.fs.RpcCallContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class RpcNative {
  private static final int OK = 0, REJECTED = 1, REFUSED = 2;

  private static final AtomicLong nextId_ = new AtomicLong(1);
  private static final Map<Long, Conn> bindings_ = new ConcurrentHashMap<>();
  private static final Set<Integer> programs_ = ConcurrentHashMap.newKeySet();
  private static final Map<Long, Long> pending_ = new ConcurrentHashMap<>(); // context -> binding
  private static final LinkedBlockingQueue<Map.Entry<RpcCallContext, byte[]>> requests_ =
      new LinkedBlockingQueue<>();

  /** One end of a connection. */
  static class Conn {
    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;

    Conn(Socket s) throws IOException {
      socket = s;
      in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
    }

    synchronized void send(int[] head, byte[] data) throws IOException {
      for (int h : head) {
        out.writeInt(h);
      }
      out.writeInt(data.length);
      out.write(data);
      out.flush();
    }

    byte[] readBody() throws IOException {
      byte[] data = new byte[in.readInt()];
      in.readFully(data);
      return data;
    }
  }

  private static long bind(Socket s) throws IOException {
    long binding = nextId_.getAndIncrement();
    bindings_.put(binding, new Conn(s));
    return binding;
  }

  private static Conn conn(long binding) throws IOException {
    Conn c = bindings_.get(binding);
    if (c == null) {
      throw new IOException("no binding " + binding);
    }
    return c;
  }

  public static int init(int port, String clusterName) {
    try {
      ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      daemon(() -> {
        while (true) {
          long binding = bind(server.accept());
          daemon(() -> serve(binding));
        }
      });
      return server.getLocalPort();
    } catch (IOException e) {
      return -1;
    }
  }

  public static int initAndExport(int port, String clusterName, int[] programIds) {
    for (int id : programIds) {
      registerProgramId(id);
    }
    return init(port, clusterName);
  }

  interface Loop {
    void run() throws IOException;
  }

  private static void daemon(Loop loop) {
    Thread t = new Thread(() -> {
      try {
        loop.run();
      } catch (IOException e) {
        // the socket is closed: the loop ends
      }
    });
    t.setDaemon(true);
    t.start();
  }

  /** Reads the requests of one connection; those for unregistered programs are refused. */
  private static void serve(long binding) throws IOException {
    Conn c = conn(binding);
    try {
      while (true) {
        RpcCallContext ctx = new RpcCallContext();
        ctx.binding = binding;
        ctx.programId = c.in.readInt();
        ctx.procedureId = c.in.readInt();
        byte[] data = c.readBody();
        if (!programs_.contains(ctx.programId)) {
          c.send(new int[] {REFUSED}, new byte[0]);
          continue;
        }
        ctx.context = nextId_.getAndIncrement();
        pending_.put(ctx.context, binding);
        requests_.add(new AbstractMap.SimpleEntry<>(ctx, data));
      }
    } finally {
      bindings_.remove(binding);
      c.socket.close();
    }
  }

  public static void registerProgramId(int programId) {
    programs_.add(programId);
  }

  public static byte[] waitForRequest(RpcCallContext ctx) throws InterruptedException {
    Map.Entry<RpcCallContext, byte[]> r = requests_.take();
    ctx.binding = r.getKey().binding;
    ctx.context = r.getKey().context;
    ctx.programId = r.getKey().programId;
    ctx.procedureId = r.getKey().procedureId;
    return r.getValue();
  }

  private static void answer(long binding, long context, int status, byte[] data)
      throws IOException {
    if (!Long.valueOf(binding).equals(pending_.remove(context))) {
      throw new IOException("no request " + context + " on binding " + binding);
    }
    conn(binding).send(new int[] {status}, data);
  }

  public static void sendReply(long binding, long context, byte[] reply) throws IOException {
    answer(binding, context, OK, reply);
  }

  public static void rejectCall(long binding, long context) throws IOException {
    answer(binding, context, REJECTED, new byte[0]);
  }

  public static void closeBinding(long binding) throws IOException {
    Conn c = bindings_.remove(binding);
    if (c != null) {
      c.socket.close();
    }
  }

  public static long openBinding(String host, int port) throws IOException {
    return bind(new Socket(host, port));
  }

  public static byte[] sendRequest(long binding, int programId, int procedureId, byte[] request)
      throws IOException {
    Conn c = conn(binding);
    synchronized (c) {
      c.send(new int[] {programId, procedureId}, request);
      int status = c.in.readInt();
      byte[] reply = c.readBody();
      if (status == REJECTED) {
        throw new IOException("call to program " + programId + " rejected");
      } else if (status == REFUSED) {
        throw new IOException("program " + programId + " is not exported");
      }
      return reply;
    }
  }
}
