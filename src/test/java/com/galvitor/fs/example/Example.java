/*
 * Runs the library's calls in the order each one needs. The RPC server is initialized before a
 * binding to its port is opened. The file system is initialized with the cluster URI before files
 * are created. Families are added to the table before it is opened and their ids are read. Puts
 * are flushed before the row is read back. Every scanner and handle is closed at the end.
 */
package com.galvitor.fs.example;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRFsOutStream;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.MapRResultScanner;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcExport;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbserver.SchemaFamily;
import com.galvitor.fs.proto.Dbserver.TabletDesc;
import com.galvitor.fs.stub.MapRTableTools;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * How a caller uses the library, run on the stand-in in stubs/: an RPC service and a call to it,
 * a file written and appended to, and a table filled, read, scanned, counted and walked by tablet.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    // RPC: program 1 greets whoever its request names.
    RpcExport greeter = new RpcExport(1, (ctx, request) -> {
      try {
        String name = SchemaFamily.parseFrom(request).getName();
        Rpc.sendReply(ctx, SchemaFamily.newBuilder().setName("hello, " + name).build());
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    // Port 0 lets initialize choose a free port, whose number it returns for the binding below.
    int port = Rpc.initialize(0, 2, "c1", new RpcExport[] { greeter }, null);
    long binding = Rpc.openBinding("localhost", port);
    // Program 1, procedure 0. The reply bytes are parsed with the same message type that the
    // greeter sent.
    byte[] reply = Rpc.sendRequest(binding, 1, 0, SchemaFamily.newBuilder().setName("example").build());
    System.out.println("rpc on port " + port + " replied: " + SchemaFamily.parseFrom(reply).getName());

    // Files: create one, then append to it.
    Configuration conf = new Configuration();
    MapRFileSystem fs = new MapRFileSystem();
    fs.initialize(URI.create("maprfs://c1/"), conf);
    Path file = new Path("maprfs://c1/example/notes.txt");
    MapRFsOutStream out = fs.create(file);
    out.write("first line\n".getBytes());
    out.close();
    out = fs.append(file);
    out.write("second line\n".getBytes());
    System.out.println("file " + file + ": fid " + out.getFidStr() + ", " + out.getPos() + " bytes");
    out.close();

    // Tables: the admin tool adds the families, then the table is opened and used.
    MapRHTable table = new MapRHTable();
    table.createTable(conf, "maprfs://c1/example/users".getBytes());
    // addFamily numbers families from 1 in the order they are added, so info gets id 1 and stats
    // gets id 2.
    MapRTableTools.addFamily("/example/users", "info");
    MapRTableTools.addFamily("/example/users", "stats");
    table.init(conf, new Path("maprfs://c1/example/users"));
    int info = table.getFamilyId("info");
    for (String user : new String[] { "ann", "bob", "cid", "dee", "eve" }) {
      table.put(new MapRPut(user.getBytes(), info, new byte[][] { "email".getBytes() },
                            new byte[][] { (user + "@example.com").getBytes() }, Long.MAX_VALUE));
    }
    // The puts may still be held in the client's buffer, so they are flushed before the get reads
    // bob back.
    table.flushCommits();
    MapRGet get = new MapRGet();
    get.key = "bob".getBytes();
    // Bob has only one stored cell, his email, so it is at index 0.
    System.out.println("get bob: " + new String(table.get(get).keyvals[0].value));

    MapRResultScanner scanner = new MapRResultScanner(new MapRScan(), table);
    // The end of the scan is a result whose key is null, not a null result, so the loop tests
    // row.key.
    for (MapRResult row; (row = scanner.nextRow()).key != null;) {
      System.out.println("scan: " + new String(row.key) + " " + new String(row.keyvals[0].value));
    }
    scanner.close();

    // The arrays are parallel: qualifiers[f][c] and deltas[f][c] belong to families[f], and
    // newValues comes back in the same shape.
    MapRIncrement visits = new MapRIncrement();
    visits.key = "ann".getBytes();
    visits.families = new int[] { table.getFamilyId("stats") };
    visits.qualifiers = new byte[][][] { { "visits".getBytes() } };
    visits.deltas = new long[][] { { 1 } };
    table.increment(visits);
    table.increment(visits);
    // In MapRTableTools a column that does not exist yet counts as 0, so two increments of 1 leave
    // ann's visits at 2.
    System.out.println("ann's visits: " + visits.newValues[0][0]);

    // With the default two rows per tablet, the five sorted users ann, bob, cid, dee and eve make
    // three tablets: [, cid), [cid, eve) and [eve, ). Empty keys print as empty strings.
    MapRTabletScanner tablets = table.getTabletScanner();
    for (TabletDesc t; (t = tablets.next()) != null;) {
      System.out.println("tablet [" + t.getStartKey().toStringUtf8() + ", "
          + t.getEndKey().toStringUtf8() + ") on " + table.getServerForCid(t.getCid()));
    }
    table.close();
    fs.close();
  }
}
