/*
 * Pages through a table's tablet descriptors. It asks the filesystem for the tablets from a start
 * key, then hands them out one at a time through next or as a whole batch through nextSet. When a
 * batch is used up, it asks again from the end key of that batch's last descriptor. It returns
 * null once a batch is empty or that end key is empty. Both methods share idx, size and
 * lookupResp, so calls to them can be mixed and move through the same batches.
 */
package com.galvitor.fs;

import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.util.List;

import oadd.org.apache.commons.logging.Log;
import oadd.org.apache.commons.logging.LogFactory;

import org.apache.hadoop.fs.Path;

public class MapRTabletScanner {
  private static final Log LOG = LogFactory.getLog(MapRTabletScanner.class);

  private static final byte [] EMPTY_KEY = new byte[0];
  private Path tablePath = null;
  private Dbserver.TabletLookupResponse lookupResp = null;
  private MapRFileSystem fs_ = null;
  /**
   * size is the descriptor count of lookupResp and idx is the position of the next descriptor to
   * hand out, so idx >= size means the current batch is used up.
   */
  private int size, idx;

  public MapRTabletScanner(MapRFileSystem fs, Path tableURI,
                           byte [] startKey) throws IOException {
    tablePath = tableURI;
    fs_ = fs;
    idx = 0;
    lookupResp = fs_.getTablets(tablePath, startKey);
    size = lookupResp.getDescCount();
  }

  public MapRTabletScanner(MapRFileSystem fs, Path tableURI) throws IOException {
    tablePath = tableURI;
    fs_ = fs;
    idx = 0;
    lookupResp = fs_.getTablets(tablePath, EMPTY_KEY);
    size = lookupResp.getDescCount();
  }

  /**
   * A null or zero-length end key is taken as the end of the table, which stops paging.
   */
  private boolean isEndKey(byte [] key) {
    if (key == null || key.length == 0) {
      return true;
    }
    return false;
  }

  public Dbserver.TabletDesc next() throws IOException {
    if (idx >= size) {
      if (size == 0) {
        return null;
      }
      // If a batch of 3 descriptors ends with end key k, the next lookup starts at k, so the
      // following batch continues from there.
      byte [] lastKey = lookupResp.getDesc(size-1).getEndKey().toByteArray();
      if (isEndKey(lastKey)) {
        return null;
      }
      idx = 0;
      lookupResp = fs_.getTablets(tablePath, lastKey);
      size = lookupResp.getDescCount();
      // The recursion returns null if the new batch is empty, and otherwise returns its first
      // descriptor.
      return next();
    } else {
      return lookupResp.getDesc(idx++);
    }
  }

  public List<Dbserver.TabletDesc> nextSet() throws IOException {
    if (idx >= size) {
      if (size == 0) {
        return null;
      }
      byte [] lastKey = lookupResp.getDesc(size-1).getEndKey().toByteArray();
      if (isEndKey(lastKey)) {
        return null;
      }
      idx = 0;
      lookupResp = fs_.getTablets(tablePath, lastKey);
      size = lookupResp.getDescCount();
      return nextSet();
    } else {
      // Moving idx past the batch marks the whole batch as handed out, so the next call fetches
      // the following batch.
      idx += size;
      return lookupResp.getDescList();
    }
  }
  
  /**
   * Reads only the most recent lookup response, so the value can change after a refetch.
   */
  public int getTotal() {
    return lookupResp.getNumTotalTablets();
  }

  public boolean hasTotal() {
    return lookupResp.hasNumTotalTablets();
  }
}
