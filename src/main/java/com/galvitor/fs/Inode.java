package com.galvitor.fs;

import com.galvitor.fs.jni.Errno;
import com.galvitor.fs.jni.MapRClient;
import com.galvitor.fs.jni.MapRConstants.ErrorValue;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.jni.MapRTableTools;
import com.galvitor.fs.jni.MapRUserInfo;
import com.galvitor.fs.jni.Page;

import java.io.IOException;
import java.nio.ByteBuffer;

import oadd.org.apache.commons.logging.Log;

/**
 * A file or a table opened through the native client. The file side writes the pages of a
 * MapRFsOutStream; the table side makes the MapRTableTools calls of a MapRHTable. A native status
 * other than 0 becomes a StaleFileException (ESTALE, after which the inode is stale) or an
 * IOException naming the error.
 */
public class Inode {
  // The only compare type the table calls use: the cell's value equals the given one.
  private static final int MATCH_EQUAL = 0;

  /**
   * Null for a file inode, since the file constructor passes no fs.
   */
  private final MapRFileSystem fs_;
  private final long clntPtr_;
  private final long filePtr_;
  private final String filename_;
  private final Log log_;
  private final MapRUserInfo userInfo_;
  private final Attrs attrs_;
  /**
   * Set once a call returns ESTALE and never cleared. It is volatile so that isStale on another
   * thread sees the change.
   */
  private volatile boolean stale_ = false;

  /**
   * The inode's attributes, as the native layer gives them.
   */
  public static class Attrs {
    public String fid;
    public long size;
    public long chunkSize;
    public long[] servers;

    /**
     * The same fid means the same inode.
     */
    boolean eq(Attrs other) {
      return fid.equals(other.fid);
    }

    @Override
    public String toString() {
      return "fid " + fid + ", size " + size + ", chunkSize " + chunkSize;
    }
  }

  /**
   * The inode of a file that out writes.
   */
  Inode(long clntPtr, long filePtr, String filename, MapRFsOutStream out, Log log,
        MapRUserInfo userInfo) throws IOException {
    // A file inode has no fs. Its attributes are read here too, so a failing getattr makes the
    // constructor throw.
    this(null, clntPtr, filePtr, filename, log, userInfo);
  }

  /**
   * The inode of a table opened through fs.
   */
  Inode(MapRFileSystem fs, long clntPtr, long filePtr, String filename, Log log,
        MapRUserInfo userInfo) throws IOException {
    fs_ = fs;
    clntPtr_ = clntPtr;
    filePtr_ = filePtr;
    filename_ = filename;
    log_ = log;
    userInfo_ = userInfo;
    // Attributes are read once, at construction. attrs(), getFidStr, getFidServers and
    // getChunkSize return this snapshot; eof() reads again.
    attrs_ = getAttrs();
  }

  /**
   * Turns a nonzero native status into the exception the caller sees. For example, status 22 with
   * what "write /d/f1" gives "write /d/f1: Invalid argument(22)".
   */
  static IOException error(int status, String what) {
    if (status == Errno.ESTALE) {
      return new StaleFileException(what);
    }
    return new IOException(what + ": " + Errno.toString(status) + "(" + status + ")");
  }

  /**
   * Status 0 is success. ESTALE marks the inode stale before the exception is thrown.
   */
  private void check(int status, String op) throws IOException {
    if (status != 0) {
      if (status == Errno.ESTALE) {
        stale_ = true;
      }
      throw error(status, op + " " + filename_);
    }
  }

  /**
   * A native call that returns a handle returns a negative errno on failure.
   */
  private long checkHandle(long handle, String op) throws IOException {
    // Handles are never negative, so a negative value is an errno. For example, -116 becomes
    // status 116, a StaleFileException, and stale_ is set.
    if (handle < 0) {
      check((int) -handle, op);
    }
    return handle;
  }

  private Attrs getAttrs() throws IOException {
    Attrs a = new Attrs();
    check(MapRClient.GetAttrs(clntPtr_, filePtr_, a), "getattr");
    return a;
  }

  Attrs attrs() {
    return attrs_;
  }

  boolean isStale() {
    return stale_;
  }

  String filename() {
    return filename_;
  }

  String getFidStr() {
    return attrs_.fid;
  }

  long[] getFidServers() {
    return attrs_.servers;
  }

  long getChunkSize() {
    return attrs_.chunkSize;
  }

  /**
   * Re-reads the attributes, so the size includes writes made since the inode was opened.
   */
  long eof() throws IOException {
    return getAttrs().size;
  }

  void close() throws IOException {
    check(MapRClient.Close(clntPtr_, filePtr_), "close");
  }

  void removeFromTables() {
    fs_.openTables_.remove(this);
  }

  // File side: pages of MapRFsOutStream.

  Page allocatePage(long pos) {
    // pos >> 13 is pos / 8192 for a non-negative pos, so pos 8400 is page 1. The buffer is direct,
    // which native code can address without a copy.
    Page p = new Page();
    p.pageId = pos >> 13;
    p.bbuf = ByteBuffer.allocateDirect(8192);
    return p;
  }

  /**
   * Writes the page's valid range at its place in the file.
   */
  void releaseDirty(Page p) throws IOException {
    // The file offset is the page start plus validStart. For example, page 1 with validStart 200
    // writes at 8192 + 200 = 8392. Only validLen bytes from validStart are sent.
    check(MapRClient.Write(clntPtr_, filePtr_, (p.pageId << 13) + p.validStart, p.bbuf,
                           p.validStart, p.validLen), "write");
  }

  void syncUpto(long pos) throws IOException {
    check(MapRClient.Sync(clntPtr_, filePtr_, pos), "sync");
  }

  // Table side: one method per MapRTableTools call of MapRHTable. With shouldFlush the buffered
  // puts go first.

  void put(MapRPut[] mputs) throws IOException {
    // The batch flag is set only when more than one put goes in this call.
    check(MapRTableTools.PutOrDeleteRPC(clntPtr_, filePtr_, mputs, true, mputs.length > 1, false,
                                        userInfo_), "put");
  }

  void syncPut(MapRPut[] mputs, boolean shouldFlush, boolean rowMut) throws IOException {
    if (shouldFlush) {
      flushPuts();
    }
    // A row mutation is never sent as a batch, even when it holds several puts.
    check(MapRTableTools.PutOrDeleteRPC(clntPtr_, filePtr_, mputs, false,
                                        mputs.length > 1 && !rowMut, true, userInfo_), "syncPut");
  }

  void delete(MapRPut[] mputs) throws IOException {
    check(MapRTableTools.PutOrDeleteRPC(clntPtr_, filePtr_, mputs, false, mputs.length > 1, true,
                                        userInfo_), "delete");
  }

  void flushPuts() throws IOException {
    check(MapRTableTools.FlushPuts(clntPtr_, filePtr_), "flushPuts");
  }

  void get(MapRGet[] mgets, boolean shouldFlush) throws IOException {
    if (shouldFlush) {
      flushPuts();
    }
    check(MapRTableTools.GetRPC(clntPtr_, filePtr_, mgets, mgets.length > 1, userInfo_), "get");
  }

  void freeArena(long arenaPtr) {
    // A failure is only logged, so freeing an arena never throws to the caller.
    int status = MapRTableTools.FreeArena(clntPtr_, filePtr_, arenaPtr);
    if (status != 0) {
      log_.error("freeArena " + arenaPtr + " " + filename_ + ": " + Errno.toString(status));
    }
  }

  void increment(MapRIncrement incr, boolean shouldFlush) throws IOException {
    if (shouldFlush) {
      flushPuts();
    }
    check(MapRTableTools.IncrementRPC(clntPtr_, filePtr_, incr, false, userInfo_), "increment");
  }

  /**
   * Without needResult the append may go asynchronously; with it the new values come back in
   * mput's cells.
   */
  void append(MapRPut mput, boolean needResult, boolean shouldFlush) throws IOException {
    if (shouldFlush) {
      flushPuts();
    }
    check(MapRTableTools.AppendRPC(clntPtr_, filePtr_, mput, !needResult, false, userInfo_),
          "append");
  }

  boolean checkAndPut(byte[] row, boolean useCf, int cfId, byte[] qual, byte[] value,
                      MapRPut mput, boolean shouldFlush) throws IOException {
    return checkAndMutate(row, useCf, cfId, qual, value, mput, true, shouldFlush);
  }

  boolean checkAndDelete(byte[] row, boolean useCf, int cfId, byte[] qual, byte[] value,
                         MapRPut mput, boolean shouldFlush) throws IOException {
    return checkAndMutate(row, useCf, cfId, qual, value, mput, false, shouldFlush);
  }

  /**
   * Applies mput only when the column holds value, or is absent when value is null. The column
   * goes to the native layer as compareFilter: the family id as a 4-byte big-endian int (-1 for
   * any family, without useCf), then the qualifier.
   */
  private boolean checkAndMutate(byte[] row, boolean useCf, int cfId, byte[] qual, byte[] value,
                                 MapRPut mput, boolean isPut, boolean shouldFlush)
      throws IOException {
    if (shouldFlush) {
      flushPuts();
    }
    // The family id is big-endian, as ByteBuffer writes by default. For example, cfId 1 with
    // qualifier "q" gives 00 00 00 01 71, and without useCf it gives FF FF FF FF 71.
    byte[] compareFilter = ByteBuffer.allocate(4 + qual.length).putInt(useCf ? cfId : -1)
        .put(qual).array();
    // A null value asks that the column be absent.
    int status = MapRTableTools.CheckAndPutOrDeleteRPC(clntPtr_, filePtr_, row, value == null,
        MATCH_EQUAL, value, compareFilter, mput, isPut, userInfo_);
    // This is tested before check, so a failed comparison returns false instead of throwing.
    if (status == Errno.ECANCELED) {
      // the check failed, nothing was written
      return false;
    }
    check(status, isPut ? "checkAndPut" : "checkAndDelete");
    return true;
  }

  long getBulkLoader(byte[] srcTableUuid) throws IOException {
    return checkHandle(MapRTableTools.GetBulkLoader(clntPtr_, filePtr_, srcTableUuid, userInfo_),
                       "getBulkLoader");
  }

  void bulkLoaderAppend(long loader, MapRPut[] mputs) throws IOException {
    check(MapRTableTools.BulkLoaderAppend(clntPtr_, filePtr_, loader, mputs, userInfo_),
          "bulkLoaderAppend");
  }

  void bulkLoaderClose(long loader) throws IOException {
    check(MapRTableTools.BulkLoaderClose(clntPtr_, filePtr_, loader), "bulkLoaderClose");
  }

  /**
   * Returns the serialized schema if it is newer than version, else null.
   */
  byte[] getSchema(long version) {
    return MapRTableTools.GetSchema(clntPtr_, filePtr_, version);
  }

  int getFamilyId(String familyName) throws IOException {
    ErrorValue err = new ErrorValue();
    // The returned id counts only when err.error is 0; otherwise check throws first.
    int id = MapRTableTools.GetColumnFamilyId(clntPtr_, filePtr_, familyName, err);
    check(err.error, "getFamilyId " + familyName);
    return id;
  }

  String getFamilyName(int familyId) throws IOException {
    ErrorValue err = new ErrorValue();
    String name = MapRTableTools.GetColumnFamilyName(clntPtr_, filePtr_, familyId, err);
    check(err.error, "getFamilyName " + familyId);
    return name;
  }

  long getScanner(MapRScan scan) throws IOException {
    return checkHandle(MapRTableTools.GetScanner(clntPtr_, filePtr_, scan, userInfo_),
                       "getScanner");
  }

  void scanNext(long scanner, int nbRows, MapRResult[] results) throws IOException {
    check(MapRTableTools.ScanNext(clntPtr_, filePtr_, scanner, nbRows, results, userInfo_),
          "scanNext");
  }

  void scannerReleaseTempMemory(long scanner) throws IOException {
    check(MapRTableTools.ScannerClearOldBuffer(clntPtr_, filePtr_, scanner), "releaseTempMemory");
  }

  void closeScanner(long scanner) throws IOException {
    check(MapRTableTools.ScannerClose(clntPtr_, filePtr_, scanner), "closeScanner");
  }
}
