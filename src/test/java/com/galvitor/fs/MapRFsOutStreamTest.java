/*
 * Writes files through MapRFileSystem and checks the bytes that land under MapRClient.dir, the
 * stream's positions and the shared byte statistics. One file system, opened once, serves every
 * test.
 */
package com.galvitor.fs;

import static org.junit.Assert.*;

import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.stub.MapRClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Random;

import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapRFsOutStreamTest {
  private static MapRFileSystem fs;

  @BeforeClass
  public static void open() throws Exception {
    fs = new MapRFileSystem();
    fs.initialize(URI.create("maprfs:///"), Cluster.conf());
  }

  private static byte[] stored(String path) throws IOException {
    return Files.readAllBytes(new File(MapRClient.dir, path).toPath());
  }

  @Test
  public void writesAcrossPagesWithSingleBytesAndASeekBack() throws Exception {
    byte[] data = new byte[20000];
    new Random(1).nextBytes(data);
    MapRFsOutStream out = fs.create(new Path("/d/f1"));
    // The 8000 bytes stay inside page 0, which ends at 8192, so the single-byte writes below cross
    // the page boundary.
    out.write(data, 0, 8000);
    for (int i = 8000; i < 8400; i++) {
      out.write(data[i]);  // crosses from page 0 into page 1
    }
    out.write(data, 8400, 11600);
    // Seeking back to 100 overwrites 7 bytes already written, and the expected array gets the same
    // patch.
    out.seek(100);
    byte[] patch = "patched".getBytes();
    out.write(patch, 0, patch.length);
    System.arraycopy(patch, 0, data, 100, patch.length);
    out.sync();
    assertArrayEquals(data, stored("/d/f1"));
    // Writing at 20000 extends the file by one byte, to 20001.
    out.seek(20000);
    out.write(7);
    out.close();
    assertEquals(20001, stored("/d/f1").length);
    assertEquals(7, stored("/d/f1")[20000]);
    // Writes after close must fail.
    assertThrows(IOException.class, () -> out.write(1));
  }

  @Test
  public void appendWritesAtTheEndOfTheFile() throws Exception {
    long before = fs.getStatistics().getBytesWritten();
    MapRFsOutStream out = fs.create(new Path("/d/f2"));
    out.write("hello ".getBytes(), 0, 6);
    String fid = out.getFidStr();
    out.close();
    MapRFsOutStream app = fs.append(new Path("/d/f2"));
    // The appending stream starts at the end of the 6 bytes written before.
    assertEquals(6, app.getPos());
    app.write("world".getBytes(), 0, 5);
    assertEquals(fid, app.getFidStr());
    assertEquals(MapRConstants.DefaultChunkSize, app.getChunkSize());
    assertEquals(2, app.getFidServers().length);
    app.close();
    assertEquals("hello world", new String(stored("/d/f2")));
    // The statistics count the 6 plus 5 bytes of both streams, because both share the file
    // system's Statistics.
    assertEquals(before + 11, fs.getStatistics().getBytesWritten());
    assertThrows(IOException.class, () -> fs.append(new Path("/d/none")));
  }

  @Test
  public void clusterIsTheAuthorityElseTheFirstInTheConfFile() throws Exception {
    assertEquals("c2", fs.getClusterName(URI.create("maprfs://c2/x")));
    // With no authority the name falls back to c1, the first name in the conf file that
    // Cluster.conf wrote.
    assertEquals("c1", fs.getClusterName(URI.create("maprfs:///x")));
  }
}
