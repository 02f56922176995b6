/*
 * Shared constants for the native filesystem and table layer. They cover file attribute bit flags,
 * chunk sizes, default paths and addresses, separators and limits, Hadoop property names, put and
 * delete type codes, and row timestamp bounds. Two small holder classes carry results between Java
 * and native calls.
 */
package com.galvitor.fs.jni;

public interface MapRConstants {

	/**
	 * Each attribute flag is a distinct power of two, so flags can be OR-ed into one mask; for
	 * example, UserBit | ModeBit gives 0x11.
	 */
	public static final int UserBit  = 0x01;  
	public static final int GroupBit = 0x02;  
	public static final int MtimeBit = 0x04;  
	public static final int AtimeBit = 0x08;  
	public static final int ModeBit = 	 0x010;
	public static final int ReplBit =    0x020;  
	public static final int CompressBit =0x040;  
	public static final int ChunkSizeBit=0x0080;  
	public static final int CompressorTypeBit=0x200;
	public static final int FidNameBit= 0x400; /* For returning the fid as the name */
	public static final int WireSecureBit= 0x1000; /* CL should wiresecure this file */


	/**
	 * 268435456 is 256 × 1024 × 1024 bytes and 65536 is 64 × 1024 bytes.
	 */
	public static final long DefaultChunkSize = 268435456L;
	public static final long MinChunkSize = 65536L;

	// Cluster conf constants.
	public static final String MapRHomeDefault = "/opt/mapr/";

	// Cluster Conf file.
	public static final String ClusterConfDefault = "/conf/mapr-clusters.conf";

	public static final String MAPR_ENV_VAR = "MAPR_HOME";
	public static final String MAPR_PROPERTY_HOME = "mapr.home.dir";

	//Path to MapR cluster root directory.
	public static final String MapRClusterDir = "/mapr";
	public static final String MapRClusterDirSlash = "/mapr/";
	/**
	 * The pattern needs at least one character after "/mapr/", so "/mapr/" alone does not match,
	 * but "/mapr/c1/x" does.
	 */
	public static final String MapRClusterDirPattern = "^/mapr/.+";  //Pattern to match a 'mapr' followed by a cluster name.


	// Default MapR Mount Ip/port.
	public static final String DefaultCLDBIp = "127.0.0.1";
	public static final int DefaultCLDBPort = 7222;

	// Default MapR URI Prefix.
	public static final String MAPRFS_SCHEME = "maprfs";
	public static final String MAPRFS_PREFIX = "maprfs:///";
	
	public static final int MAX_PATH_LENGTH = 8000;
	public static final String MULTI_ADDR_SEPARATOR = ";";
	public static final String HOSTNAME_IP_SEPARATOR = ",";
	public static final String IP_PORT_SEPARATOR = ":";
	public static final int MAX_PORT_NUMBER = 65535;
	public static final int MAX_CLUSTERS_CROSSED = 8;
	public static final String DEFAULT_USER_IDENTIFIER = "$USERNAME";
	/**
	 * The backslash makes the dollar sign literal when the string is used as a Java regular
	 * expression, where a bare $ would anchor at the end.
	 */
	public static final String DEFAULT_USER_IDENTIFIER_ESCAPED = "\\$USERNAME";
	
	public static final String HADOOP_SECURITY_SPOOFED_USER  = "hadoop.spoofed.user.username";
	public static final String HADOOP_SECURITY_SPOOFED_GROUP = "hadoop.spoofed.user.groupname";
	public static final String HADOOP_SECURITY_SPOOFED_UID = "hadoop.spoofed.user.uid";
	public static final String HADOOP_SECURITY_SPOOFED_GID = "hadoop.spoofed.user.gid";
	
	public static final String UTF8_ENCODING = "UTF-8";
	
	// Constants for rpc util methods.
	public static final int NUM_CONTAINERS_PER_RPC = 50;
	
	/**
	 *  Error Value fields
	 */
	public static class ErrorValue {
		/**
		 * MapRTableTools passes an instance of this class to its column family lookups, whose
		 * return value is the name or id rather than an error.
		 */
		public int error;
		public String trailpath;
		public String fid;
		public long fileptr;
	}
	
	public static class JniUsername {
		public String username;
	};

	/**
	 * Put constants
	 */
	public static interface PutConstants {
		public static final byte TYPE_PUT_ROW = 0x00;
		public static final byte TYPE_PUT_ROW_ASYNC = 0x01;
		public static final byte TYPE_DELETE_ROW = 0x11;
		public static final byte TYPE_DELETE_ROW_ASYNC = 0x12;
		public static final byte TYPE_DELETE_CELLS = 0x14;
		public static final byte TYPE_DELETE_CELLS_ASYNC = 0x18;
		public static final byte TYPE_DELETE_CELLS_EXACT_ASYNC = 0x1C;
		/**
		 * Every delete code (0x11, 0x12, 0x14, 0x18, 0x1C) has bit 0x10 set, and both put codes
		 * clear it. So (type & TYPE_ISDELETE_MASK) != 0 separates deletes from puts, and MapRPut
		 * uses this test to store no values for deletes.
		 */
		public static final byte TYPE_ISDELETE_MASK = 0x10;
	}

	/**
	 * Row constants
	 */
	public static interface RowConstants {
		/**
		 * The minimum is -(2^63 - 1), one above Long.MIN_VALUE, so the two bounds are symmetric
		 * around zero.
		 */
		public static final long DEFAULT_MIN_STAMP = -0x7fffffffffffffffL;
		public static final long DEFAULT_MAX_STAMP = 0x7fffffffffffffffL;
		public static final int DEFAULT_MAX_VERSIONS = 0x01;
	}
}
