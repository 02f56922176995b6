package com.galvitor.fs;

import oadd.org.apache.commons.logging.Log;
import oadd.org.apache.commons.logging.LogFactory;

/**
 * The loggers handed to the classes that do not make their own.
 */
public class LoggerProxy {
  /**
   * One logger, named after Inode, shared by every table inode that openTable makes.
   */
  public static final Log InodeLogger = LogFactory.getLog(Inode.class);
}
