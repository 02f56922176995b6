/*
 * Native entry points for table operations: puts and deletes, gets, increments, appends,
 * check-and-mutate, scanners, bulk loading and schema lookups. Every call takes a client handle
 * and a table handle. The scanner and bulk-loader calls also take a long handle, returned by
 * GetScanner or GetBulkLoader, until the matching close call. Most calls return an int status.
 */
package com.galvitor.fs.jni;

public class MapRTableTools {

  public static native int FlushPuts(long clientHandle, long tableHandle);
  /**
   * Each MapRPut in putRows carries its own type code, so one call can mix puts and deletes.
   */
  public static native int PutOrDeleteRPC(long clientHandle, long tableHandle, MapRPut[] putRows, boolean async, boolean isMultiRow, boolean disableClientBuffering, MapRUserInfo userInfo);
  public static native int GetRPC(long clientHandle, long tableHandle, MapRGet[] gets, boolean isMultiRow, MapRUserInfo userInfo);
  public static native int IncrementRPC(long clientHandle, long tableHandle, MapRIncrement increment, boolean async, MapRUserInfo userInfo);
  public static native int AppendRPC(long clientHandle, long tableHandle, MapRPut append, boolean async, boolean isMultiRow, MapRUserInfo userInfo);
  public static native int FreeArena(long clientHandle, long tableHandle, long arenaHandle);
  public static native int CheckAndPutOrDeleteRPC(long clientHandle, long tableHandle, byte[] row, boolean checkNull, int matchType, byte[] comparisonValue, byte[] compareFilter, MapRPut putItem, boolean isPut, MapRUserInfo userInfo);

  public static native int ScanNext(long clientHandle, long tableHandle, long scannerHandle, int numResults, MapRResult[] results, MapRUserInfo userInfo);
  public static native int ScannerClose(long clientHandle, long tableHandle, long scannerHandle);  
  public static native int ScannerClearOldBuffer(long clientHandle, long tableHandle, long scannerHandle);
  /**
   * The returned handle is the scannerHandle for ScanNext, ScannerClearOldBuffer and ScannerClose.
   */
  public static native long GetScanner(long clientHandle, long tableHandle, MapRScan scan, MapRUserInfo userInfo);

  /**
   * The returned handle is the loaderHandle for BulkLoaderAppend and BulkLoaderClose.
   */
  public static native long GetBulkLoader(long clientHandle, long tableHandle, byte[] bulkLoadPath, MapRUserInfo userInfo); 
  public static native int BulkLoaderAppend(long clientHandle, long tableHandle, long loaderHandle, MapRPut[] bulkPuts, MapRUserInfo userInfo);
  public static native int BulkLoaderClose(long clientHandle, long tableHandle, long loaderHandle);

  public static native byte[] GetSchema(long clientHandle, long tableHandle, long schemaHandle);
  /**
   * The error argument is filled in by the native side, since the return value carries the name.
   */
  public static native String GetColumnFamilyName(long clientHandle, long tableHandle, int familyId, MapRConstants.ErrorValue error);
  public static native int GetColumnFamilyId(long clientHandle, long tableHandle, String familyName, MapRConstants.ErrorValue error );
}
