package com.galvitor.fs;

import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRKeyValue;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.stub.MapRClient;
import com.galvitor.fs.stub.MapRTableTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/** Points the client at a fresh home (cluster c1) and the stand-in at a fresh file folder. */
class Cluster {
  static Configuration conf() throws IOException {
    // Uses a new temporary home on every call, so files and tables from earlier tests are not
    // seen.
    File home = Files.createTempDirectory("home").toFile();
    new File(home, "conf").mkdirs();
    // Its single line makes c1 the default cluster for URIs that have no authority.
    Files.write(new File(home, "conf/mapr-clusters.conf").toPath(),
                "c1 secure=false localhost:7222\n".getBytes());
    // The system property wins over the environment variable, so this home is used whatever the
    // environment sets.
    System.setProperty(MapRConstants.MAPR_PROPERTY_HOME, home.getPath());
    // The stub stores its files under the new home.
    MapRClient.dir = new File(home, "data");
    return new Configuration();
  }

  /** A new table with families f (id 1) and g (id 2), opened. */
  static MapRHTable table(Configuration conf, String name) throws IOException {
    MapRHTable table = new MapRHTable();
    // Families get ids in the order they are added: f is 1, g is 2.
    table.createTable(conf, name.getBytes());
    MapRTableTools.addFamily(name, "f");
    MapRTableTools.addFamily(name, "g");
    table.init(conf, new Path(name));
    return table;
  }

  static MapRPut put(String row, int family, String qual, String value, long ts) {
    return new MapRPut(row.getBytes(), family, new byte[][] { qual.getBytes() },
                       new byte[][] { value.getBytes() }, ts,
                       MapRConstants.PutConstants.TYPE_PUT_ROW);
  }

  static MapRGet get(String row) {
    MapRGet g = new MapRGet();
    g.key = row.getBytes();
    return g;
  }

  /** The newest value of the row's first column, or null. */
  static String value(MapRHTable table, String row) throws IOException {
    MapRKeyValue[] kv = table.get(get(row)).keyvals;
    // keyvals[0] is the newest version of the first column. A null keyvals means the row has no
    // cells.
    return kv == null ? null : new String(kv[0].value);
  }
}
