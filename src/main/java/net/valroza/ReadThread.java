/*
 * Reads packets for one SocketConn on a background thread started by the constructor. The loop
 * polls the connection's input stream and decodes each packet with receivePacket. Each decoded
 * packet refreshes the connection's pongTime and is appended to inQueue. parsePacket removes
 * queued packets one per call, oldest first, and hands each to ConnPool. The loop ends once
 * conn.run is false or disable is set, and read failures other than NullPointerException call
 * netErrorNotify unless this reader is already disabled.
 */
package net.valroza;

import java.io.InterruptedIOException;
import java.util.Vector;

import net.ConnPool;
import net.Packet;

public class ReadThread implements Runnable {
  
  protected boolean disable; // 置为true后线程退出循环
  /**
   * Vector methods are each synchronized, so the reader thread's addElement and parsePacket's
   * removals do not interleave inside one call.
   */
  protected Vector inQueue = new Vector(3, 5);

  private SocketConn conn;

  public ReadThread(SocketConn conn) {
    this.conn = conn;
    Thread thread = new Thread(this);
    thread.start();
  }

  public void run() {
    while (conn.run && !disable) {
      if (conn.connOK) {
        try {
          if (conn.dis != null) {
            // available() only shows that some byte is buffered; receivePacket then blocks until
            // the whole 14-byte header and body have arrived.
            if (conn.dis.available() > 0) {
              Packet inPacket = new Packet();
              conn.receivePacket(inPacket);
              // State 1 means the first send succeeded and nothing has been read yet; moving to 2
              // ends checkTimeout's FIRST_PONG_TIME_MAX check.
              if (conn.firstPong == 1) {
                conn.firstPong = 2;
              }
              conn.pongTime = System.currentTimeMillis();
              // A packet whose type is -1 is not queued, but it has already refreshed pongTime.
              if (inPacket.getType() != -1) {
                inQueue.addElement(inPacket);
              }
            }
            try {
              Thread.sleep(1);
            }
            catch (Exception e) {
            }
          } else {
            try {
              Thread.sleep(500);
            }
            catch (Exception e) {
            }
          }
        }
        catch (InterruptedIOException iioe) {
          iioe.printStackTrace();
          // A timeout mid-packet leaves the stream out of step, so it is reported like any other
          // read error.
          if (!disable) {
            conn.netErrorNotify();
          }
        }
        catch (NullPointerException npe) {
          // Only logged, with no netErrorNotify, such as when close() clears conn.dis between the
          // null check and the read.
          npe.printStackTrace();
        }
        catch (Exception e) {
          e.printStackTrace();
          if (!disable) {
            conn.netErrorNotify();
          }
        }
      } else {
        try {
          Thread.sleep(500);
        }
        catch (Exception e) {
        }
      }
    }
  }

  public void close() {
    // Drops unparsed packets but does not stop the thread; SocketConn.close sets disable for that.
    inQueue.removeAllElements();
  }

  public void parsePacket() {
    if (inQueue.size() > 0) { // 取出收包队列的第一个包交给ConnPool解析
      Packet ip = (Packet) inQueue.elementAt(0);
      inQueue.removeElementAt(0);
      ConnPool.parsePacket(ip);
    }
  }
}
