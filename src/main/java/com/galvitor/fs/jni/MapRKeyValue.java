package com.galvitor.fs.jni;

/**
 * One cell: a qualifier, its value and timestamp. Cells of equal qualifiers stand next to each
 * other; start and end mark the first and the last cell of such a run.
 */
public class MapRKeyValue {
	public byte[] qualifier;
	public byte[] value;
	public long timestamp;
	/**
	 * For three versions of one qualifier, start is set on the first and end on the third. A
	 * single cell has both set.
	 */
	public boolean start;
	public boolean end;

	public MapRKeyValue(byte[] qualifier, byte[] value, long timestamp, boolean start, boolean end) {
		this.qualifier = qualifier;
		this.value = value;
		this.timestamp = timestamp;
		this.start = start;
		this.end = end;
	}
}
