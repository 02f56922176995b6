package com.galvitor.fs.jni;

/**
 * A scan from startRow up to (not including) stopRow; a null or empty stopRow scans to the end.
 * Families, versions and time range are taken as MapRGet takes them.
 */
public class MapRScan implements MapRConstants.RowConstants {
	public byte[] startRow;
	/**
	 * Because empty means "to the end", an empty key cannot serve as a stop bound.
	 */
	public byte[] stopRow;
	public int[] families;
	public int maxVersions = DEFAULT_MAX_VERSIONS;
	public long minStamp = DEFAULT_MIN_STAMP;
	public long maxStamp = DEFAULT_MAX_STAMP;
}
