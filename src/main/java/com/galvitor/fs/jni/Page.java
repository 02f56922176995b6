package com.galvitor.fs.jni;

import java.nio.ByteBuffer;

/**
 * One 8192-byte page of a file; bytes validStart to validStart + validLen of bbuf hold data.
 */
public class Page {
	public long pageId;   /* file offset / 8192 */
	/**
	 * validStart + validLen must stay within the 8192-byte buffer.
	 */
	public int validStart;
	public int validLen;
	public ByteBuffer bbuf;
}
