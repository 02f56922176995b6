/*
 * Connects to one cluster through the native client and hands out its files and tables. initialize
 * picks the cluster and opens the client handle, and every later call passes that handle down
 * together with the user info built from the configuration. Files become MapRFsOutStream objects
 * that share one Statistics. Each opened table becomes an Inode that stays in openTables_ until
 * close shuts it, and then the client. A nonzero native status turns into an IOException through
 * Inode.error.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRClient;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRUserInfo;
import com.galvitor.fs.proto.Dbserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * A client of one cluster: files written through MapRFsOutStream, tables opened for MapRHTable,
 * and the tablets of a table.
 */
public class MapRFileSystem implements MapRConstants {
  static {
    // Runs once when the class loads, so the native library is there before initialize or any
    // other native call.
    ShimLoader.load();
  }

  private long clntPtr_;
  private String clusterName_;
  private MapRUserInfo userInfo_;
  private final FileSystem.Statistics stats_ = new FileSystem.Statistics(MAPRFS_SCHEME);
  // tables opened and not yet closed; Inode.removeFromTables takes them out
  final Set<Inode> openTables_ = ConcurrentHashMap.<Inode>newKeySet();

  /**
   * Opens the native client for the cluster that uri names.
   */
  public void initialize(URI uri, Configuration conf) throws IOException {
    clusterName_ = getClusterName(uri);
    userInfo_ = new MapRUserInfo(conf);
    clntPtr_ = MapRClient.OpenClient(clusterName_);
    // A negative handle is a negated errno, so -clntPtr_ turns it back into the status that check
    // reports.
    if (clntPtr_ < 0) {
      check((int) -clntPtr_, "open client of cluster " + clusterName_);
    }
  }

  /**
   * The URI's authority, else the default cluster: the first one in the cluster conf file under
   * the home directory.
   */
  public String getClusterName(URI uri) throws IOException {
    if (uri.getAuthority() != null) {
      return uri.getAuthority();
    }
    // The system property wins over the environment variable, and with neither the built-in
    // default home is used.
    String home = System.getProperty(MAPR_PROPERTY_HOME, System.getenv(MAPR_ENV_VAR));
    File conf = new File(home == null ? MapRHomeDefault : home, ClusterConfDefault);
    try (BufferedReader in = new BufferedReader(new FileReader(conf))) {
      // Skips blank lines and # comment lines; the first word of the first other line is the name,
      // so the line c1 secure=false localhost:7222 gives c1.
      for (String line; (line = in.readLine()) != null;) {
        line = line.trim();
        if (!line.isEmpty() && !line.startsWith("#")) {
          return line.split("\\s+")[0];
        }
      }
    }
    // Reached also when the file is empty or holds only comments.
    throw new IOException("No cluster in " + conf);
  }

  private static void check(int status, String what) throws IOException {
    if (status != 0) {
      // ESTALE thus becomes a StaleFileException, as it does in Inode.
      throw Inode.error(status, what);
    }
  }

  private static String pathOf(Path path) {
    // Only the path part reaches the native layer; the scheme and authority of path are dropped.
    return path.toUri().getPath();
  }

  private long open(Path path, boolean create) throws IOException {
    ErrorValue err = new ErrorValue();
    MapRClient.OpenFile(clntPtr_, pathOf(path), create, userInfo_, err);
    check(err.error, (create ? "create " : "open ") + path);
    // OpenFile reports both the status and the handle through err, so the handle is read only
    // after check passes.
    return err.fileptr;
  }

  public MapRFsOutStream create(Path path) throws IOException {
    return new MapRFsOutStream(clntPtr_, open(path, true), path.toString(), stats_, userInfo_);
  }

  /**
   * Opens an existing file; the stream writes at its end.
   */
  public MapRFsOutStream append(Path path) throws IOException {
    MapRFsOutStream out = new MapRFsOutStream(clntPtr_, open(path, false), path.toString(), stats_,
                                              userInfo_);
    // Positions the stream after the last byte, so a file holding 6 bytes starts at position 6.
    out.seekToEof();
    return out;
  }

  public FileSystem.Statistics getStatistics() {
    return stats_;
  }

  public void createTable(Path tablePath) throws IOException {
    check(MapRClient.CreateTable(clntPtr_, pathOf(tablePath), userInfo_),
          "createTable " + tablePath);
  }

  public Inode openTable(Path tablePath, MapRHTable table) throws IOException {
    ErrorValue err = new ErrorValue();
    MapRClient.OpenTable(clntPtr_, pathOf(tablePath), userInfo_, err);
    check(err.error, "openTable " + tablePath);
    Inode inode = new Inode(this, clntPtr_, err.fileptr, tablePath.toString(),
                            LoggerProxy.InodeLogger, userInfo_);
    // Registered so that close can shut the table if the caller never does.
    openTables_.add(inode);
    return inode;
  }

  public Dbserver.TabletLookupResponse getTablets(Path tablePath, byte[] startKey)
      throws IOException {
    ErrorValue err = new ErrorValue();
    byte[] resp = MapRClient.GetTablets(clntPtr_, pathOf(tablePath), startKey, err);
    check(err.error, "getTablets " + tablePath);
    return Dbserver.TabletLookupResponse.parseFrom(resp);
  }

  public MapRTabletScanner getTabletScanner(Path tablePath) throws IOException {
    return new MapRTabletScanner(this, tablePath);
  }

  public MapRTabletScanner getTabletScanner(Path tablePath, byte[] startKey) throws IOException {
    return new MapRTabletScanner(this, tablePath, startKey);
  }

  public String getServerForCid(int cid, String clusterName) throws IOException {
    ErrorValue err = new ErrorValue();
    String server = MapRClient.GetServerForCid(clntPtr_, clusterName, cid, err);
    check(err.error, "getServerForCid " + cid);
    return server;
  }

  /**
   * Closes the tables still open, then the client.
   */
  public void close() throws IOException {
    // The set comes from ConcurrentHashMap, so removing the current element while iterating does
    // not throw.
    for (Inode table : openTables_) {
      table.removeFromTables();
      table.close();
    }
    // The client closes last, after the table handles made through it.
    check(MapRClient.CloseClient(clntPtr_), "close client of cluster " + clusterName_);
  }
}
