package server;

import common.Consts;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.Encoder;
import net.Packet;

/**
 * Stand-in for the game's login/gateway and game server: a plain TCP server on the loopback address
 * and port that the address setting /assets/server.ini names. It reads the client's packets by the
 * 14-byte header of net.valroza.SocketConn and writes replies with net.Encoder, answers each request
 * from its in-memory {@link World} (seeded from stubs/server/world.txt), records every packet it
 * received ({@link #requests()}) and prints one line per packet in and out.
 * <p>
 * Connection-level packets are handled here: the gateway head and the redirect head (first packet
 * of a connection, or the redirect head queued on the same socket after 0x8007) and the ping (242).
 * Everything else goes to the handler family of its high byte.
 */
public final class GameServer {

	/** The packets of one high byte (handler category). */
	interface Family {
		void handle(Conn c, Packet in, Request r) throws IOException;
	}

	private static final int PING = 242;

	private static ServerSocket listener;
	private static World world;
	private static String host;
	private static int port;
	private static int connCount;
	private static final List<Conn> conns = new ArrayList<>();
	private static final List<Request> received = new ArrayList<>();
	private static final Map<Integer, Family> families = new HashMap<>();

	private GameServer() {
	}

	/** Starts listening (once; later calls do nothing while it runs) with a fresh state from world.txt. */
	public static synchronized void start() {
		if (listener != null) {
			return;
		}
		try {
			String address;
			try (InputStream in = GameServer.class.getResourceAsStream("/assets/server.ini")) {
				address = new String(in.readAllBytes(), StandardCharsets.UTF_8).strip().split("\\R")[0].strip();
			}
			int colon = address.lastIndexOf(':');
			host = address.substring(0, colon);
			port = Integer.parseInt(address.substring(colon + 1));
			world = World.load(dir().resolve("world.txt"));
			families.put(0x80, new LoginFamily());
			families.put(0xFF, new ResFamily());
			families.put(0x00, new WelcomeFamily());
			families.put(0x02, new RoleFamily());
			families.put(0x58, new MapFamily());
			families.put(0x73, new BattleFamily());
			families.put(0x16, new AthlFamily());
			families.put(0x10, new RoundFamily());
			families.put(0x09, new TeamFamily());
			families.put(0x0B, new TradeFamily());
			families.put(0x0D, new FriendFamily());
			families.put(0xEE, new ChatFamily());
			families.put(0x03, new ItemFamily());
			families.put(0x04, new SkillFamily());
			families.put(0x15, new OffLineFamily());
			families.put(0x05, new NpcFamily());
			families.put(0x07, new QuestFamily());
			families.put(0x0E, new ConsignFamily());
			families.put(0x11, new KillFamily());
			families.put(0x13, new FactionFamily());
			families.put(0x18, new BankFamily());
			families.put(0x14, new SmithFamily());
			families.put(0x0F, new MercFamily());
			families.put(0x0C, new ShopFamily());
			families.put(0x12, new RechargeFamily());
			families.put(0x17, new ActivityFamily());
			synchronized (received) {
				received.clear();
			}
			ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			// the JVM of the test class before may still be letting go of the port
			for (int tries = 1;; tries++) {
				try {
					ss.bind(new InetSocketAddress(InetAddress.getByName(host), port));
					break;
				} catch (java.net.BindException e) {
					if (tries == 50) {
						throw e;
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException ie) {
						throw new IOException(ie);
					}
				}
			}
			listener = ss;
			Thread t = new Thread(() -> acceptLoop(ss), "game-server");
			t.setDaemon(true);
			t.start();
			System.out.println("server listening on " + host + ":" + port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Closes the listener and every connection; the next start() begins with a fresh state. */
	public static synchronized void stop() {
		if (listener == null) {
			return;
		}
		try {
			listener.close();
		} catch (IOException e) {
		}
		listener = null;
		synchronized (conns) {
			for (Conn c : conns) {
				c.close();
			}
			conns.clear();
		}
		System.out.println("server stopped");
	}

	public static synchronized boolean isRunning() {
		return listener != null;
	}

	/** The in-memory state (accounts, servers, logins, data file sections). */
	public static World world() {
		return world;
	}

	/** The stand-in's own host, as the address setting names it. */
	public static String host() {
		return host;
	}

	public static int port() {
		return port;
	}

	/** A copy of every packet received since start (or clearRequests), oldest first. */
	public static List<Request> requests() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/** The received packets of one full type, oldest first. */
	public static List<Request> requests(int type) {
		List<Request> out = new ArrayList<>();
		for (Request r : requests()) {
			if (r.type == type) {
				out.add(r);
			}
		}
		return out;
	}

	/** The newest received packet of one full type, or null. */
	public static Request last(int type) {
		List<Request> l = requests(type);
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	public static void clearRequests() {
		synchronized (received) {
			received.clear();
		}
	}

	/** stubs/server: the data file and res/ beside this stand-in. */
	static Path dir() {
		Path p = Paths.get("stubs", "server");
		if (Files.isRegularFile(p.resolve("world.txt"))) {
			return p;
		}
		try {
			for (Path d = Paths.get(GameServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()); d != null; d = d.getParent()) {
				Path q = d.resolve(p);
				if (Files.isRegularFile(q.resolve("world.txt"))) {
					return q;
				}
			}
		} catch (Exception e) {
		}
		return p;
	}

	private static void acceptLoop(ServerSocket ss) {
		while (!ss.isClosed()) {
			try {
				Socket s = ss.accept();
				Conn c;
				synchronized (conns) {
					c = new Conn(++connCount, s);
					conns.add(c);
				}
				Thread t = new Thread(c, "game-server-conn-" + c.number);
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** One client connection: reads packets, hands them on, writes replies. */
	public static final class Conn implements Runnable {
		public final int number;
		private final Socket socket;
		private final DataInputStream in;
		private final OutputStream out;
		private int packets;
		private Request current;
		private boolean recorded;
		/** The account logged in on this connection (login, register, or a redirect head's login). */
		public String account;
		/** The game-server login this connection's redirect head named, or null. */
		public World.Login login;
		/** Set by a successful 0x8007: the client queues a redirect head on this same socket. */
		public boolean awaitRedirect;

		Conn(int number, Socket socket) throws IOException {
			this.number = number;
			this.socket = socket;
			this.in = new DataInputStream(socket.getInputStream());
			this.out = socket.getOutputStream();
			System.out.println("server #" + number + " connected");
		}

		public void run() {
			try {
				while (true) {
					byte[] head = new byte[14];
					in.readFully(head);
					int len = Encoder.readInt(2, head);
					byte[] body = new byte[len];
					in.readFully(body);
					Packet p = new Packet();
					p.setType(Encoder.readShort(0, head) & 0xffff);
					p.setId(Encoder.readInt(6, head));
					p.setVersion(head[10]);
					p.setCustomType(head[11]);
					p.setOption(head[12]);
					p.setCallbackID(head[13]);
					p.setBody(body);
					packets++;
					dispatch(p, new Request(number, p.getType(), Encoder.readInt(6, head), head[10], head[12], head[13]));
				}
			} catch (EOFException e) {
				// the client closed the connection
			} catch (IOException e) {
				if (!socket.isClosed()) {
					System.out.println("server #" + number + " " + e);
				}
			}
			close();
			synchronized (conns) {
				conns.remove(this);
			}
			System.out.println("server #" + number + " closed");
		}

		private void dispatch(Packet p, Request r) throws IOException {
			synchronized (world) {
				current = r;
				recorded = false;
				int type = r.type;
				try {
					if (packets == 1 && type == (Consts.GATEWAY_PROTOCOL & 0xffff)) {
						r.name = "gateway head";
						r.put("loginServerID", decodeAs(p, Consts.LOGIN_SERVER_ID));
					} else if ((packets == 1 || awaitRedirect) && type == (world.intValue("login", "redirect") & 0xffff)) {
						r.name = "redirect head";
						r.put("gameServerID", p.decodeInt());
						r.put("loginID", p.decodeInt());
						awaitRedirect = false;
						login = world.logins.get(r.integer("loginID"));
						if (login != null) {
							account = login.account;
						}
					} else if (type == PING) {
						r.name = "ping";
						send(reply(r, PING, 0), "ping");
					} else {
						Family f = families.get(type >> 8);
						if (f != null) {
							f.handle(this, p, r);
						}
					}
				} catch (RuntimeException e) {
					r.put("error", e);
				}
				record();
			}
		}

		// Records the current request and prints its line, once, before its first reply goes out.
		private void record() {
			if (!recorded) {
				recorded = true;
				synchronized (received) {
					received.add(current);
				}
				System.out.println("server <- #" + number + " " + current);
			}
		}

		/** A reply: the given type and option, the request's id and callback id. */
		public Packet reply(Request r, int type, int option) {
			Packet p = new Packet(type);
			p.setId(r.id);
			p.setOption((byte) option);
			p.setCallbackID(r.callbackID);
			return p;
		}

		/** Writes a packet and prints "server -> #n 0xTYPE opt=N what". */
		public void send(Packet p, String what) throws IOException {
			record();
			out.write(Encoder.packet2Bytes(p));
			out.flush();
			System.out.println(String.format("server -> #%d 0x%04X opt=%d %s", number, p.getType(), p.getOption(), what));
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads a value entered as the static type of the given constant (byte, short or int). */
	static int decodeAs(Packet p, Object constant) {
		if (constant instanceof Byte) {
			return p.decodeByte();
		}
		if (constant instanceof Short) {
			return p.decodeShort();
		}
		return p.decodeInt();
	}
}
