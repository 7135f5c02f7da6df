/*
 * Owns one socket connection and its timing state, shared with a WriteThread and a ReadThread.
 * openDirect or openForWap creates the WriteThread, whose thread calls open(). open() builds the
 * streams and starts the ReadThread. checkTimeout compares pongTime, firstPongTime and openTime
 * against limits read once from /conn.ini. Send and read failures and expired timers all go
 * through netErrorNotify, which marks a timeout and calls close(); close() disables both threads
 * and releases the streams. openAgain allows one retry over WAP when the connection was started
 * with one of the first two MainMidlet.IPS entries.
 */
package net.valroza;

import adapter.Adapters;

import com.morefuntek.MainMidlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import net.Encoder;
import net.Packet;

import tool.RmsSetting;

public class SocketConn {

	/**
	 * 用来发送ping 包的时间间隔.
	 */
	static final int PING_TIME_MAX = 1000 * 20;

	private static final String SOCKET = "socket://";
	/**
	 * 超过此时间没有收到包，就断开网络.
	 */
	static int PONG_TIME_MAX = 1000 * 90;
	/**
	 * 第一次发送成功后，等待收到包的最长时间.
	 */
	static int FIRST_PONG_TIME_MAX = 1000 * 20;
	static int OPEN_TIME_MAX = 1000 * 30;

	/**
	 * Static, so /conn.ini is parsed only by the first instance; later instances reuse the static
	 * limits.
	 */
	private static boolean READ_INI = false;
	private boolean auto, autoSendFirst;
	private String tempIP;

	StreamConnection conn;
	DataInputStream dis;
	DataOutputStream dos;

	public WriteThread writeThread;
	public ReadThread readThread;

	boolean
	// 网络是否正常的标志
	connOK = false;
	long pongTime = 0;// 上一次收到包的时间,决定网络是否正常
	/**
	 * 0 after open(), 1 after the first successful send, 2 once a packet has been read after that.
	 */
	byte firstPong;
	long firstPongTime = 0;// 第一次发送成功的时间
	boolean opening;// 正在连接中
	long openTime = 0;// 上一次开始连接时间，在checkTimeout中使用
	long lastPingTime;// 上一次发包时间，在sendPing中使用

	/**
	 * 上一次发送心跳包.
	 */
	Packet ping;

	// 网络超时标记.
	private boolean netTimeout = false;

	/**
	 * Cleared only by stopRun; both thread loops test it, so after that this instance does not
	 * resume.
	 */
	boolean run = true;

	public SocketConn() {
		if (!READ_INI) {
			String temp = null;
			byte[] bytes = new byte[200];
			try {
				InputStream inputStream = Adapters.getInstance()
						.getResourceAsStream("/conn.ini");
				DataInputStream dis = new DataInputStream(inputStream);
				// A single read of up to 200 bytes. The file holds three second counts separated
				// by CRLF. For example "90\r\n20\r\n30" gives 90000, 20000 and 30000 ms. trim()
				// removes the zero chars that fill the rest of the 200-byte buffer.
				dis.read(bytes);
				temp = new String(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			int first = temp.indexOf("\r\n");
			int second = temp.indexOf("\r\n", first + 2);
			int v1 = Integer.parseInt(temp.substring(0, first));
			int v2 = Integer.parseInt(temp.substring(first + 2, second));
			int v3 = Integer.parseInt(temp.substring(second + 2).trim());
			PONG_TIME_MAX = v1 * 1000;
			FIRST_PONG_TIME_MAX = v2 * 1000;
			OPEN_TIME_MAX = v3 * 1000;
			READ_INI = true;
		}
	}

	void open() // 打开网络
	{
		firstPong = 0;
		String ip = tempIP;
		try {
			dos = null;
			dis = null;
			if (!ip.startsWith(SOCKET)) {
				ip = SOCKET + ip;
			}
			// The third argument asks the connection to raise timeout exceptions, which ReadThread
			// handles as InterruptedIOException.
			conn = (StreamConnection) Connector.open(ip, Connector.READ_WRITE, true);
			dis = conn.openDataInputStream();
			dos = conn.openDataOutputStream();
			// Resets the silence timer, so checkTimeout measures PONG_TIME_MAX from the moment of
			// connection.
			pongTime = System.currentTimeMillis();
			connOK = true;
			opening = false;
			// Started only after both streams exist, since the reader polls dis.
			this.readThread = new ReadThread(this);
		} catch (Exception e) {
			connOK = false;
			netErrorNotify();
		}
		opening = false;
	}

	public void close() {
		// Also moves openTime, which checkTimeout reads while opening is true.
		openTime = System.currentTimeMillis();
		opening = false;
		try {
			if (writeThread != null) {
				writeThread.disable = true;
				writeThread = null;
			}
			if (readThread != null) {
				readThread.disable = true;
				readThread = null;
			}
			if (dis != null) {
				dis.close();
			}
			if (dos != null) {
				dos.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
		} finally {
			// Runs even if a stream's close() threw, so a later open starts from null streams and
			// connOK false.
			dis = null;
			dos = null;
			conn = null;
			connOK = false;
		}
	}

	public void receivePacket(Packet in) throws Exception {
		// Header layout: type short at 0 (read unsigned), body length int at 2, id int at 6,
		// custom type at 11, option at 12, callback index at 13; byte 10 is not read here.
		byte[] head = new byte[14];
		readBytes(head, 14);

		// type
		in.setType(Encoder.readShort(0, head) & 0xffff);
		// 数据长度
		int len = Encoder.readInt(2, head);
		// Checked before any allocation; the IOException reaches ReadThread's generic handler,
		// which closes the connection.
		if (len < 0) {
			throw new IOException("invalid packet length: " + len);
		}

		// ID
		in.setId(Encoder.readInt(6, head));

		// 处理类
		in.setCustomType(head[11]);

		in.setOption(head[12]);

		// 索引
		in.setCallbackID(head[13]);

		in.setBody(readBody(len));
	}

	private byte[] readBody(int length) throws IOException {
		// The buffer is capped at 1024 bytes, so a 3000-byte body takes at least three reads. A
		// length of 0 skips the loop and returns an empty array.
		int chunk = Math.min(length, 1024);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buffer = new byte[chunk];
		int remaining = length;
		while (remaining > 0) {
			int n = dis.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private void readBytes(byte[] bytes, int readLength) throws IOException {
		// read may return fewer bytes than asked, so this loops until exactly readLength bytes are
		// filled or the stream ends.
		for (int i = 0; i < readLength;) {
			int len = readLength - i;
			len = dis.read(bytes, i, len);
			if (len < 0) {
				throw new EOFException();
			}
			i += len;
		}
	}

	protected final void send(Packet outPacket) {
		try {
			// Any failure here, including a null dos after close, goes to netErrorNotify instead
			// of being thrown.
			dos.write(Encoder.packet2Bytes(outPacket));
			dos.flush();
			sendSuccessNotify();
		} catch (Exception e) {
			netErrorNotify();
		}
	}

	/**
	 * 每隔20秒，发送一次心跳包.
	 */
	protected void sendPing() {
		// Every successful send resets lastPingTime, so a ping goes out only after 20 s with no
		// outgoing packet.
		if (System.currentTimeMillis() - lastPingTime > PING_TIME_MAX) {

			createPingPacket();
			send(ping);
		}
	}

	private void createPingPacket() {
		ping = new Packet();
		ping.setType(242);
		ping.setId(WriteThread.getHeroID());
		ping.setOption((byte) 0);

	}

	protected void sendSuccessNotify() {
		lastPingTime = System.currentTimeMillis();
		// On the first send, lastPingTime is set 15 s in the past. The 20 s ping check therefore
		// passes about 5 s later.
		if (firstPong == 0) {
			firstPongTime = System.currentTimeMillis();
			firstPong = 1;
			// 第一次发送成功后，5秒后发送心跳包
			lastPingTime = System.currentTimeMillis() - PING_TIME_MAX + 1000 * 5;
		}
	}

	/**
	 * Writes without flush and without updating the ping or first-pong timers.
	 */
	protected final void send(byte bytes[]) throws IOException {
		dos.write(bytes);
	}

	// 网络断开提示
	protected synchronized void netErrorNotify() {
		// Synchronized so reader and writer failures run close() one at a time; the flag lets
		// callers tell an error stop from stopRun.
		setNetTimeout(true);// 标记网络超时
		connOK = false;
		opening = false;
		close();
	}

	/**
	 * 
	 * @param ip
	 *            连接的IP地址
	 * @param sendFirst
	 *            是否发送首包
	 */
	public void open(String ip, boolean sendFirst) {
		// Only these two default addresses enable the WAP retry in openAgain.
		String[] ips = MainMidlet.IPS;
		// 如果当前使用默认ip,那么允许自动切换网络.
		boolean dirct = ip.equals(ips[0]) || ip.equals(ips[1]);
		openDirect(ip, sendFirst, dirct);
	}

	/**
	 * 切换到wap网络重新连接.
	 * 
	 * @return 是否重新连接
	 */
	public boolean openAgain() {
		if (auto) {
			// Cleared first, so openAgain retries at most once per auto-enabled open.
			auto = false;
			RmsSetting.getInstance().wrapWapNet();
			openDirect(MainMidlet.getIP(), autoSendFirst, false);
			return true;
		} else {
			return false;
		}
	}

	private void openDirect(String ip, boolean sendFirst, boolean auto) {
		// Ignored while an attempt is pending or connected; a false auto leaves any earlier true
		// value in place.
		if (!opening && !connOK) {
			if (auto) {
				this.auto = auto;
				this.autoSendFirst = sendFirst;
			}
			tempIP = ip;
			this.writeThread = new WriteThread(this, sendFirst);
		}
	}

	public void openForWap(String ip, boolean sendFirst) {
		if (!opening && !connOK) {
			auto = true;
			autoSendFirst = sendFirst;
			tempIP = ip;
			this.writeThread = new WriteThread(this, sendFirst);
		} else {
			// When busy, the new address takes effect only at the next open(), while the existing
			// writer queues one more head packet.
			tempIP = ip;
			this.writeThread.sendHead(true);
		}
	}

	public void checkTimeout() {
		if (connOK) {
			long pongtime = System.currentTimeMillis() - pongTime;
			// With the default 90 s limit, 90000 ms without any received packet closes the
			// connection.
			if (pongtime >= PONG_TIME_MAX) {
				netErrorNotify();
			} else if (firstPong == 1) {
				long firstpongtime = System.currentTimeMillis() - firstPongTime;
				if (firstpongtime >= FIRST_PONG_TIME_MAX) {
					netErrorNotify();
				}
			}
		} else if (opening) {
			// openTime comes from the WriteThread constructor or the last close(), so a connect
			// stuck past OPEN_TIME_MAX is aborted.
			long opentime = System.currentTimeMillis() - openTime;
			if (opentime >= OPEN_TIME_MAX) {
				netErrorNotify();
			}
		}

	} // end checkTimeout

	/**
	 * 标记网络超时.
	 */
	public void setNetTimeout(boolean netTimeout) {
		this.netTimeout = netTimeout;
	}

	public void stopRun() {
		// Cleared so a deliberate stop does not read as a network timeout.
		setNetTimeout(false);
		run = false;
		connOK = false;
		// 销毁读写线程.
		close();
	}

	/**
	 * 解析返回的包.
	 */
	public void parsePacket() {
		// readThread is null after close(), so packets still queued then are not parsed.
		if (readThread != null) {
			readThread.parsePacket();
		}
	}

	public boolean isNetTimeout() {
		return this.netTimeout;
	}

}
