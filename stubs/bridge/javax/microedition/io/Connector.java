// Stand-in for the J2ME-to-Android bridge's javax.microedition.io.Connector: "socket://" over java.net.Socket, "sms://" to a device stand-in that only prints.
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Connector {

	public static final int READ = 1;
	public static final int WRITE = 2;
	public static final int READ_WRITE = 3;

	/** Device stand-in record: every SMS "sent", as "address: text", oldest first (read by tests). */
	public static final java.util.List<String> SENT_SMS = new java.util.concurrent.CopyOnWriteArrayList<>();

	private Connector() {
	}

	public static Connection open(String name) throws IOException {
		return open(name, READ_WRITE, false);
	}

	/** "socket://host:port" connects at once (a StreamConnection); "sms://number" gives a MessageConnection. */
	public static Connection open(String name, int mode, boolean timeouts) throws IOException {
		// The mode and timeouts arguments are ignored in this stub. In MIDP, timeouts asks for
		// timeout exceptions and an unsupported mode is refused.
		if (name.startsWith("socket://")) {
			String hostPort = name.substring("socket://".length());
			int colon = hostPort.lastIndexOf(':');
			if (colon <= 0)
				throw new IllegalArgumentException("socket address without host or port: " + name);
			return new SocketConnection(new Socket(hostPort.substring(0, colon),
					Integer.parseInt(hostPort.substring(colon + 1))));
		}
		if (name.startsWith("sms://"))
			return new SmsConnection(name);
		throw new ConnectionNotFoundException("unsupported connection: " + name);
	}

	private static final class SocketConnection implements StreamConnection {
		private final Socket socket;

		SocketConnection(Socket socket) {
			this.socket = socket;
		}

		public InputStream openInputStream() throws IOException {
			return socket.getInputStream();
		}

		public DataInputStream openDataInputStream() throws IOException {
			return new DataInputStream(openInputStream());
		}

		public OutputStream openOutputStream() throws IOException {
			return socket.getOutputStream();
		}

		public DataOutputStream openDataOutputStream() throws IOException {
			return new DataOutputStream(openOutputStream());
		}

		public void close() throws IOException {
			socket.close();
		}
	}

	/** Device stand-in for SMS: send prints "SMS to <address>: <text>" and sends nothing. */
	private static final class SmsConnection implements MessageConnection {
		private final String address;

		SmsConnection(String address) {
			this.address = address;
		}

		public Message newMessage(String type) {
			// This stub makes only text messages; WMA also makes binary ones.
			if (!TEXT_MESSAGE.equals(type))
				throw new IllegalArgumentException("message type " + type);
			SmsText m = new SmsText();
			m.setAddress(address);
			return m;
		}

		public void send(Message msg) throws IOException {
			SENT_SMS.add(msg.getAddress() + ": " + ((TextMessage) msg).getPayloadText());
			System.out.println("SMS to " + msg.getAddress() + ": " + ((TextMessage) msg).getPayloadText());
		}

		/**
		 * Closing does nothing in this stub, so a later send still records. In WMA, sending on a
		 * closed connection throws IOException.
		 */
		public void close() {
		}
	}

	private static final class SmsText implements TextMessage {
		private String address, text;

		public void setAddress(String addr) {
			address = addr;
		}

		public String getAddress() {
			return address;
		}

		public void setPayloadText(String data) {
			text = data;
		}

		public String getPayloadText() {
			return text;
		}
	}
}
