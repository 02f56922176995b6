package com.galvitor.fs.jni;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * A row put or delete request passed to the native table API,
 * holding the row key, families and key-value cells.
 */
public class MapRPut extends MapRAsyncRpc {

	/**
	 * Each cell adds its timestamp to the row size at this many bytes.
	 */
	private final static int SIZEOF_LONG = 8; //Number of bytes in a long
	
	public byte[] key;  /* row key */
	public int[] families;  /* family ids */
	public int[] cellsPerFamily; /* number of columns for each family id */
	public MapRKeyValue[] keyvals; /* keyvalue data structure holding for all tuples */
	public long rowTotalBytes; /* total size for the row across all cells */
	public int numFamilies;
	public int numCells;
	public byte type;
	public int status;
	public long rowTimeStamp; /* common value used for all cells when client doesn't set cell timestamps */
	public byte[] tableUuid;
	public MapRPut next;

	public MapRPut() {
	}
	public MapRKeyValue[] getKeyValues(){
		return this.keyvals;
	}

	/**
	 * Flattens the per-family qualifier and value arrays into one keyvals array in family order.
	 * Example: key of 4 bytes, one cell with a 3-byte qualifier and a 5-byte value gives
	 * rowTotalBytes = 4 + 3 + 5 + 8 = 20.
	 */
	private void MapRPutCommon(byte[] key, int[] rqFamilies, byte[][][] qualifiers, byte[][][] values,
			long rowTimeStamp, long[][] cellTimeStamps, byte rqType) {

		this.key = key;
		this.type = rqType;		
		this.numCells = 0;

		// Null families mean no families and no cells; keyvals then stays null.
		if (rqFamilies == null) {
			this.numFamilies = 0;
		} else {
			this.numFamilies = rqFamilies.length;
		}

		this.families = new int[this.numFamilies];
		for (int i=0 ;i < this.numFamilies; i++) {
			this.families[i] = rqFamilies[i];
		}

		this.cellsPerFamily = new int[this.numFamilies];
		// A non-null qualifier array needs one entry per family, or indexing fails.
		if (qualifiers == null) {
			for (int i=0; i < this.numFamilies; i++) {
				this.cellsPerFamily[i] = 0;
			}
		} else {
			for (int i=0; i < this.numFamilies; i++) {
				this.cellsPerFamily[i] = qualifiers[i].length;
				this.numCells += this.cellsPerFamily[i];
			}
		}

		this.rowTotalBytes = key.length;
		this.rowTimeStamp = rowTimeStamp;
		if (this.numCells > 0) {
			this.keyvals = new MapRKeyValue[this.numCells];	
			int cellIndex = 0;
			for (int fIndex = 0; fIndex < this.numFamilies; fIndex++) {
				for (int cIndex = 0; cIndex < this.cellsPerFamily[fIndex]; cIndex++) {
					boolean start = false;
					boolean end = false;
					/* A cell whose qualifier differs from both neighbours is both start and end. */
					if ((cIndex == 0) || (!Arrays.equals(qualifiers[fIndex][cIndex-1], qualifiers[fIndex][cIndex])))  {
						start = true;
					} 
					// Start and end flags group equal neighbouring qualifiers into runs, so
					// callers must keep equal qualifiers next to each other.
					if ((cIndex == (cellsPerFamily[fIndex]-1)) || (!Arrays.equals(qualifiers[fIndex][cIndex], qualifiers[fIndex][cIndex+1]))) {
						end = true;
					}

					long ctm;
					// Without per-cell timestamps every cell uses the row timestamp.
					if (cellTimeStamps == null) {
						ctm = this.rowTimeStamp;
					} else {
						ctm = cellTimeStamps[fIndex][cIndex];
					}

					byte[] value = null;
					/* delete types carry no values */
					if ((this.type & MapRConstants.PutConstants.TYPE_ISDELETE_MASK) == 0) {
						value = values[fIndex][cIndex];
					}

					this.keyvals[cellIndex] = new MapRKeyValue(qualifiers[fIndex][cIndex], value, ctm, start, end);
					cellIndex++;

					// Delete types add no value bytes, only qualifier and timestamp.
					int valueLength = value == null ? 0 : values[fIndex][cIndex].length;
					this.rowTotalBytes += qualifiers[fIndex][cIndex].length + valueLength + SIZEOF_LONG;
				}
			}
		}
	}

	public MapRPut(byte[] key, int rqFamily, byte[][] qualifiers, byte[][] values, long rowTimeStamp) {
		MapRPutCommon(key, new int[]{rqFamily}, new byte[][][]{qualifiers}, new byte[][][]{values}, rowTimeStamp, null, MapRConstants.PutConstants.TYPE_PUT_ROW_ASYNC);
	}

	public MapRPut(byte[] key, int rqFamily, byte[][] qualifiers, byte[][] values, long rowTimeStamp, Object request, MapRCallBackQueue cbq) {
		this.request = request;
		this.cbq = cbq;
		MapRPutCommon(key, new int[]{rqFamily}, new byte[][][]{qualifiers}, new byte[][][]{values}, rowTimeStamp, null, MapRConstants.PutConstants.TYPE_PUT_ROW_ASYNC);
	}

	public MapRPut(byte[] key, int rqFamily, byte[][] qualifiers, byte[][] values, long rowTimeStamp, byte rqType) {
		MapRPutCommon(key, new int[]{rqFamily}, new byte[][][]{qualifiers}, new byte[][][]{values}, rowTimeStamp, null, rqType);
	}

	public MapRPut(byte[] key, int[] rqFamilies, byte[][][] qualifiers, byte[][][] values, long rowTimeStamp, long[][] cellTimeStamps, byte rqType) {
		MapRPutCommon(key, rqFamilies, qualifiers, values, rowTimeStamp, cellTimeStamps, rqType);
	}

	public MapRPut(byte[] key, int[] rqFamilies, byte[][][] qualifiers, byte[][][] values, long rowTimeStamp, long[][] cellTimeStamps, Object request, MapRCallBackQueue cbq) {
		this.request = request;
		this.cbq = cbq;
		MapRPutCommon(key, rqFamilies, qualifiers, values, rowTimeStamp, cellTimeStamps, MapRConstants.PutConstants.TYPE_PUT_ROW_ASYNC);
	}

	public long rowTotalBytes() {
		return this.rowTotalBytes;
	}

	/**
	 * Answers every request in the chain with one shared result and unlinks the chain as it goes.
	 */
	public void done() {
		LinkedList<Object> requests = new LinkedList<Object>();
		LinkedList<Object> responses = new LinkedList<Object>();
		/*
		 * Every chained request gets the same response: a success marker,
		 * or an exception built from this put's status.
		 */
		Object error = "MultiActionSuccess";
		if (this.status != 0) {
			error = new Exception("Error in inserting row: " + Errno.toString(this.status) + "(" + this.status + ")");
		}

		for (MapRPut req = this; req != null;) {
			if (req.getAsyncRequest() != null) {
				requests.add(req.getAsyncRequest());
				responses.add(error);
			}

			MapRPut t = req;
			req = req.next;
			// Clearing each link lets the processed puts be freed and keeps them from being walked
			// again.
			t.next = null;
		}
		callback(requests, responses);
	}

}
