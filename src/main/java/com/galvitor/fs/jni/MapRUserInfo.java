package com.galvitor.fs.jni;

import com.sun.security.auth.module.UnixSystem;

import org.apache.hadoop.conf.Configuration;

/**
 * The user that native calls run as: the spoofed user when the configuration names one, else the
 * current user.
 */
public class MapRUserInfo implements MapRConstants {
	public String username;
	public String groupname;
	public int uid;
	public int gid;

	public MapRUserInfo(Configuration conf) {
		// A spoofed user takes group, uid and gid from the configuration, with -1 when the uid or
		// gid is unset.
		username = conf.get(HADOOP_SECURITY_SPOOFED_USER);
		if (username != null) {
			groupname = conf.get(HADOOP_SECURITY_SPOOFED_GROUP);
			uid = conf.getInt(HADOOP_SECURITY_SPOOFED_UID, -1);
			gid = conf.getInt(HADOOP_SECURITY_SPOOFED_GID, -1);
		} else {
			// For the current user, groupname stays null. UnixSystem gives long ids, which are
			// cast to int.
			UnixSystem user = new UnixSystem();
			username = user.getUsername();
			uid = (int) user.getUid();
			gid = (int) user.getGid();
		}
	}
}
