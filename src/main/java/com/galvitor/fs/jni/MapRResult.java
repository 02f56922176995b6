package com.galvitor.fs.jni;

/**
 * A row as the native layer fills it in: its key and its cells, laid out as MapRPut lays out its
 * own, held in an arena that MapRHTable.freeArena frees. An empty result has a null key.
 */
public class MapRResult {
	public byte[] key;
	public int[] families;
	public int[] cellsPerFamily;
	public MapRKeyValue[] keyvals;
	/**
	 * Passed to MapRHTable.freeArena once the cells are no longer read.
	 */
	public long arena;
}
