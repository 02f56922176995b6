package com.galvitor.fs.jni;

/**
 * A get of one row. Null families mean all families, a null qualifier array for a family all its
 * columns; versions from minStamp up to (not including) maxStamp are returned, newest first.
 */
public class MapRGet implements MapRConstants.RowConstants {
	public byte[] key;
	public int[] families;
	public byte[][][] qualifiers;
	/**
	 * A get whose maxVersions is raised to 2 also returns the older version of each column.
	 */
	public int maxVersions = DEFAULT_MAX_VERSIONS;
	public long minStamp = DEFAULT_MIN_STAMP;
	public long maxStamp = DEFAULT_MAX_STAMP;
	/**
	 * The native layer fills this object in place, so each get carries its own answer.
	 */
	public MapRResult result = new MapRResult();

	public MapRResult getResult() {
		return result;
	}
}
