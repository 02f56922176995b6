/*
 * Tests MapRResultScanner on a table that rows() fills with five rows. The first test reads a
 * bounded range in a batch and then one row at a time. It frees the last batch's arena and expects
 * the table to stay readable after close until its scanner also closes. The second test moves the
 * table twice and expects the scanner to recover only while it has not yet delivered a row.
 */
package com.galvitor.fs;

import static com.galvitor.fs.Cluster.*;
import static org.junit.Assert.*;

import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.stub.MapRTableTools;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapRResultScannerTest {
  /**
   * Shared by both tests and set once by setUp before any of them runs.
   */
  private static Configuration conf;

  @BeforeClass
  public static void setUp() throws Exception {
    conf = Cluster.conf();
  }

  private static MapRHTable rows(String name) throws IOException {
    MapRHTable table = table(conf, name);
    // The rows go in out of key order, and each value equals its row key, so the scans show that
    // results come back sorted by key rather than in insert order.
    for (String r : new String[] { "r3", "r1", "r0", "r4", "r2" }) {
      table.syncPut(put(r, 1, "q", r, Long.MAX_VALUE));
    }
    return table;
  }

  @Test
  public void scanWalksTheRangeAndTheTableClosesWithItsLastScanner() throws Exception {
    MapRHTable table = rows("/scan");
    MapRScan scan = new MapRScan();
    // The start row is inclusive and the stop row exclusive, so this range yields r1, r2 and r3
    // but not r4.
    scan.startRow = "r1".getBytes();
    scan.stopRow = "r4".getBytes();
    MapRResultScanner scanner = new MapRResultScanner(scan, table);
    MapRResult[] two = scanner.nextRows(2);
    assertEquals("r1", new String(two[0].key));
    assertEquals("r2", new String(two[1].key));
    MapRResult third = scanner.nextRow();
    assertEquals("r3", new String(third.key));
    // After this, the arena that held the last batch must be gone from MapRTableTools.arenas, so
    // third's cells are no longer backed.
    scanner.releaseTempMemory();
    assertFalse(MapRTableTools.arenas.contains(third.arena));
    // The end of the scan shows up as a result with a null key, not as a null result.
    assertNull(scanner.nextRow().key);

    // Closing the table while a scanner is still open must not cut it off. Reads go on working,
    // and only scanner.close makes them fail.
    table.close();
    assertEquals("r0", value(table, "r0"));
    scanner.close();
    assertThrows(IOException.class, () -> value(table, "r0"));
  }

  @Test
  public void scannerReopensOnlyBeforeItsFirstRow() throws Exception {
    MapRHTable table = rows("/rescan");
    MapRResultScanner scanner = new MapRResultScanner(new MapRScan(), table);
    // moveTable gives the table a new fid. A scanner that has not returned any row yet still
    // yields r0. After the second move, with a row already delivered, it must fail with
    // StaleFileException.
    MapRTableTools.moveTable("/rescan");
    assertEquals("r0", new String(scanner.nextRow().key));
    MapRTableTools.moveTable("/rescan");
    assertThrows(StaleFileException.class, scanner::nextRow);
  }
}
