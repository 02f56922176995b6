/*
 * Fills a table so that its tablets are split across several lookup answers, then checks the
 * tablet scanner. It must join those answers into one key-ordered walk, return one lookup's
 * tablets per nextSet, and start at the tablet that holds a given key. It also checks that a
 * container id resolves to one of the configured servers and that an unknown id fails.
 */
package com.galvitor.fs;

import static com.galvitor.fs.Cluster.*;
import static org.junit.Assert.*;

import com.galvitor.fs.proto.Dbserver.TabletDesc;
import com.galvitor.fs.stub.MapRClient;
import com.galvitor.fs.stub.MapRTableTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MapRTabletScannerTest {
  @Test
  public void tabletsAreWalkedInKeyOrderAcrossLookups() throws Exception {
    // With two rows per tablet and two tablets per lookup, seven rows make ceil(7/2) = 4 tablets,
    // fetched in two lookups of two.
    MapRTableTools.tabletRows = 2;
    MapRTableTools.tabletsPerLookup = 2;
    MapRHTable table = table(Cluster.conf(), "/tablets");
    for (int i = 0; i < 7; i++) {
      table.syncPut(put("r" + i, 1, "q", "v", 1));
    }
    MapRTabletScanner scanner = table.getTabletScanner();
    List<TabletDesc> tablets = new ArrayList<>();
    for (TabletDesc t; (t = scanner.next()) != null;) {
      tablets.add(t);
    }
    assertEquals(4, tablets.size());
    assertEquals(4, scanner.getTotal());
    assertTrue(scanner.hasTotal());
    // Empty keys mark the open ends: the first tablet has no lower bound and the last has no upper
    // bound. The loop below checks that the tablets between them leave no gaps.
    assertTrue(tablets.get(0).getStartKey().isEmpty());
    assertTrue(tablets.get(3).getEndKey().isEmpty());
    for (int i = 1; i < 4; i++) {
      assertEquals(tablets.get(i - 1).getEndKey(), tablets.get(i).getStartKey());
    }

    scanner = table.getTabletScanner();
    // Each nextSet call gives exactly one lookup's answer; after two answers of two tablets, null
    // ends the walk.
    assertEquals(tablets.subList(0, 2), scanner.nextSet());
    assertEquals(tablets.subList(2, 4), scanner.nextSet());
    assertNull(scanner.nextSet());

    // The tablets are [, r2), [r2, r4), [r4, r6) and [r6, ). Key r5 falls in the third one, index
    // 2, so a scanner started there returns it first.
    assertEquals(tablets.get(2), table.getTabletScanner("r5".getBytes()).next());

    String server = table.getServerForCid(tablets.get(1).getCid());
    assertTrue(server, Arrays.asList(MapRClient.servers).contains(server));
    // No table owns container 1, so resolving it must fail with an IOException.
    assertThrows(IOException.class, () -> table.getServerForCid(1));
  }
}
