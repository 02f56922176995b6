package com.galvitor.fs;

import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;

import java.io.Closeable;
import java.io.IOException;

/*
 * Scanner class that contains the <code>MapRScan</code> and the methods to add to it.
 */
public class MapRResultScanner implements Closeable {
	private MapRScan scan_;
  protected MapRHTable htable_;
	private long scannerId_;
  private boolean scanStarted_;

  /**
   * Constructor
   * @param scan - The scan object containing all the scan criteria
   * @param htable - The table in which to scan
   * @param id - an existing scanner id, or 0 to open a new scanner
   */
  public MapRResultScanner(MapRScan scan, MapRHTable htable, long id) {
    scan_ = scan;
    htable_ = htable;
    scanStarted_ = false;
    if (id == 0) {
      try {
        scannerId_ = htable_.getScanner(scan_);
      } catch (IOException e) {
        // Constructors cannot throw IOException, so an open failure is wrapped unchecked.
        throw new RuntimeException(e);
      }
    } else {
      scannerId_ = id;
    }
    // registered, so that a table close waits for this scanner
    htable_.addScanner(this);
	}

  public MapRResultScanner(MapRScan scan, MapRHTable htable) {
    this(scan, htable, 0);
  }

  /**
   * Get the next row, basically invokes nextRows(1).
   * @return a MapRResult containing the row
   * @throws IOException
   */
  public MapRResult nextRow() throws IOException {
    // Throws ArrayIndexOutOfBoundsException only if nbRows were 0. Here it is 1, so index 0 always
    // exists.
    return nextRows(1)[0];
  }

  /**
   * Scan and simultaneously return the given number of rows.
   * @param nbRows - the number of rows to get
   * @return MapRResult[] an array of MapRResult containing the rows.
   * @throws IOException
   */
  public MapRResult[] nextRows(int nbRows) throws IOException {
    if(scannerId_ == 0) {
      throw new IOException("Invalid or freed scanner object");
    }
    // The result array is filled in place by the native scan. Ask for nbRows of at least 0,
    // because a negative size throws.
    MapRResult[] res = new MapRResult[nbRows];
    for (int i = 0; i < nbRows; i++) {
      res[i] = new MapRResult();
    }
    nextRows(nbRows, res);
    return res;
  }

  /**
   * Scan and simultaneously return the given number of rows.
   * @param nbRows - the number of rows to get
   * @param results - the array of MapRResult to be filled in with the rows
   * @throws IOException
   */
  protected void nextRows(int nbRows, MapRResult[] results) throws IOException {
    while (true) {
      try {
        htable_.scanNext(scannerId_, nbRows, results);
        scanStarted_ = true;
        break;
      } catch (StaleFileException se) {
        // A scanner is reopened at most once, and only before any rows came back. Reopening later
        // would repeat rows from the start.
        if (se.isNoRetry() || scanStarted_) {
          // don't retry if scan already started.
          throw se;
        }
        scanStarted_ = true;
        scannerId_ = htable_.getScanner(scan_);
      }
    }
	}

  /**
   * Release the memory allocated for the last batch of rows that was returned.
   * Once this method is called, all the rows previously returned are undefined
   * @throws IOException
   */
  public void releaseTempMemory() throws IOException {
    if (scannerId_ == 0) {
      return;
    }
    htable_.getInode().scannerReleaseTempMemory(scannerId_);
	}

  /**
   * Close the scanner and free up any allocated resources.
   */
  public void close() {
    // Idempotent. The scanner is deregistered first, so the deferred table close in tryClose can
    // go ahead.
    if (scannerId_ == 0) {
      return;
    }
    htable_.removeScanner(this);
    try {
      htable_.getInode().closeScanner(scannerId_);
      // Cleared only after a successful native close. After a failure the id stays set, and the
      // IOException is swallowed.
      scannerId_ = 0;
      htable_.tryClose();
    } catch (IOException ioe) {
      // ignored
    }
  }

}
