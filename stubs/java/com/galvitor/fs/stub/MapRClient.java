/*
 * Stand-in for the file side of the native client library and the cluster behind it: not the
 * real library, only what lets the project's code run here. Files live under a local folder, and
 * every file and table handle, scanner and loader is a number in one table of handles.
 */
package com.galvitor.fs.stub;

import com.galvitor.fs.Inode;
import com.galvitor.fs.jni.Errno;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRConstants.ErrorValue;
import com.galvitor.fs.jni.MapRUserInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MapRClient {
  // Settings: the folder that holds the files, and the file servers (host:port, on loopback).
  public static File dir = new File(System.getProperty("stub.fs.dir",
      new File(System.getProperty("java.io.tmpdir"), "stub-fs").getPath()));
  public static String[] servers =
      System.getProperty("stub.servers", "127.0.0.1:5660,127.0.0.1:5661").split(",");

  private static final AtomicLong nextHandle_ = new AtomicLong(1);
  public static final Map<Long, Object> handles = new ConcurrentHashMap<>();
  private static final Map<String, String> fids_ = new ConcurrentHashMap<>();

  /** An open file. */
  static class OpenFile {
    final RandomAccessFile raf;
    final String fid;

    OpenFile(RandomAccessFile raf, String fid) {
      this.raf = raf;
      this.fid = fid;
    }
  }

  static long add(Object o) {
    long h = nextHandle_.getAndIncrement();
    handles.put(h, o);
    return h;
  }

  static String newFid() {
    return "2049." + nextHandle_.getAndIncrement() + ".2";
  }

  public static long OpenClient(String clusterName) {
    return clusterName.isEmpty() ? -Errno.EINVAL : add(clusterName);
  }

  public static int CloseClient(long clientHandle) {
    return handles.remove(clientHandle) instanceof String ? 0 : Errno.EINVAL;
  }

  public static void OpenFile(long clientHandle, String path, boolean create,
                              MapRUserInfo userInfo, ErrorValue error) throws IOException {
    File f = new File(dir, path);
    if (!create && !f.isFile()) {
      error.error = Errno.ENOENT;
      return;
    }
    f.getParentFile().mkdirs();
    RandomAccessFile raf = new RandomAccessFile(f, "rw");
    if (create) {
      raf.setLength(0);
      fids_.remove(path);
    }
    error.fileptr = add(new OpenFile(raf, fids_.computeIfAbsent(path, p -> newFid())));
  }

  public static int Write(long clientHandle, long fileHandle, long offset, ByteBuffer buf,
                          int bufOffset, int len) throws IOException {
    Object f = handles.get(fileHandle);
    if (!(f instanceof OpenFile)) {
      return Errno.EINVAL;
    }
    byte[] data = new byte[len];
    ByteBuffer src = buf.duplicate();
    src.position(bufOffset);
    src.get(data);
    ((OpenFile) f).raf.seek(offset);
    ((OpenFile) f).raf.write(data);
    return 0;
  }

  public static int Sync(long clientHandle, long fileHandle, long upto) throws IOException {
    Object f = handles.get(fileHandle);
    if (!(f instanceof OpenFile)) {
      return Errno.EINVAL;
    }
    ((OpenFile) f).raf.getFD().sync();
    return 0;
  }

  public static int Close(long clientHandle, long fileHandle) throws IOException {
    Object f = handles.remove(fileHandle);
    if (f instanceof OpenFile) {
      ((OpenFile) f).raf.close();
    }
    return f instanceof OpenFile || f instanceof MapRTableTools.TableHandle ? 0 : Errno.EINVAL;
  }

  /** A server as a long: its IPv4 address above its port. */
  private static long server(String hostPort) throws IOException {
    String[] hp = hostPort.split(":");
    byte[] ip = InetAddress.getByName(hp[0]).getAddress();
    return (ByteBuffer.wrap(ip).getInt() & 0xffffffffL) << 16 | Integer.parseInt(hp[1]);
  }

  public static int GetAttrs(long clientHandle, long fileHandle, Inode.Attrs attrs)
      throws IOException {
    Object f = handles.get(fileHandle);
    if (f instanceof MapRTableTools.TableHandle) {
      attrs.fid = ((MapRTableTools.TableHandle) f).fid;
      return 0;
    }
    if (!(f instanceof OpenFile)) {
      return Errno.EINVAL;
    }
    attrs.fid = ((OpenFile) f).fid;
    attrs.size = ((OpenFile) f).raf.length();
    attrs.chunkSize = MapRConstants.DefaultChunkSize;
    attrs.servers = new long[servers.length];
    for (int i = 0; i < servers.length; i++) {
      attrs.servers[i] = server(servers[i]);
    }
    return 0;
  }

  public static int CreateTable(long clientHandle, String path, MapRUserInfo userInfo) {
    return MapRTableTools.create(path);
  }

  public static void OpenTable(long clientHandle, String path, MapRUserInfo userInfo,
                               ErrorValue error) {
    MapRTableTools.open(path, error);
  }

  public static byte[] GetTablets(long clientHandle, String path, byte[] startKey,
                                  ErrorValue error) {
    return MapRTableTools.tablets(path, startKey, error);
  }

  /** The server of a container, if the client's cluster holds it. */
  public static String GetServerForCid(long clientHandle, String clusterName, int cid,
                                       ErrorValue error) {
    if (!clusterName.equals(handles.get(clientHandle)) || !MapRTableTools.hasContainer(cid)) {
      error.error = Errno.ENOENT;
      return null;
    }
    return servers[cid % servers.length];
  }
}
