/*
 * Stand-in for the table side of the native client library and the table servers behind it: not
 * the real library, only what lets the project's code run here. Tables live in memory, rows in
 * key order and each cell's versions newest first; addFamily and moveTable are the calls of the
 * cluster's admin tool.
 */
package com.galvitor.fs.stub;

import static com.galvitor.fs.jni.MapRConstants.PutConstants.*;

import com.galvitor.fs.jni.Errno;
import com.galvitor.fs.jni.MapRConstants.ErrorValue;
import com.galvitor.fs.jni.MapRConstants.RowConstants;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRKeyValue;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.jni.MapRUserInfo;
import com.galvitor.fs.proto.Dbserver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import oadd.com.google.protobuf.ByteString;

public class MapRTableTools {
  // Settings: the rows in one tablet, and the tablets in one lookup's answer.
  public static int tabletRows = Integer.getInteger("stub.tablet.rows", 2);
  public static int tabletsPerLookup = Integer.getInteger("stub.tablets.per.lookup", 2);

  /** The arenas that hold results and are not yet freed. */
  public static final Set<Long> arenas = ConcurrentHashMap.newKeySet();

  private static final Map<String, Table> tables_ = new HashMap<>();
  private static long clock_;
  private static long nextArena_ = 1;

  /** The columns of one family of a row: qualifier, then versions newest first. */
  static class Cells extends TreeMap<byte[], TreeMap<Long, byte[]>> {
    Cells() {
      super(Arrays::compareUnsigned);
    }
  }

  static class Row extends TreeMap<Integer, Cells> {
  }

  static class Table {
    final int number = tables_.size() + 1;
    String fid = MapRClient.newFid();
    final Map<String, Integer> families = new LinkedHashMap<>();
    long version;
    final TreeMap<byte[], Row> rows = new TreeMap<>(Arrays::compareUnsigned);
  }

  /** A table as opened: stale once the table has moved to another fid. */
  static class TableHandle {
    final Table table;
    final String fid;
    final List<MapRPut[]> buffered = new ArrayList<>();

    TableHandle(Table table) {
      this.table = table;
      this.fid = table.fid;
    }
  }

  static class Scanner {
    final MapRScan scan;
    byte[] lastKey;
    long arena;

    Scanner(MapRScan scan) {
      this.scan = scan;
    }
  }

  static class Loader extends ArrayList<MapRPut> {
    final Table table;

    Loader(Table table) {
      this.table = table;
    }
  }

  // The admin tool's calls.

  public static synchronized void addFamily(String path, String family) {
    Table t = tables_.get(path);
    t.families.put(family, t.families.size() + 1);
    t.version++;
  }

  /** Gives the table a new fid: handles opened before answer ESTALE. */
  public static synchronized void moveTable(String path) {
    tables_.get(path).fid = MapRClient.newFid();
  }

  // What MapRClient's natives hand on.

  static synchronized int create(String path) {
    if (tables_.containsKey(path)) {
      return Errno.EEXIST;
    }
    tables_.put(path, new Table());
    return 0;
  }

  static synchronized void open(String path, ErrorValue error) {
    Table t = tables_.get(path);
    if (t == null) {
      error.error = Errno.ENOENT;
    } else {
      error.fileptr = MapRClient.add(new TableHandle(t));
    }
  }

  private static int tabletCount(Table t) {
    return Math.max(1, (t.rows.size() + tabletRows - 1) / tabletRows);
  }

  /** Up to tabletsPerLookup tablets, from the one that holds startKey. */
  static synchronized byte[] tablets(String path, byte[] startKey, ErrorValue error) {
    Table t = tables_.get(path);
    if (t == null) {
      error.error = Errno.ENOENT;
      return null;
    }
    List<byte[]> keys = new ArrayList<>(t.rows.keySet());
    int total = tabletCount(t);
    Dbserver.TabletLookupResponse.Builder resp =
        Dbserver.TabletLookupResponse.newBuilder().setNumTotalTablets(total);
    for (int i = 0; i < total && resp.getDescCount() < tabletsPerLookup; i++) {
      byte[] end = i + 1 < total ? keys.get((i + 1) * tabletRows) : new byte[0];
      if (end.length > 0 && Arrays.compareUnsigned(end, startKey) <= 0) {
        continue;  // the tablet ends before startKey
      }
      byte[] start = i == 0 ? new byte[0] : keys.get(i * tabletRows);
      resp.addDesc(Dbserver.TabletDesc.newBuilder().setStartKey(ByteString.copyFrom(start))
          .setEndKey(ByteString.copyFrom(end)).setCid(t.number * 1000 + i));
    }
    return resp.build().toByteArray();
  }

  static synchronized boolean hasContainer(int cid) {
    for (Table t : tables_.values()) {
      if (t.number == cid / 1000 && cid % 1000 < tabletCount(t)) {
        return true;
      }
    }
    return false;
  }

  // Helpers of the natives below.

  private static TableHandle handle(long tableHandle) {
    Object h = MapRClient.handles.get(tableHandle);
    return h instanceof TableHandle ? (TableHandle) h : null;
  }

  private static int status(TableHandle h) {
    return h == null ? Errno.EINVAL : h.fid.equals(h.table.fid) ? 0 : Errno.ESTALE;
  }

  private static int hasFamilies(Table t, int[] families) {
    for (int f : families == null ? new int[0] : families) {
      if (!t.families.containsValue(f)) {
        return Errno.ENOENT;
      }
    }
    return 0;
  }

  private static int check(Table t, MapRPut p) {
    boolean known = (p.type & TYPE_ISDELETE_MASK) == 0 || p.type == TYPE_DELETE_ROW
        || p.type == TYPE_DELETE_ROW_ASYNC || p.type == TYPE_DELETE_CELLS
        || p.type == TYPE_DELETE_CELLS_ASYNC || p.type == TYPE_DELETE_CELLS_EXACT_ASYNC;
    return known ? hasFamilies(t, p.families) : Errno.EINVAL;
  }

  /** The latest timestamp stands for the server's time, which never repeats. */
  private static long stamp(long ts) {
    return ts == RowConstants.DEFAULT_MAX_STAMP ? (clock_ = Math.max(clock_ + 1,
        System.currentTimeMillis())) : ts;
  }

  private static TreeMap<Long, byte[]> versions(Table t, byte[] key, int family, byte[] qual) {
    return t.rows.computeIfAbsent(key, k -> new Row()).computeIfAbsent(family, f -> new Cells())
        .computeIfAbsent(qual, q -> new TreeMap<>(Collections.reverseOrder()));
  }

  /** The newest value of a column, in the given family or, for -1, in any. */
  private static byte[] latest(Table t, byte[] key, int family, byte[] qual) {
    Row row = t.rows.get(key);
    if (row == null) {
      return null;
    }
    for (Map.Entry<Integer, Cells> e : row.entrySet()) {
      TreeMap<Long, byte[]> v = e.getValue().get(qual);
      if ((family == -1 || e.getKey() == family) && v != null && !v.isEmpty()) {
        return v.firstEntry().getValue();
      }
    }
    return null;
  }

  private static void forEachCell(MapRPut p, BiConsumer<Integer, MapRKeyValue> action) {
    int cell = 0;
    for (int f = 0; f < p.numFamilies; f++) {
      for (int c = 0; c < p.cellsPerFamily[f]; c++) {
        action.accept(p.families[f], p.keyvals[cell++]);
      }
    }
  }

  private static void apply(Table t, MapRPut p) {
    forEachCell(p, (family, kv) -> {
      TreeMap<Long, byte[]> versions = versions(t, p.key, family, kv.qualifier);
      if (p.type == TYPE_DELETE_CELLS || p.type == TYPE_DELETE_CELLS_ASYNC) {
        versions.tailMap(kv.timestamp, true).clear();  // this version and older ones
      } else if (p.type == TYPE_DELETE_CELLS_EXACT_ASYNC) {
        versions.remove(kv.timestamp);
      } else {
        versions.put(stamp(kv.timestamp), kv.value);
      }
    });
    Row row = t.rows.computeIfAbsent(p.key, k -> new Row());
    if (p.type == TYPE_DELETE_ROW || p.type == TYPE_DELETE_ROW_ASYNC) {
      for (Map.Entry<Integer, Cells> e : row.entrySet()) {
        if (p.numFamilies == 0 || Arrays.stream(p.families).anyMatch(f -> f == e.getKey())) {
          e.getValue().values().forEach(v -> v.tailMap(p.rowTimeStamp, true).clear());
        }
      }
    }
    row.values().forEach(cells -> cells.values().removeIf(Map::isEmpty));
    row.values().removeIf(Map::isEmpty);
    if (row.isEmpty()) {
      t.rows.remove(p.key);
    }
  }

  private static int indexOf(int[] families, int family) {
    for (int i = 0; families != null && i < families.length; i++) {
      if (families[i] == family) {
        return i;
      }
    }
    return -1;
  }

  /** Fills r with the row's cells that are asked for, if it has any; the arena holds them. */
  private static boolean fill(Table t, byte[] key, int[] families, byte[][][] qualifiers,
                              int maxVersions, long minStamp, long maxStamp, MapRResult r,
                              long arena) {
    Row row = t.rows.get(key);
    List<Integer> fams = new ArrayList<>();
    List<Integer> counts = new ArrayList<>();
    List<MapRKeyValue> kvs = new ArrayList<>();
    for (Map.Entry<Integer, Cells> fe : row == null ? new Row().entrySet() : row.entrySet()) {
      int fi = indexOf(families, fe.getKey());
      if (families != null && fi < 0) {
        continue;
      }
      byte[][] wanted = qualifiers == null || fi < 0 ? null : qualifiers[fi];
      int before = kvs.size();
      for (Map.Entry<byte[], TreeMap<Long, byte[]>> ce : fe.getValue().entrySet()) {
        if (wanted != null && Arrays.stream(wanted).noneMatch(q -> Arrays.equals(q, ce.getKey()))) {
          continue;
        }
        int first = kvs.size();
        for (Map.Entry<Long, byte[]> v : ce.getValue().entrySet()) {
          if (v.getKey() >= minStamp && v.getKey() < maxStamp && kvs.size() - first < maxVersions) {
            kvs.add(new MapRKeyValue(ce.getKey(), v.getValue(), v.getKey(), kvs.size() == first,
                                     false));
          }
        }
        if (kvs.size() > first) {
          kvs.get(kvs.size() - 1).end = true;
        }
      }
      if (kvs.size() > before) {
        fams.add(fe.getKey());
        counts.add(kvs.size() - before);
      }
    }
    if (kvs.isEmpty()) {
      return false;
    }
    r.key = key;
    r.families = fams.stream().mapToInt(Integer::intValue).toArray();
    r.cellsPerFamily = counts.stream().mapToInt(Integer::intValue).toArray();
    r.keyvals = kvs.toArray(new MapRKeyValue[0]);
    r.arena = arena;
    arenas.add(arena);
    return true;
  }

  // The natives of com.galvitor.fs.jni.MapRTableTools.

  public static synchronized int FlushPuts(long clientHandle, long tableHandle) {
    TableHandle h = handle(tableHandle);
    if (status(h) != 0) {
      return status(h);
    }
    for (MapRPut[] batch : h.buffered) {
      // the batch is answered as one chain
      for (int i = 0; i < batch.length; i++) {
        apply(h.table, batch[i]);
        if (i > 0) {
          batch[i - 1].next = batch[i];
        }
      }
      batch[0].done();
    }
    h.buffered.clear();
    return 0;
  }

  public static synchronized int PutOrDeleteRPC(long clientHandle, long tableHandle,
      MapRPut[] putRows, boolean async, boolean isMultiRow, boolean disableClientBuffering,
      MapRUserInfo userInfo) {
    TableHandle h = handle(tableHandle);
    int s = status(h);
    for (int i = 0; s == 0 && i < putRows.length; i++) {
      s = check(h.table, putRows[i]);
    }
    if (s != 0) {
      return s;
    }
    if (async && !disableClientBuffering) {
      h.buffered.add(putRows.clone());
    } else {
      for (MapRPut p : putRows) {
        apply(h.table, p);
      }
    }
    return 0;
  }

  public static synchronized int GetRPC(long clientHandle, long tableHandle, MapRGet[] gets,
                                        boolean isMultiRow, MapRUserInfo userInfo) {
    TableHandle h = handle(tableHandle);
    int s = status(h);
    for (int i = 0; s == 0 && i < gets.length; i++) {
      s = hasFamilies(h.table, gets[i].families);
    }
    if (s != 0) {
      return s;
    }
    for (MapRGet g : gets) {
      fill(h.table, g.key, g.families, g.qualifiers, g.maxVersions, g.minStamp, g.maxStamp,
           g.result, nextArena_++);
    }
    return 0;
  }

  public static synchronized int IncrementRPC(long clientHandle, long tableHandle,
      MapRIncrement incr, boolean async, MapRUserInfo userInfo) {
    TableHandle h = handle(tableHandle);
    int s = status(h) != 0 ? status(h) : hasFamilies(h.table, incr.families);
    for (int f = 0; s == 0 && f < incr.families.length; f++) {
      for (byte[] q : incr.qualifiers[f]) {
        byte[] v = latest(h.table, incr.key, incr.families[f], q);
        s = v == null || v.length == 8 ? s : Errno.EINVAL;
      }
    }
    if (s != 0) {
      return s;
    }
    incr.newValues = new long[incr.families.length][];
    for (int f = 0; f < incr.families.length; f++) {
      incr.newValues[f] = new long[incr.qualifiers[f].length];
      for (int c = 0; c < incr.qualifiers[f].length; c++) {
        byte[] v = latest(h.table, incr.key, incr.families[f], incr.qualifiers[f][c]);
        long n = (v == null ? 0 : ByteBuffer.wrap(v).getLong()) + incr.deltas[f][c];
        versions(h.table, incr.key, incr.families[f], incr.qualifiers[f][c])
            .put(stamp(RowConstants.DEFAULT_MAX_STAMP), ByteBuffer.allocate(8).putLong(n).array());
        incr.newValues[f][c] = n;
      }
    }
    return 0;
  }

  /** Appends each cell's value to the column's newest one; unless async, the result comes back. */
  public static synchronized int AppendRPC(long clientHandle, long tableHandle, MapRPut append,
      boolean async, boolean isMultiRow, MapRUserInfo userInfo) {
    TableHandle h = handle(tableHandle);
    int s = status(h) != 0 ? status(h) : check(h.table, append);
    if (s != 0) {
      return s;
    }
    forEachCell(append, (family, kv) -> {
      byte[] old = latest(h.table, append.key, family, kv.qualifier);
      byte[] v = old == null ? kv.value : ByteBuffer.allocate(old.length + kv.value.length)
          .put(old).put(kv.value).array();
      versions(h.table, append.key, family, kv.qualifier).put(stamp(kv.timestamp), v);
      if (!async) {
        kv.value = v;
      }
    });
    return 0;
  }

  public static synchronized int FreeArena(long clientHandle, long tableHandle, long arenaHandle) {
    return arenas.remove(arenaHandle) ? 0 : Errno.EINVAL;
  }

  /**
   * compareFilter is the column: its family id (-1 for any) as a 4-byte big-endian int, then its
   * qualifier. Only matchType 0, equal, is known. A failed check answers ECANCELED.
   */
  public static synchronized int CheckAndPutOrDeleteRPC(long clientHandle, long tableHandle,
      byte[] row, boolean checkNull, int matchType, byte[] comparisonValue, byte[] compareFilter,
      MapRPut putItem, boolean isPut, MapRUserInfo userInfo) {
    TableHandle h = handle(tableHandle);
    int s = status(h) != 0 ? status(h) : matchType != 0 ? Errno.EINVAL : check(h.table, putItem);
    if (s != 0) {
      return s;
    }
    byte[] v = latest(h.table, row, ByteBuffer.wrap(compareFilter).getInt(),
                      Arrays.copyOfRange(compareFilter, 4, compareFilter.length));
    if (checkNull ? v != null : !Arrays.equals(v, comparisonValue)) {
      return Errno.ECANCELED;
    }
    apply(h.table, putItem);
    return 0;
  }

  public static synchronized long GetScanner(long clientHandle, long tableHandle, MapRScan scan,
                                             MapRUserInfo userInfo) {
    TableHandle h = handle(tableHandle);
    int s = status(h) != 0 ? status(h) : hasFamilies(h.table, scan.families);
    return s != 0 ? -s : MapRClient.add(new Scanner(scan));
  }

  /** Fills up to numResults rows after the last one given; the rest stay empty at the end. */
  public static synchronized int ScanNext(long clientHandle, long tableHandle,
      long scannerHandle, int numResults, MapRResult[] results, MapRUserInfo userInfo) {
    TableHandle h = handle(tableHandle);
    Object o = MapRClient.handles.get(scannerHandle);
    int s = status(h) != 0 ? status(h) : o instanceof Scanner ? 0 : Errno.EINVAL;
    if (s != 0) {
      return s;
    }
    Scanner sc = (Scanner) o;
    byte[] start = sc.scan.startRow == null ? new byte[0] : sc.scan.startRow;
    NavigableMap<byte[], Row> rest = sc.lastKey == null ? h.table.rows.tailMap(start, true)
        : h.table.rows.tailMap(sc.lastKey, false);
    byte[] stop = sc.scan.stopRow;
    sc.arena = nextArena_++;
    int i = 0;
    for (byte[] key : rest.keySet()) {
      if (i == numResults || stop != null && stop.length > 0
          && Arrays.compareUnsigned(key, stop) >= 0) {
        break;
      }
      if (fill(h.table, key, sc.scan.families, null, sc.scan.maxVersions, sc.scan.minStamp,
               sc.scan.maxStamp, results[i], sc.arena)) {
        i++;
      }
      sc.lastKey = key;
    }
    return 0;
  }

  /** Frees the arena of the scanner's last batch. */
  public static synchronized int ScannerClearOldBuffer(long clientHandle, long tableHandle,
                                                       long scannerHandle) {
    Object o = MapRClient.handles.get(scannerHandle);
    if (!(o instanceof Scanner)) {
      return Errno.EINVAL;
    }
    arenas.remove(((Scanner) o).arena);
    return 0;
  }

  public static synchronized int ScannerClose(long clientHandle, long tableHandle,
                                              long scannerHandle) {
    int s = ScannerClearOldBuffer(clientHandle, tableHandle, scannerHandle);
    MapRClient.handles.remove(scannerHandle);
    return s;
  }

  public static synchronized long GetBulkLoader(long clientHandle, long tableHandle,
                                                byte[] bulkLoadPath, MapRUserInfo userInfo) {
    TableHandle h = handle(tableHandle);
    return status(h) != 0 ? -status(h) : MapRClient.add(new Loader(h.table));
  }

  public static synchronized int BulkLoaderAppend(long clientHandle, long tableHandle,
      long loaderHandle, MapRPut[] bulkPuts, MapRUserInfo userInfo) {
    Object o = MapRClient.handles.get(loaderHandle);
    int s = o instanceof Loader ? 0 : Errno.EINVAL;
    for (int i = 0; s == 0 && i < bulkPuts.length; i++) {
      s = check(((Loader) o).table, bulkPuts[i]);
    }
    if (s == 0) {
      Collections.addAll((Loader) o, bulkPuts);
    }
    return s;
  }

  /** The loader's rows appear in the table when it closes. */
  public static synchronized int BulkLoaderClose(long clientHandle, long tableHandle,
                                                 long loaderHandle) {
    Object o = MapRClient.handles.remove(loaderHandle);
    if (!(o instanceof Loader)) {
      return Errno.EINVAL;
    }
    for (MapRPut p : (Loader) o) {
      apply(((Loader) o).table, p);
    }
    return 0;
  }

  /** The table's schema, or null if it is not newer than schemaHandle, the version known. */
  public static synchronized byte[] GetSchema(long clientHandle, long tableHandle,
                                              long schemaHandle) {
    TableHandle h = handle(tableHandle);
    if (status(h) != 0 || Long.compareUnsigned(schemaHandle, h.table.version) >= 0) {
      return null;
    }
    Dbserver.ColumnFamilyScanResponse.Builder schema =
        Dbserver.ColumnFamilyScanResponse.newBuilder().setVersion(h.table.version);
    h.table.families.forEach((name, id) -> schema.addCfAttrList(Dbserver.ColumnFamilyAttr
        .newBuilder().setSchFamily(Dbserver.SchemaFamily.newBuilder().setId(id).setName(name))));
    return schema.build().toByteArray();
  }

  public static synchronized String GetColumnFamilyName(long clientHandle, long tableHandle,
      int familyId, ErrorValue error) {
    TableHandle h = handle(tableHandle);
    error.error = status(h);
    if (error.error == 0) {
      for (Map.Entry<String, Integer> e : h.table.families.entrySet()) {
        if (e.getValue() == familyId) {
          return e.getKey();
        }
      }
      error.error = Errno.ENOENT;
    }
    return null;
  }

  public static synchronized int GetColumnFamilyId(long clientHandle, long tableHandle,
      String familyName, ErrorValue error) {
    TableHandle h = handle(tableHandle);
    error.error = status(h);
    Integer id = error.error == 0 ? h.table.families.get(familyName) : null;
    if (error.error == 0 && id == null) {
      error.error = Errno.ENOENT;
    }
    return id == null ? 0 : id;
  }
}
