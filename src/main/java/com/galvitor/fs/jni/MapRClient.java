package com.galvitor.fs.jni;

import com.galvitor.fs.Inode;

import java.nio.ByteBuffer;

/**
 * Native file system calls; handles are opaque longs returned by the native layer. Calls that
 * return a long handle return a negative errno on failure, calls that take an ErrorValue set its
 * error, and the others return a native status code.
 */
public class MapRClient {

  /**
   * Returns the client handle, or a negative errno that MapRFileSystem.initialize turns into an
   * exception.
   */
  public static native long OpenClient(String clusterName);
  public static native int CloseClient(long clientHandle);

  /**
   * Sets error.fileptr to the handle of the file, created when create is true.
   */
  public static native void OpenFile(long clientHandle, String path, boolean create, MapRUserInfo userInfo, MapRConstants.ErrorValue error);
  /**
   * Writes len bytes of buf, starting at bufOffset, at the given file offset. Inode.releaseDirty
   * passes a page's valid range.
   */
  public static native int Write(long clientHandle, long fileHandle, long offset, ByteBuffer buf, int bufOffset, int len);
  /**
   * Inode.syncUpto passes its position as upto.
   */
  public static native int Sync(long clientHandle, long fileHandle, long upto);
  /**
   * Closes a file or table handle.
   */
  public static native int Close(long clientHandle, long fileHandle);
  /**
   * Fills the fields of attrs in place and returns a status.
   */
  public static native int GetAttrs(long clientHandle, long fileHandle, Inode.Attrs attrs);

  public static native int CreateTable(long clientHandle, String path, MapRUserInfo userInfo);
  /**
   * Sets error.fileptr to the handle that MapRTableTools takes.
   */
  public static native void OpenTable(long clientHandle, String path, MapRUserInfo userInfo, MapRConstants.ErrorValue error);
  /**
   * Returns a serialized TabletLookupResponse for the tablets from startKey on.
   */
  public static native byte[] GetTablets(long clientHandle, String path, byte[] startKey, MapRConstants.ErrorValue error);
  /**
   * clusterName is passed per call, so it need not be the client's own cluster.
   */
  public static native String GetServerForCid(long clientHandle, String clusterName, int cid, MapRConstants.ErrorValue error);
}
