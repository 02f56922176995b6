/*
 * Wraps a table opened through MapRFileSystem and forwards puts, gets, deletes, increments,
 * appends, scans and bulk loads to the table's Inode. Most operations loop: on a
 * StaleFileException they call reopenTable, then retry on whatever inode_ holds afterwards.
 * reopenTable opens a new inode, checks that it differs from the old one, re-resolves the known
 * column families, refreshes the schema and closes the old inode. Column family schema is cached
 * in two maps, by id and by name, which are rebuilt under cfSchemaLock_ when the server reports a
 * newer version. init must run before other calls. close only records the request; the inode is
 * closed once no registered scanner remains.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbserver.ColumnFamilyScanResponse;
import com.galvitor.fs.proto.Dbserver.SchemaFamily;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import oadd.org.apache.commons.logging.Log;
import oadd.org.apache.commons.logging.LogFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/** Interface to an hbase "client" to a HBase MFS table.
 */

public class MapRHTable implements Closeable, MapRConstants {
  private static final Log LOG = LogFactory.getLog(MapRHTable.class);

  static {
    ShimLoader.load();
  }

  private MapRFileSystem maprfs_;
  private Configuration conf_;
  private byte[] tableNameInBytes_;
  private Path tablePath_;
  private String clusterName_;
  /**
   * Volatile because reopenTable replaces it under the table lock while operations read it without
   * that lock.
   */
  private volatile Inode inode_;
  private boolean closed_ = false;
  /**
   * closeCalled_ records that close was requested; closed_ records that the inode was actually
   * closed.
   */
  private boolean closeCalled_ = false;
  /**
   * Scanners still open on this table; tryClose waits until this list is empty.
   */
  private LinkedList<MapRResultScanner> allScanners_ = new LinkedList<MapRResultScanner>();
  /**
   * Version of the cached schema, compared as unsigned; reset to 0 on close.
   */
  private volatile long schemaVersion_;
  private ColumnFamilyScanResponse cfSchema_;
  private Object cfSchemaLock_ = new Object();
  private Map<Integer, SchemaFamily> idToSchemaMap_ = new HashMap<Integer, SchemaFamily>();
  private Map<String, SchemaFamily> nameToSchemaMap_ = new HashMap<String, SchemaFamily>();
  /**
   * Read from configuration in init (default 2); 0 makes any stale failure fail at once.
   */
  int maxReopenAttempt_;
  int sleepMsOnReopenFailure_;

  /**
   * Flipping the sign bit maps unsigned order onto signed order. flip(0) is Long.MIN_VALUE and
   * flip(-1) is Long.MAX_VALUE, so 0 is less than 0xFFFFFFFFFFFFFFFF unsigned.
   */
  public static boolean unsignedLessThan(long a, long b) {
    if (flip(a) < flip(b)) {
      return true;
    }
    return false;
  }
  
  
  public static long flip(long a) {
    return a ^ 0x8000000000000000L;
  }

  public synchronized void init(Configuration conf, Path tablePath) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Init table " + tablePath);
    }
    conf_ = conf;
    closed_ = false;
    closeCalled_ = false;
    // The table name is the last path component, encoded as UTF-8.
    tableNameInBytes_ = tablePath.getName().getBytes("UTF-8");
    tablePath_ = tablePath;
    maprfs_ = new MapRFileSystem();
    maprfs_.initialize(tablePath_.toUri(), conf);
    clusterName_ = maprfs_.getClusterName(tablePath_.toUri());
    maxReopenAttempt_ = conf_.getInt("fs.mapr.table.max.reopen.attempt", 2);
    sleepMsOnReopenFailure_ = conf_.getInt("fs.mapr.table.reopen.failure.sleep", 1000);
    // The filesystem must be initialized before the table is opened, and refreshSchema needs
    // inode_ set.
    inode_ = maprfs_.openTable(tablePath_, this);
    refreshSchema();
    if (LOG.isDebugEnabled()) {
      LOG.debug("opened table " + tablePath + " clustername " + clusterName_);
    }
  }

  public void put(MapRPut mput) throws IOException {
    put(new MapRPut[] { mput });
  }

  public void put(MapRPut[] mputs) throws IOException {
    while (true) {
      try {
        // A stale inode triggers a reopen, then the loop sends the same puts again on the current
        // inode.
        inode_.put(mputs);
        break;
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }

  public void syncPut(MapRPut mput) throws IOException {
    syncPut(mput, true);
  }

  public void syncPut(MapRPut[] mputs) throws IOException {
    syncPut(mputs, true);
  }

  public void syncPut(MapRPut mput, boolean shouldFlush) throws IOException {    
    syncPut(new MapRPut[] {mput}, shouldFlush);
  }

  public void syncPut(MapRPut[] mputs, boolean shouldFlush) throws IOException {
    while (true) {
      try {
        // This form always sends rowMut as false; the three-argument overload passes it through.
        inode_.syncPut(mputs, shouldFlush, false);
        break;
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }


  public void syncPut(MapRPut[] mputs, boolean shouldFlush, boolean rowMut) throws IOException {
    while (true) {
      try {
        inode_.syncPut(mputs, shouldFlush, rowMut);
        break;
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }

  public long getBulkLoader(byte[] srcTableUuid) throws IOException {
    while (true) {
      try {
        // Returning from inside the try ends the retry loop on success.
        return inode_.getBulkLoader(srcTableUuid);
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }

  public void bulkLoaderClose(long loader) throws IOException {
    while (true) {
      try {
        inode_.bulkLoaderClose(loader);
        break;
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }

  }

  public void bulkLoaderAppend(long loader, MapRPut mput) throws IOException {
    bulkLoaderAppend(loader, new MapRPut[] {mput});
  }

  public void bulkLoaderAppend(long loader, MapRPut[] mput) throws IOException {
    while (true) {
      try {
        inode_.bulkLoaderAppend(loader, mput);
        break;
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }

  public byte[] getName() {
    return tableNameInBytes_;
  }

  public Path getTablePath() {
    return tablePath_;
  }

  /**
   * Repeated calls do nothing; the actual release may wait in tryClose until scanners close.
   */
  public synchronized void close() throws IOException {
    if (closeCalled_) {
      // already called 
    } else {
      closeCalled_ = true;
      tryClose();
    }
  }

  /**
   * Called from close and again by each closing scanner. It acts only when close was requested, no
   * scanners remain and the table is not yet closed, so whichever of these happens last closes the
   * inode exactly once.
   */
  public synchronized void tryClose() throws IOException {
    if (closeCalled_ && allScanners_.isEmpty() && !closed_) {
      allScanners_.clear();
      idToSchemaMap_.clear();
      nameToSchemaMap_.clear();
      schemaVersion_ = 0;
      // The inode leaves the filesystem's table registry before it is closed.
      inode_.removeFromTables();
      inode_.close();
      closed_ = true;
      LOG.debug("Closing the table " + tablePath_);
    }
  }

  public void flushCommits() throws IOException {
    while (true) {
      try {
        // Same call as asyncFlush: both send buffered puts through flushPuts.
        inode_.flushPuts();
        break;
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }

  public MapRResult get(MapRGet mget) throws IOException {
    return get(mget, true);
  }

  public MapRResult[] get(MapRGet[] mgets) throws IOException {
    return get(mgets, true);
  }

  public MapRResult get(MapRGet mget, boolean shouldFlush) throws IOException {
    // The inode fills results into the MapRGet objects, so a single get is wrapped in an array.
    MapRGet mgets[] = { mget };
    while (true) {
      try {
        inode_.get(mgets, shouldFlush);
        return mgets[0].getResult();
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }

  public MapRResult[] get(MapRGet[] mgets, boolean shouldFlush) throws IOException {
    while (true) {
      try {
        inode_.get(mgets, shouldFlush);
      } catch (StaleFileException se) {
        reopenTable(se);
        // Skips result collection; results are read only after a get completes without a stale
        // failure.
        continue;
      }
      MapRResult[] results = new MapRResult[mgets.length];
      int i = 0;
      for (MapRGet mget : mgets) {
        results[i++] = mget.getResult();
      }
      return results;
    }
  }

  public void freeArena(long arenaPtr) {
    // Not retried on a stale inode, unlike the data operations.
    inode_.freeArena(arenaPtr);
  }

  /**
   * Guarded by the table lock, under which tryClose reads it.
   */
  public void addScanner(MapRResultScanner scanner) {
    // maintain list of scanners to release memory
    synchronized (this) {
      // Read by tryClose under the same monitor, so registration and the close check cannot
      // interleave.
      allScanners_.addLast(scanner);
    }
  }

  public void removeScanner(MapRResultScanner scanner) {
    // maintain list of scanners to release memory
    synchronized (this) {
      // Does not try to close the table itself; MapRResultScanner.close calls tryClose after this.
      allScanners_.remove(scanner);
    }
  }

  public void increment(MapRIncrement incr) throws IOException {
    increment(incr, true);
  }

  public void increment(MapRIncrement incr, boolean shouldFlush) throws IOException {
    while (true) {
      try {
        inode_.increment(incr, shouldFlush);
        break;
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }

  public boolean checkAndPut(byte[] row, boolean useCf, int cfId, byte[] qual, byte[] value, MapRPut mput) throws IOException {
    // Defaults shouldFlush to true, as the other short overloads do.
    return checkAndPut(row, useCf, cfId, qual, value, mput, true) ; 
  }

  public boolean checkAndPut(byte[] row, boolean useCf, int cfId, byte[] qual, byte[] value, MapRPut mput, boolean shouldFlush) throws IOException {
    while (true) {
      try {
        return inode_.checkAndPut(row, useCf, cfId, qual, value, mput, shouldFlush);
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }

  public void delete(MapRPut mput) throws IOException {
    while (true) {
      try {
        inode_.delete(new MapRPut[] { mput });
        break;
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }

  public void delete(MapRPut[] mputs) throws IOException {
    while (true) {
      try {
        inode_.delete(mputs);
        break;
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }


  public boolean checkAndDelete(byte[] row, boolean useCf, int cfId, byte[] qual, byte[] value, MapRPut mput) throws IOException {
    return checkAndDelete(row, useCf, cfId, qual, value, mput, true) ; 
  }

  public boolean checkAndDelete(byte[] row, boolean useCf, int cfId, byte[] qual, byte[] value, MapRPut mput, boolean shouldFlush) throws IOException {
    while (true) {
      try {
        return inode_.checkAndDelete(row, useCf, cfId, qual, value, mput, shouldFlush);
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }


  public void append(MapRPut mput, boolean needResult) throws IOException {
    append(mput, needResult, true);
  }

  public void append(MapRPut mput, boolean needResult, boolean shouldFlush) throws IOException {
    while (true) {
      try {
        inode_.append(mput, needResult, shouldFlush);
        break;
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }


  public void createTable(Configuration conf, byte[] tableName) throws IOException {
    // Uses its own filesystem instance, closed in finally, independent of this table's state. The
    // name bytes are decoded with the platform default charset.
    Path tableNamePath = new Path(new String(tableName));
    MapRFileSystem maprfs = new MapRFileSystem();
    maprfs.initialize(tableNamePath.toUri(), conf);
    try {
      maprfs.createTable(tableNamePath);
    } finally {
      maprfs.close();
    }
  }

  /** Reopens the table after a stale-file exception, retrying up to
   *  maxReopenAttempt_ times.
   * @throws IOException
   */
  private synchronized void reopenTable(StaleFileException ex) throws IOException {
    // Synchronized, so concurrent stale failures queue up. The first caller replaces inode_; later
    // callers find the new inode not stale and return, and their operations retry on it.
    Inode currInode = inode_;
    if (!currInode.isStale()) {
      return;
    }
    if (maxReopenAttempt_ == 0) {
      throw ex.noRetry();
    }

    // The names are copied first because refreshSchema later clears and refills the maps.
    Set<String> families = new HashSet<String>(nameToSchemaMap_.keySet());
    int i = 0;
    while (true) {
      try {
        inode_ = maprfs_.openTable(tablePath_, this);
        // Equal attributes mean the open returned the same file again, so the old inode is closed
        // and no retry is allowed.
        if (inode_.attrs().eq(currInode.attrs())) {
          // reopening returned the same inode, so don't retry
          LOG.warn("Attept to reopen table returned the same inode: " + 
              inode_.attrs());
          currInode.close();
          throw ex.noRetry(); 
        }

        // get family ids since they could have changed;
        for (String familyName : families) {
          // Each family lookup gets up to maxReopenAttempt_ retries with a sleep between them;
          // with the default of 2, that is three calls before giving up.
          int j = 0;
          while (true) {
            try {
              inode_.getFamilyId(familyName);
              break;
            } catch(IOException ioe) {
              // why would calling getFamily on a newly open table result in failure
              // nevertheless handle it
              if (j < maxReopenAttempt_) {
                handleReopenException(j, ex.noRetry());
                ++j;
              } else {
                throw ex.noRetry();
              }
            }
          }
        }
        refreshSchema();
        // The old inode is closed only after the new one has served its schema.
        currInode.close();
        return;
      } catch(IOException opene) {
        // An IOException other than ex lets the table open be retried after a sleep. With the
        // default of 2 attempts, that allows three opens in total.
        if (opene != ex) {
          // since its a different exception we can retry opening the table
          if (i < maxReopenAttempt_) {
            handleReopenException(i, ex);
            ++i;
            continue;
          } else {
            throw ex.noRetry();
          }
        }
        throw ex.noRetry();
      }
    } 
  }

  /**
   * Sleeps sleepMsOnReopenFailure_ milliseconds before a retry, and turns an interrupt into an
   * IOException.
   */
  private void handleReopenException(int i, StaleFileException ioe) throws IOException {
    if (i < maxReopenAttempt_) { 
      try {
        Thread.sleep(sleepMsOnReopenFailure_);
        // fall through to retry
      } catch (InterruptedException iue) {
        throw new IOException("Interrupted while sleeping", iue);
      }
    } else {
      throw ioe.noRetry();
    }

  }

  private synchronized void refreshSchema() throws IOException {
    // Sends the cached version; a null response leaves the cache as it is.
    byte[] scanResponse = inode_.getSchema(schemaVersion_);
    if (scanResponse != null) {
      ColumnFamilyScanResponse serializedSchema = ColumnFamilyScanResponse.parseFrom(scanResponse);
      // Checked once without the lock and again under cfSchemaLock_, so two threads with the same
      // response do not rebuild the maps twice.
      if (!unsignedLessThan(schemaVersion_, serializedSchema.getVersion())) {
        // current schema version is up to date
        return;
      }
      synchronized(cfSchemaLock_) {
        if (!unsignedLessThan(schemaVersion_, serializedSchema.getVersion())) {
          // current schema version is up to date
          return;
        }
        // reset everything
        idToSchemaMap_.clear();
        nameToSchemaMap_.clear();
        cfSchema_ = serializedSchema;
        int numAttrs = cfSchema_.getCfAttrListCount();  
        if (LOG.isDebugEnabled()) {
          LOG.debug("Updating schema #families " + numAttrs);
        }
        for (int i = 0; i < numAttrs; ++i) {
          SchemaFamily sf = cfSchema_.getCfAttrList(i).getSchFamily(); 
          idToSchemaMap_.put(sf.getId(), sf);
          nameToSchemaMap_.put(sf.getName(), sf);
          if (LOG.isDebugEnabled()) {
            LOG.debug("Caching family name=" + sf.getName() + ", id=" + sf.getId());
          }
        }
        // The version is updated last, after both maps hold the new families.
        schemaVersion_ = serializedSchema.getVersion();
      }
    }
  }

  /**
   * On a cache hit, no server call is made.
   */
  public String getFamilyName(int fid) throws IOException {
    SchemaFamily f;
    synchronized (cfSchemaLock_) {
      f = idToSchemaMap_.get(fid);
    }
    if (f != null) {
      return f.getName();
    }
    String fname = null;
    // this is cache miss. fetch from server directly
    while (true) {
      try {
        // On a miss, the server answers directly and the schema is refreshed so the next lookup
        // for this id hits the cache.
        fname = inode_.getFamilyName(fid);
        refreshSchema();
        break;
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
    return fname;
  }


  public int getFamilyId(String fname) throws IOException {
    SchemaFamily f;
    synchronized (cfSchemaLock_) {
      f = nameToSchemaMap_.get(fname);
    }
    if (f != null) {
      return f.getId();
    }
    int fid = 0;
    // this is cache miss. fetch from server directly
    while (true) {
      try {
        // Same miss handling as getFamilyName, keyed by name. The loop exits only after fid is
        // assigned from the server.
        fid = inode_.getFamilyId(fname);
        refreshSchema();
        break;
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
    return fid;
  }

  public MapRTabletScanner getTabletScanner(byte[] row) throws IOException {
    // Tablet scanners go through the filesystem rather than inode_, so these calls have no stale
    // retry.
    return maprfs_.getTabletScanner(tablePath_, row);
  }

  public MapRTabletScanner getTabletScanner() throws IOException {
    return maprfs_.getTabletScanner(tablePath_);
  }

  public String getServerForCid(int cid) throws IOException {
    return maprfs_.getServerForCid(cid, clusterName_);
  }

  public void asyncFlush() throws IOException {
    while (true) {
      try {
        inode_.flushPuts();
        break;
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }

  public long getScanner(MapRScan scan) throws IOException {
    while (true) {
      try {
        return inode_.getScanner(scan);
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }

  /**
   * Not retried here: after reopening, the stale exception is rethrown. MapRResultScanner.nextRows
   * then opens a new scanner only if no batch has been read yet.
   */
  public void scanNext(long scanner, int nbRows, MapRResult[] results) throws IOException{
    try {
      inode_.scanNext(scanner, nbRows, results);
    } catch (StaleFileException se) {
      reopenTable(se);
      throw se;
    }
  }
  /**
   * Close the MapR scanner and free up any allocated resources.
   * @throws IOException
   */
  public void closeScanner(long scanner) throws IOException {
    while (true) {
      try {
        // Retried after a reopen, like the other inode calls.
        inode_.closeScanner(scanner);
        break;
      } catch (StaleFileException se) {
        reopenTable(se);
      }
    }
  }

  public MapRFileSystem getMapRFS() {
    return maprfs_;
  }

  public Inode getInode() {
    // Returns the current inode, which a later reopen may replace.
    return inode_;
  }

  public Configuration getConf() {
    return conf_;
  }
}
