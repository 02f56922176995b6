/*
 * Tests of MapRPut's cell layout. The multi-family constructor lays cells out family by family and
 * marks where runs of equal qualifiers start and end. Delete types keep no values and use the
 * row's timestamp. Calling done() on the head of a chain of puts answers every request in the
 * chain through its callback queue, either with success or with one shared exception.
 */
package com.galvitor.fs.jni;

import static org.junit.Assert.*;

import org.junit.Test;

public class MapRPutTest {
  private static byte[] b(String s) {
    return s.getBytes();
  }

  @Test
  public void laysOutCellsByFamilyWithRunsOfEqualQualifiers() {
    byte[][][] quals = { { b("a"), b("a"), b("b") }, { b("c") } };
    byte[][][] vals = { { b("v1"), b("v22"), b("v3") }, { b("v4") } };
    long[][] ts = { { 3, 2, 1 }, { 7 } };
    // The row timestamp is 100, but the per-cell timestamps in ts take its place for this put-row
    // type, so the last cell carries 7.
    MapRPut p = new MapRPut(b("row"), new int[] { 5, 9 }, quals, vals, 100, ts,
                            MapRConstants.PutConstants.TYPE_PUT_ROW);

    assertArrayEquals(new int[] { 5, 9 }, p.families);
    // Cell counts per family, in the order given: three cells for family 5 and one for family 9,
    // four in all.
    assertArrayEquals(new int[] { 3, 1 }, p.cellsPerFamily);
    assertEquals(4, p.numCells);
    MapRKeyValue[] kv = p.getKeyValues();
    // the run "a","a" starts at the first cell and ends at the second; "b" and "c" stand alone
    boolean[][] flags = { { true, false }, { false, true }, { true, true }, { true, true } };
    for (int i = 0; i < 4; i++) {
      assertEquals("start of " + i, flags[i][0], kv[i].start);
      assertEquals("end of " + i, flags[i][1], kv[i].end);
    }
    assertArrayEquals(b("v22"), kv[1].value);
    assertEquals(7, kv[3].timestamp);
    // key 3 + cells (1+2+8) + (1+3+8) + (1+2+8) + (1+2+8)
    assertEquals(3 + 11 + 12 + 11 + 11, p.rowTotalBytes());
  }

  @Test
  public void deleteTypesCarryNoValuesAndUseTheRowTimestamp() {
    // Although a value is passed, the delete type stores none, and the cell takes the row
    // timestamp 42.
    MapRPut p = new MapRPut(b("row"), 1, new byte[][] { b("q") }, new byte[][] { b("value") }, 42,
                            MapRConstants.PutConstants.TYPE_DELETE_CELLS);
    assertNull(p.keyvals[0].value);
    assertEquals(42, p.keyvals[0].timestamp);
    // The size is the key (3) plus one cell of qualifier (1) and timestamp (8), with no value
    // bytes.
    assertEquals(3 + 1 + 8, p.rowTotalBytes());
  }

  @Test
  public void doneAnswersEveryChainedRequestWithOneResponse() throws Exception {
    MapRCallBackQueue cbq = new MapRCallBackQueue();
    // Each put carries its own request object and the queue its answer goes to.
    MapRPut first = new MapRPut(b("r1"), 1, new byte[][] { b("q") }, new byte[][] { b("v") }, 1,
                                "req1", cbq);
    MapRPut second = new MapRPut(b("r2"), 1, new byte[][] { b("q") }, new byte[][] { b("v") }, 1,
                                 "req2", cbq);
    first.next = second;
    // Calling done() on the head answers it and then every put linked through next, in chain
    // order, and unlinks the chain afterwards.
    first.done();
    assertArrayEquals(new Object[] { "req1", "MultiActionSuccess" }, cbq.poll(0));
    assertArrayEquals(new Object[] { "req2", "MultiActionSuccess" }, cbq.poll(0));
    assertNull(first.next);

    first.next = second;
    // An error status on the head fails the whole chain. Both requests receive the same exception
    // object, whose message holds the errno text and its number, 2.
    first.status = Errno.ENOENT;
    first.done();
    Object[] a1 = cbq.poll(0);
    Object[] a2 = cbq.poll(0);
    assertEquals("req2", a2[0]);
    assertSame(a1[1], a2[1]);
    assertEquals("Error in inserting row: No such file or directory(2)",
                 ((Exception) a1[1]).getMessage());
  }
}
