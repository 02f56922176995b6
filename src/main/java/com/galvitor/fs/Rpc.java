package com.galvitor.fs;

import com.galvitor.baseutils.threadpool.TimeStampedRunnableTask;
import com.galvitor.fs.jni.RpcNative;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oadd.com.google.protobuf.MessageLite;

/**
 * Java side of the RPC interface: initializes the native RPC layer,
 * dispatches incoming requests to exported programs and sends replies.
 */
public class Rpc extends RpcNative {
    static {
        // The native library must be loaded before any inherited native method runs.
        ShimLoader.load();
    }

    /**
     * Filled from index 0 with no gaps; findExported stops at the first null slot, so entries must
     * never be cleared in the middle.
     */
    static RpcExport[] progTab_; // program table
    static int port_;

    /**
     * Initialize RPC system without exported programs.
     * Only the first successful call has an effect.
     *
     * @param port         The port to bind to
     * @param numThreads   The number of worker threads
     * @param clusterName  The cluster name
     */
    public static int initialize(int port, int numThreads, String clusterName) throws Exception {
        return initialize(port, numThreads, clusterName, null, null);
    }

    /**
     * Initialize RPC system.
     * Only the first successful call has an effect.
     *
     * @param port         The port to bind to
     * @param numThreads   The number of worker threads
     * @param clusterName  The cluster name
     * @param exports      An array of exported programs
     * @param thrPool      An optional thread pool finder
     */
    public static int initialize(int port, int numThreads, String clusterName,
                                 RpcExport [] exports, ThreadPoolFinder thrPool) throws Exception {
        // A non-null program table marks the system as initialized, so later calls just return the
        // bound port.
        if (progTab_ == null) {
            // Four spare slots beyond the initial exports leave room for later exportProgram
            // calls.
            int size = 4;
            if (exports != null) {
                int prgCount = exports.length;
                size += prgCount;
                int[] rawexports = new int[prgCount];
                for (int i = 0; i < prgCount; i++)
                    rawexports[i] = exports[i].getProgramId();
                port_ = initAndExport(port, clusterName, rawexports);
            } else {
                port_ = init(port, clusterName);
            }

            // A negative port is a failure from the native layer; the table stays null, so a later
            // call can retry.
            if (port_ < 0)
                return port_;
            progTab_ = new RpcExport[size];

            if (exports != null) {
                int i = 0;
                for (RpcExport e : exports)
                    progTab_[i++] = new RpcExport(e.getProgramId(), e.getProgram());
            }

            ExecutorService pool = null;

            // With a finder, the listener picks a pool per request and this pool stays null; the
            // finder must then return a pool for every exported program, or execute fails and the
            // request is dropped.
            if (thrPool == null)
                pool = Executors.newCachedThreadPool();
            else
                setThreadPoolFinder(thrPool);

            // Daemon thread, so the listener never keeps the JVM alive on its own.
            RpcListenerThread t = new RpcListenerThread();
            t.setThreadPool(pool);
            t.setDaemon(true);
            t.start();
        }
        return port_;
    }

    /**
     * Send RPC request to a remote node and wait for a reply
     *
     * @param binding      Handle with an open connection
     * @param programId    Remote exported program ID to target
     * @param procedureId  Remote procedure ID to target
     * @param request      The actual request
     * @return             The RPC reply
     */
    public static byte [] sendRequest(long binding, int programId, int procedureId, MessageLite request) throws Exception {
        byte [] reqData = request.toByteArray();
        return sendRequest(binding, programId, procedureId, reqData);
    }

    /**
     * Export program <b>program</b>, identified by <b>programId</b>, so remote
     * sites can invoke programId's procedures.
     *
     * @param programId   The Program ID
     * @param program     The program
     * @throws Exception
     */
    public static void exportProgram(int programId, RpcProgram program) throws Exception {
        // If every slot is taken, the table doubles first, so the program is always added
        // before its ID is registered natively.
        if (progTab_[progTab_.length - 1] != null)
            progTab_ = Arrays.copyOf(progTab_, progTab_.length * 2);
        for (int i = 0; i < progTab_.length; i++)
            if (progTab_[i] == null) {
                progTab_[i] = new RpcExport(programId, program);
                break;
            }
        registerProgramId(programId);
    }

    /**
     * Send reply back to the calling client
     *
     * @param c       The RPC context the reply belongs to
     * @param reply   The actual RPC reply
     * @throws Exception
     */
    public static void sendReply(RpcCallContext c, MessageLite reply) throws Exception {
        byte [] data = reply.toByteArray();
        sendReply(c.binding, c.context, data);
    }

    /**
     * Reject a RPC request
     *
     * @param c       The RPC context of the request
     * @throws Exception
     */
    public static void rejectCall(RpcCallContext c) throws Exception {
        rejectCall(c.binding, c.context);
    }

    /**
     * Close RPC binding/connection
     *
     * @param c       The RPC context holding the binding
     * @throws Exception
     */
    public static void closeBinding(RpcCallContext c) throws Exception {
        closeBinding(c.binding);
    }

    static ThreadPoolFinder poolFinder_;
    public static void setThreadPoolFinder(ThreadPoolFinder finder) {
        poolFinder_ = finder;
    }

    /**
     * Linear scan that stops at the first empty slot, relying on the table being filled from the
     * front.
     */
    static RpcProgram findExported(int programId) {
        for (RpcExport p : progTab_) {
            if (p == null) break;
            if (p.programId == programId)
                return p.program;
        }
        return null;
    }

    static class RpcExecutor implements TimeStampedRunnableTask {
        RpcProgram prog;
        RpcCallContext ctx;
        byte [] req;

        RpcExecutor(RpcProgram p, RpcCallContext c, byte [] r) {
            prog = p;
            ctx = c;
            req = r;
            // Stamps the arrival time when the task is created, before it waits in the pool queue.
            ctx.arrTime = System.currentTimeMillis();
        }

        @Override
        public long arrTime() {
            return ctx.arrTime;
        }

        @Override
        public void run() {
            prog.requestArrived(ctx, req);
        }
    }

    static class RpcListenerThread extends Thread {
        ExecutorService threadPool;

        public void setThreadPool(ExecutorService pool) {
            this.threadPool = pool;
        }

        @Override
        public void run() {
            // Requests for programs that are not exported are silently dropped; ordinary
            // exceptions are printed and the loop keeps going.
            while (true) {
                try {
                    RpcCallContext ctx = new RpcCallContext();
                    byte [] req = waitForRequest(ctx);

                    RpcProgram p = findExported(ctx.programId);
                    if (p != null) {
                        RpcExecutor rpc = new RpcExecutor(p, ctx, req);
                        ExecutorService tp = threadPool;
                        if (poolFinder_ != null)
                            tp = poolFinder_.getThreadPool(ctx);
                        tp.execute(rpc);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError oome) {
                    oome.printStackTrace();
                    System.exit(1);
                } catch (Throwable t) {
                    t.printStackTrace();
                    System.exit(1);
                }
            }
        }
    }
}
