/*
 * Drives MapRHTable against the test MapRClient and MapRTableTools and checks what each table call
 * leaves behind. It covers buffered and synchronous puts, deletes by version, check-and-mutate,
 * counters and appends, bulk loads, error messages, family lookups, and reopening after a table
 * moves. Each test makes its own table with families f as 1 and g as 2.
 */
package com.galvitor.fs;

import static com.galvitor.fs.Cluster.*;
import static com.galvitor.fs.jni.MapRConstants.PutConstants.*;
import static org.junit.Assert.*;

import com.galvitor.fs.jni.MapRCallBackQueue;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.stub.MapRClient;
import com.galvitor.fs.stub.MapRTableTools;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapRHTableTest {
  private static final long LATEST = Long.MAX_VALUE;
  private static Configuration conf;

  @BeforeClass
  public static void setUp() throws Exception {
    conf = Cluster.conf();
  }

  /**
   * Builds a delete of one column of family 1; the values are null and type picks the kind of
   * delete.
   */
  private static MapRPut delete(String row, String qual, long ts, byte type) {
    return new MapRPut(row.getBytes(), 1, new byte[][] { qual.getBytes() }, null, ts, type);
  }

  /** Adds delta to column n of family 1 of row r. */
  private static MapRIncrement increment(long delta) {
    MapRIncrement incr = new MapRIncrement();
    incr.key = "r".getBytes();
    incr.families = new int[] { 1 };
    incr.qualifiers = new byte[][][] { { "n".getBytes() } };
    incr.deltas = new long[][] { { delta } };
    return incr;
  }

  @Test
  public void putIsSeenOnceFlushedAndAnswered() throws Exception {
    MapRHTable table = table(conf, "/puts");
    MapRCallBackQueue cbq = new MapRCallBackQueue();
    table.put(new MapRPut("r1".getBytes(), 1, new byte[][] { "q".getBytes() },
                          new byte[][] { "v1".getBytes() }, LATEST, "req1", cbq));
    // The put is only buffered, and get with false does not flush first, so the row is still
    // empty.
    assertNull(table.get(get("r1"), false).key);
    table.flushCommits();
    // Flushing answers the put through cbq with its request object and the reply
    // MultiActionSuccess.
    assertArrayEquals(new Object[] { "req1", "MultiActionSuccess" }, cbq.poll(1000));
    assertEquals("v1", value(table, "r1"));

    table.put(put("r2", 2, "q", "v2", LATEST));
    MapRResult[] both = table.get(new MapRGet[] { get("r1"), get("r2") });
    assertEquals("v2", new String(both[1].keyvals[0].value));
    assertEquals(2, both[1].families[0]);
    assertTrue(MapRTableTools.arenas.contains(both[0].arena));
    table.freeArena(both[0].arena);
    assertFalse(MapRTableTools.arenas.contains(both[0].arena));
  }

  @Test
  public void syncPutAndDeletesOfAVersionCellsAndARow() throws Exception {
    MapRHTable table = table(conf, "/deletes");
    table.syncPut(put("r", 1, "q", "old", 10));
    table.syncPut(new MapRPut[] { put("r", 1, "q", "new", 20), put("r", 1, "p", "p", 20) });
    MapRGet g = get("r");
    g.maxVersions = 2;
    // Two versions of q (at 20 and 10) plus p make 3 cells.
    assertEquals(3, table.get(g).keyvals.length);

    table.delete(delete("r", "q", 20, TYPE_DELETE_CELLS_EXACT_ASYNC));
    // With q at 20 gone, the cells are p at 20 and q at 10, so the first column's value is p and
    // the second cell holds old.
    assertEquals("p", value(table, "r"));
    assertEquals("old", new String(table.get(g).keyvals[1].value));
    table.delete(delete("r", "q", 10, TYPE_DELETE_CELLS));
    assertEquals(1, table.get(g).keyvals.length);
    table.delete(new MapRPut("r".getBytes(), null, null, null, LATEST, null, TYPE_DELETE_ROW));
    assertNull(value(table, "r"));
  }

  @Test
  public void checkAndMutateComparesTheNamedColumn() throws Exception {
    MapRHTable table = table(conf, "/check");
    byte[] row = "r".getBytes(), q = "q".getBytes();
    table.syncPut(put("r", 1, "q", "a", LATEST));
    assertTrue(table.checkAndPut(row, true, 1, q, "a".getBytes(), put("r", 1, "q", "b", LATEST)));
    // The column now holds b, so a check for a fails and nothing is written.
    assertFalse(table.checkAndPut(row, true, 1, q, "a".getBytes(), put("r", 1, "q", "c", LATEST)));
    // the same qualifier in another family is another column
    assertFalse(table.checkAndPut(row, true, 2, q, "b".getBytes(), put("r", 1, "q", "c", LATEST)));
    assertEquals("b", value(table, "r"));
    // A null value checks that the column is absent. Family 2 has no q yet, so x is written, and
    // the second try fails because x now exists.
    assertTrue(table.checkAndPut(row, true, 2, q, null, put("r", 2, "q", "x", LATEST)));
    assertFalse(table.checkAndPut(row, true, 2, q, null, put("r", 2, "q", "y", LATEST)));

    assertFalse(table.checkAndDelete(row, true, 1, q, "a".getBytes(),
                                     delete("r", "q", LATEST, TYPE_DELETE_CELLS)));
    assertTrue(table.checkAndDelete(row, true, 1, q, "b".getBytes(),
                                    delete("r", "q", LATEST, TYPE_DELETE_CELLS)));
    // With q of family 1 deleted, the row's first column is family 2's x.
    assertEquals("x", value(table, "r"));
  }

  @Test
  public void incrementAndAppendReturnTheNewValues() throws Exception {
    MapRHTable table = table(conf, "/counters");
    MapRIncrement incr = increment(5);
    table.increment(incr);
    incr.deltas[0][0] = 3;
    table.increment(incr);
    // newValues holds the counter after the second call: 5 + 3 = 8.
    assertEquals(8, incr.newValues[0][0]);

    table.append(put("s", 1, "a", "ab", LATEST), true);
    MapRPut more = put("s", 1, "a", "cd", LATEST);
    table.append(more, true);
    // With needResult true, the appended value comes back in the put's own cells.
    assertEquals("abcd", new String(more.keyvals[0].value));
    assertEquals("abcd", value(table, "s"));
  }

  @Test
  public void bulkLoadIsSeenWhenTheLoaderCloses() throws Exception {
    MapRHTable table = table(conf, "/bulk");
    long loader = table.getBulkLoader("uuid".getBytes());
    table.bulkLoaderAppend(loader, put("r", 1, "q", "v", LATEST));
    // Rows appended to a loader stay unseen until bulkLoaderClose.
    assertNull(value(table, "r"));
    table.bulkLoaderClose(loader);
    assertEquals("v", value(table, "r"));
  }

  private static long openClients() {
    return MapRClient.handles.values().stream().filter(String.class::isInstance).count();
  }

  @Test
  public void errorsReachTheCallerNamed() throws Exception {
    MapRHTable table = table(conf, "/errors");
    // openClients counts the entries of MapRClient.handles whose value is a String; a failed
    // createTable must leave that count unchanged.
    long clients = openClients();
    assertThrows(IOException.class, () -> table.createTable(conf, "/errors".getBytes()));
    assertEquals(clients, openClients());
    IOException e = assertThrows(IOException.class, () -> table.syncPut(put("r", 9, "q", "v", 1)));
    // Family 9 does not exist, so the put fails with ENOENT's message.
    assertTrue(e.getMessage(), e.getMessage().contains("No such file or directory"));
    table.syncPut(put("r", 1, "n", "not a long", 1));
    MapRIncrement incr = increment(1);
    e = assertThrows(IOException.class, () -> table.increment(incr));
    // Column n holds text rather than an 8-byte long, so the increment fails with EINVAL.
    assertTrue(e.getMessage(), e.getMessage().contains("Invalid argument"));
    table.close();
    assertThrows(IOException.class, () -> table.get(get("r")));
  }

  @Test
  public void familyAddedAfterInitIsFoundThroughTheServer() throws Exception {
    MapRHTable table = table(conf, "/families");
    assertEquals(2, table.getFamilyId("g"));
    MapRTableTools.addFamily("/families", "h");
    // h is added after init, yet getFamilyId finds it as id 3.
    assertEquals(3, table.getFamilyId("h"));
    assertEquals("h", table.getFamilyName(3));
    assertThrows(IOException.class, () -> table.getFamilyName(9));
  }

  @Test
  public void movedTableIsReopenedUnlessReopeningIsOff() throws Exception {
    MapRHTable table = table(conf, "/moved");
    Inode before = table.getInode();
    // Moving the table makes the open inode stale; the later calls reopen it, so a new Inode
    // appears and family ids still resolve.
    MapRTableTools.moveTable("/moved");
    table.put(put("r", 1, "q", "v", LATEST));
    assertEquals("v", value(table, "r"));
    assertNotSame(before, table.getInode());
    assertEquals(1, table.getFamilyId("f"));

    Configuration noReopen = new Configuration(conf);
    // With zero reopen attempts, the stale error reaches the caller as a StaleFileException marked
    // no-retry.
    noReopen.setInt("fs.mapr.table.max.reopen.attempt", 0);
    MapRHTable strict = new MapRHTable();
    strict.init(noReopen, new Path("/moved"));
    MapRTableTools.moveTable("/moved");
    assertTrue(assertThrows(StaleFileException.class, () -> strict.get(get("r"))).isNoRetry());
  }
}
