/*
 * Buffers writes to a file in pages obtained from an Inode, where each page covers 8192 bytes of
 * file offset. A write finds its offset inside the current page, copies bytes into the page buffer
 * and widens the page's valid byte range. A page is released as dirty when the position leaves it,
 * on close, or on sync. The inode_ field also serves as the open flag: close sets it to null, and
 * checkClosed rejects later calls. curPos_ is the logical file position; seek sets it and writes
 * advance it.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRUserInfo;
import com.galvitor.fs.jni.Page;

import java.io.IOException;
import java.io.OutputStream;

import oadd.org.apache.commons.logging.Log;
import oadd.org.apache.commons.logging.LogFactory;

import org.apache.hadoop.fs.FileSystem;

public class MapRFsOutStream extends OutputStream
{
  public static final Log LOG = LogFactory.getLog(MapRFsOutStream.class);

  /**
   * Counts bytes accepted by this stream. It is an int, so past 2^31-1 bytes it wraps negative.
   */
  private int written_;
  private long curPos_;
  private Page curPage_;
  Inode inode_;
  private FileSystem.Statistics stats_;

  /**
   * Logs at error level, prefixed with the thread id and file name; the message is appended
   * directly after the name.
   */
  void pr(String s) {
    LOG.error(Thread.currentThread().getId() + " : " + inode_.filename() + s);
  }

  MapRFsOutStream(long clntPtr, long filePtr, String filename, FileSystem.Statistics stats, MapRUserInfo userInfo)
    throws IOException
  {
    inode_ = new Inode(clntPtr, filePtr, filename, this, LoggerProxy.InodeLogger, userInfo);
    written_ = 0;
    curPos_ = 0;
    curPage_ = null;
    stats_ = stats;
  }

  private void checkClosed() throws IOException {
    if (inode_ == null) {
      throw new IOException("stream closed");
    }
  }

  public String getFidStr() throws IOException {
    checkClosed();
    return inode_.getFidStr();
  }

  public long[] getFidServers() throws IOException {
    checkClosed();
    return inode_.getFidServers();
  }


  public long getChunkSize() throws IOException {
    checkClosed();
    return inode_.getChunkSize();
  }

  /**
   * A count that has wrapped negative is pinned to Integer.MAX_VALUE when read.
   */
  public synchronized int size() { 
    if (written_ < 0) {
      written_ = Integer.MAX_VALUE;
    }
    return written_; 
  }

  /**
   * Clears curPage_ before releasing, so the field no longer refers to the page even if
   * releaseDirty throws.
   */
  void dropCurrentPage() throws IOException {
    if (curPage_ != null) {
      Page p = curPage_;
      curPage_ = null;
      inode_.releaseDirty(p);
    }
  }

  public synchronized void write(byte[] buf, int bufOffset, int len) throws IOException {
    checkClosed();
    while (len > 0) {
      Page p;
      // A page is needed when none is held or when curPos_ has left the held page, for example
      // after filling it or after a seek.
      if ((curPage_ == null) || outsideCurrentPage()) {
        dropCurrentPage();
        curPage_ = inode_.allocatePage(curPos_);
      }
      p = curPage_;

      // pages are 8192 bytes
      int pagePos = (int)(curPos_ % 8192L);
      // Room left in the page, capped at len. For example, curPos_ 8190 and len 10 give pagePos
      // 8190 and actLen 2; the next pass starts a new page at 8192.
      int actLen = 8192 - pagePos;
      if (actLen > len) {
        actLen = len;
      }
      // Keeps the valid range one contiguous span: an empty page, or a pagePos inside or at the
      // end of the range, is accepted. Otherwise a fresh page is allocated for the same position.
      if (p.validLen <= 0 || 
          (pagePos <= p.validStart + p.validLen && pagePos >= p.validStart)) {
        // hopefully the fast path case
      } else {
        dropCurrentPage();
        curPage_ = inode_.allocatePage(curPos_);
        p = curPage_;
      }

      try {
        p.bbuf.position(pagePos);
        p.bbuf.put(buf, bufOffset, actLen);
      } catch(Exception e) {
        LOG.error("*********** Exception: posInPage: " + pagePos + ", curpos " + curPos_ 
            + ", lenInPage " + actLen + ", length " + len
            + ", pagedId " + p.pageId + ", validStart " + p.validStart
            + ", validLen " + p.validLen + ", bufOffset " + bufOffset
            + ", written_ " + written_ + ", buf.size " + buf.length + "\nStack: "); 
        e.printStackTrace();
        throw new IOException(e);
      }
      // validLen 0 means nothing has been recorded yet, so the range starts here.
      if (p.validLen == 0) {
        // not initialized
        p.validStart = pagePos;
        p.validLen = actLen;
      } else {
        if (pagePos <= p.validStart + p.validLen && pagePos >= p.validStart) {
          // Success, write contiguous or overlapping, merge
          int writeLen = pagePos + actLen;
          int currLen = p.validStart + p.validLen;
          if (writeLen > currLen) {
            p.validLen = writeLen - p.validStart;
          }
        } else {
          // Returns with the rest of buf unwritten; the counters reflect only the chunks already
          // copied.
          pr("Failed to handle non-contiguous write");
          return;
        }
      }
      curPos_ += actLen;
      len -= actLen;
      bufOffset += actLen;
      written_ += actLen;
      // Each page-sized chunk counts as one write op.
      if (stats_ != null) {
        stats_.incrementBytesWritten(actLen);
        stats_.incrementWriteOps(1);
      }
    }
  }

  public synchronized void write(int b) throws IOException {
    checkClosed();
    Page p;
    if ((curPage_ == null) || outsideCurrentPage()) {
      dropCurrentPage();
      curPage_ = inode_.allocatePage(curPos_);
    }
    p = curPage_;

    // Same page selection as the array write, for a single byte.
    int pagePos = (int)(curPos_ % 8192L);
    if (p.validLen <= 0 || 
        (pagePos <= p.validStart + p.validLen && pagePos >= p.validStart)) {
      // hopefully the fast path case
    } else {
      dropCurrentPage();
      curPage_ = inode_.allocatePage(curPos_);
      p = curPage_;
    }

    // Only the low 8 bits are stored; the absolute put leaves the buffer position unchanged.
    b &= 0xff;
    p.bbuf.put(pagePos, (byte)b);
    curPos_++;
    if (p.validLen == 0) {
      // not initialized
      p.validStart = pagePos;
      p.validLen = 1;
    } else {
      if (pagePos <= p.validStart + p.validLen && pagePos >= p.validStart) {
        // Success, write contiguous or overlapping, merge
        int writeLen = pagePos + 1;
        int currLen = p.validStart + p.validLen;
        if (writeLen > currLen) {
          p.validLen = writeLen - p.validStart;
        }
      } else {
        pr("Failed to handle non-contiguous write");
        return;
      }
    }
    written_++;
    if (stats_ != null) {
      stats_.incrementBytesWritten(1);
      stats_.incrementWriteOps(1);
    }
  }

  /**
   * Releases the dirty page before closing the inode; a second close does nothing.
   */
  public synchronized void close() throws IOException {
    if (inode_ != null) {
      dropCurrentPage();
      inode_.close();
      inode_ = null;
    }
  }
  public void flush() throws IOException {
    // no-op
  }

  /**
   * Captures the inode and position under the lock, then calls syncUpto outside it so other calls
   * on this stream are not blocked meanwhile. On a closed stream it does nothing.
   */
  public void sync() throws IOException {
		// Flushes all writes up to the current position.
    Inode ino = null;
    long pos = 0;
    synchronized(this) {
      if (inode_ != null) {
        dropCurrentPage();
        ino = inode_;
        pos = getPos();
      }
    }
    if (ino != null) {
      ino.syncUpto(pos);
    }
  }

  boolean outsideCurrentPage() {
    // pageId << 13 is pageId * 8192; for example, page 3 spans offsets 24576 to 32767.
    long off = curPage_.pageId << 13;
    return ((curPos_ < off) || (curPos_ >= off + 8192L));
  }

  public long getPos() {
    return curPos_;
  }

  public synchronized void seek(long pos) throws IOException {
    if (pos < 0) {
      throw new IOException("Seeking before beginning, file: " + inode_.filename() + ", seeking to: " + pos);
    }
    if (curPage_ == null) {
      curPos_ = pos;
      return;
    }
    // Tests the position before the move, so a page the stream has already left is released now.
    // Otherwise the page is kept, and the next write reallocates if the new position lies outside
    // it.
    if (outsideCurrentPage()) {
      dropCurrentPage();
    }

    curPos_ = pos;
  }

  /**
   * Positions the stream at the inode's current end of file, so further writes append.
   */
  synchronized void seekToEof() throws IOException {
    seek(inode_.eof());
  }
}
