/*
 * Names the errno values the Java side compares against and gives each a short message for
 * exceptions.
 */
package com.galvitor.fs.jni;

/**
 * The errno codes that native calls return.
 */
public class Errno {
	public static final int ENOENT = 2;
	public static final int EEXIST = 17;
	public static final int EINVAL = 22;
	public static final int ESTALE = 116;
	public static final int ECANCELED = 125;  /* a check-and-mutate whose check failed */

	public static String toString(int errno) {
		switch (errno) {
		case ENOENT: return "No such file or directory";
		case EEXIST: return "File exists";
		case EINVAL: return "Invalid argument";
		case ESTALE: return "Stale file handle";
		case ECANCELED: return "Operation canceled";
		// Any other code still yields a message carrying its number.
		default: return "Unknown error " + errno;
		}
	}
}
