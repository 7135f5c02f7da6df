/*
 * Sends packets for a SocketConn on its own thread. The constructor marks the connection as
 * opening, queues a handshake packet and starts the thread. The thread calls open() and then sends
 * queued packets oldest first, or lets SocketConn send a ping when the queue is empty. Other code
 * adds packets with handleClientRequest. heroID is static and shared by all instances, and
 * createPingPacket uses it as the ping id.
 */
package net.valroza;

import common.Consts;

import java.util.Vector;

import net.ConnPool;
import net.Packet;

public class WriteThread implements Runnable {

	/**
	 * 通讯ID.
	 */
	private static int heroID;
	public static short REDIRECT_PROTOCOL = 0x520;
	protected boolean disable; // 置为true后线程退出循环
	protected String ip;
	private Vector outQueue = new Vector(3, 5);
	/**
	 * Thread.MAX_PRIORITY is 10, so this is 5, the same as normal priority.
	 */
	protected int priority = Thread.MAX_PRIORITY - 5;

	private SocketConn sc;

	public WriteThread(SocketConn sc, boolean sendFirst) {
		this.sc = sc;
		// Set before the thread starts so checkTimeout's OPEN_TIME_MAX check covers a connect that
		// hangs.
		sc.openTime = System.currentTimeMillis();
		sc.opening = true;
		// Queued before the thread exists, so the handshake is the first packet sent after open().
		sendHead(sendFirst);
		Thread thread = new Thread(this);
		thread.setPriority(priority);
		thread.start();
	}

	public void sendHead(boolean sendFirst) {
		// true sends a redirect with the login handler's game server ID and login ID in an 8-byte
		// body; false sends a gateway packet naming LOGIN_SERVER_ID in a 2-byte body.
		if (sendFirst) {
			Packet p = new Packet(REDIRECT_PROTOCOL);
			p.setBody(new byte[8]);
			p.enter(ConnPool.getLoginHandler().gameServerID);
			p.enter(ConnPool.getLoginHandler().gameServerLoginID);
			handleClientRequest(p);
		} else {
			Packet p = new Packet(Consts.GATEWAY_PROTOCOL);
			p.setBody(new byte[2]);
			p.enter(Consts.LOGIN_SERVER_ID);
			handleClientRequest(p);
		}

	}

	/**
	 * 自定义协议进入这个方法.
	 * 
	 * @param out
	 */
	public void handleClientRequest(Packet out) {
		outQueue.addElement(out);
	}

	protected Packet createSend() {
		Packet toSend = null;
		// Returns null when the queue is empty.
		if (outQueue.size() > 0) {
			toSend = (Packet) outQueue.elementAt(0);
			outQueue.removeElementAt(0);
		}

		return toSend;
	}

	public void close() {
		outQueue.removeAllElements();
	}

	public void run() {
		// The connect runs on this thread, so the constructor's caller does not wait on it; a
		// failed open() runs netErrorNotify and close().
		sc.open();
		while (sc.run && !disable) {
			try {
				if (sc.connOK) {
					if (outQueue.size() > 0) {
						Packet toSend = createSend();
						// send() reports its own failures through netErrorNotify, so nothing is
						// thrown here.
						sc.send(toSend);
						try {
							Thread.sleep(1);
						} catch (Exception e) {
						}
					} else {
						sc.sendPing();// 无数据发送时候，每隔固定时间发个空包，保持心跳
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
					}
				} else {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				// Logged only; the loop keeps running until run is false or disable is set.
				e.printStackTrace();
			}
		}
	}

	public void checkTimeout() {
		SocketConn s = sc;
		// Skipped once this writer has been disabled by close().
		if (s != null && !disable) {
			s.checkTimeout();
		}
	}

	public int getQueueSize() {
		return outQueue.size();
	}

	public String getIp() {
		return ip;
	}

	/**
	 * @return the hero_id
	 */
	public static int getHeroID() {
		return heroID;
	}

	/**
	 * @param heroID
	 *            the hero_id to set
	 */
	public static void setHeroID(int heroID) {
		WriteThread.heroID = heroID;
	}
}
