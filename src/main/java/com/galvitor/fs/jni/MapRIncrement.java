package com.galvitor.fs.jni;

/**
 * Adds deltas[f][c] to the 8-byte big-endian long in column qualifiers[f][c] of family
 * families[f]; the native layer puts the new values into newValues.
 */
public class MapRIncrement {
	public byte[] key;
	public int[] families;
	public byte[][][] qualifiers;
	public long[][] deltas;
	/**
	 * Has the same shape as deltas. For example, deltas of 5 and then 3 on an empty column leave
	 * 8.
	 */
	public long[][] newValues;
}
