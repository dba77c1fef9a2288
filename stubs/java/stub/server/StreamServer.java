package stub.server;

import cn.com.zalviza.security.utils.SignatureUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the streaming server the SDK talks to, which is not to be had here. Written from the
 * SDK's own code (Connection, Pkt, PktOpt, MsgConst, AHandler, FileCache, Manager), it is three
 * services on one host:
 * - the PS over UDP: answers packet 301 with 302 naming this server's VS address and port;
 * - the cloud HTTP API under /api/20140928/: checks xvs-timestamp and xvs-signature (SignatureUtils,
 *   under the key service code + "-" + server.secret) and answers the JSON getVSInfo reads, a
 *   non-zero ret when they are wrong;
 * - the VS over TCP: sends the handshake (505) in its auth mode, checks the login (506) against its
 *   accounts (507), starts (510 -> 527) and ends (511 -> 534) streams, keeps the media, location
 *   and file packets it gets under server.dir, takes file uploads (528/530/532 -> 529, 533) and
 *   counts every packet by type. Its operator's console commands send to the logged-in clients:
 *   "text FROM MESSAGE" (509), "audio FILE" (535; .amr, .aac, .mp3 or .mp4) and "ping" (508).
 * Settings (system properties for main): server.host (127.0.0.1), server.ps (9301), server.http
 * (9380), server.vs (9505), ports 0 taking free ones; server.accounts (demo:demo, as
 * user:password,...), server.auth (clear or md5), server.secret, server.dir (target/server),
 * server.ping (seconds between pings, 5; 0 for none).
 */
public final class StreamServer {

	public final Map<Integer, Integer> counts = new ConcurrentHashMap<Integer, Integer>();
	/** Each stream's start (510) as received, by stream id. */
	public final Map<String, byte[]> starts = new ConcurrentHashMap<String, byte[]>();
	public final File dir;
	public volatile int auth;
	public volatile String secret;
	public int psPort, httpPort, vsPort;

	private final String host;
	private final Map<String, String> accounts = new HashMap<String, String>();
	private final int ping;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final AtomicInteger ids = new AtomicInteger();
	private final long idBase = System.currentTimeMillis() / 1000;
	private DatagramSocket ps;
	private HttpServer http;
	private ServerSocket vs;
	private volatile boolean running;

	public StreamServer(Properties p) {
		host = p.getProperty("server.host", "127.0.0.1");
		psPort = Integer.parseInt(p.getProperty("server.ps", "9301"));
		httpPort = Integer.parseInt(p.getProperty("server.http", "9380"));
		vsPort = Integer.parseInt(p.getProperty("server.vs", "9505"));
		for (String a : p.getProperty("server.accounts", "demo:demo").split(",")) {
			accounts.put(a.substring(0, a.indexOf(':')), a.substring(a.indexOf(':') + 1));
		}
		auth = "md5".equals(p.getProperty("server.auth", "clear")) ? 3 : 2;
		secret = p.getProperty("server.secret", "SECRET_KEY_PLACEHOLDER");
		dir = new File(p.getProperty("server.dir", "target/server"));
		ping = Integer.parseInt(p.getProperty("server.ping", "5"));
	}

	public void start() throws IOException {
		InetAddress addr = InetAddress.getByName(host);
		dir.mkdirs();
		running = true;
		ps = new DatagramSocket(new InetSocketAddress(addr, psPort));
		psPort = ps.getLocalPort();
		vs = new ServerSocket(vsPort, 50, addr);
		vsPort = vs.getLocalPort();
		http = HttpServer.create(new InetSocketAddress(addr, httpPort), 0);
		httpPort = http.getAddress().getPort();
		http.createContext("/api/20140928/", this::cloudApi);
		http.start();
		new Thread(this::servePs, "PS").start();
		new Thread(this::acceptVs, "VS").start();
		if (ping > 0) {
			Thread t = new Thread(() -> {
				while (sleep(ping * 1000L) && running) {
					command("ping");
				}
			}, "ping");
			t.setDaemon(true);
			t.start();
		}
		log("PS udp %s:%d, cloud API http://%s:%d/api/20140928/, VS tcp %s:%d, auth %s, keeping to %s",
				host, psPort, host, httpPort, host, vsPort, auth == 3 ? "md5" : "clear", dir);
	}

	public void stop() {
		running = false;
		if (http == null) {
			return;
		}
		http.stop(0);
		http = null;
		ps.close();
		try {
			vs.close();
			for (Session s : sessions) {
				s.socket.close();
			}
		} catch (IOException e) {
			log("close: %s", e);
		}
	}

	/** One line of the operator's console; what it sends goes to every logged-in client. */
	public void command(String line) {
		String[] w = line.trim().split(" ", 3);
		byte[] pkt;
		try {
			if (w[0].equals("text") && w.length == 3) {
				pkt = pkt(509, 0, 14, w[1], 12, w[2]);
			} else if (w[0].equals("audio") && w.length > 1) {
				String f = line.trim().substring(6).trim();
				int t = Arrays.asList("amr", "mp3", "aac", "mp4").indexOf(f.substring(f.lastIndexOf('.') + 1));
				if (t < 0) {
					log("audio: .amr, .aac, .mp3 or .mp4 only");
					return;
				}
				pkt = pkt(535, 0, new int[] {153, 155, 157, 158}[t], Files.readAllBytes(new File(f).toPath()));
			} else if (w[0].equals("ping")) {
				pkt = pkt(508, 0);
			} else {
				log("commands: text FROM MESSAGE | audio FILE | ping");
				return;
			}
			int n = 0;
			for (Session s : sessions) {
				if (s.user != null) {
					s.send(pkt);
					n++;
				}
			}
			if (!w[0].equals("ping")) {
				log("%s sent to %d client(s)", w[0], n);
			}
		} catch (IOException e) {
			log("%s: %s", w[0], e);
		}
	}

	/** The PS: a 301 query gets this server's VS address and port back, with the client's version as the one needed. */
	private void servePs() {
		byte[] buf = new byte[1500];
		while (running) {
			try {
				DatagramPacket d = new DatagramPacket(buf, buf.length);
				ps.receive(d);
				Map<Integer, byte[]> o = new HashMap<Integer, byte[]>();
				if (parse(Arrays.copyOf(buf, d.getLength()), o)[0] != 301) {
					continue;
				}
				count(301);
				byte[] r = pkt(302, 0, 4, "welcome " + str(o, 18), 5, host, 3, vsPort, 7, u32(o, 2), 8, "", 16, "");
				ps.send(new DatagramPacket(r, r.length, d.getSocketAddress()));
				log("PS: %s asked for the VS", d.getSocketAddress());
			} catch (IOException e) {
				if (running) {
					log("PS: %s", e);
				}
			}
		}
	}

	/** The cloud API: the signature is computed as Connection.callGetVSApi computes it, from the request received. */
	private void cloudApi(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
			String[] w = kv.split("=", 2);
			q.put(w[0], w.length > 1 ? w[1] : "");
		}
		String code = q.get("service_code"), ts = ex.getRequestHeaders().getFirst("xvs-timestamp");
		int ret;
		if (ts == null || !ts.matches("\\d{1,12}") || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(ts)) > 300) {
			ret = 1;
		} else if (!SignatureUtils.getSignature(code + "-" + secret, ex.getRequestURI().getPath(), code,
				"&version=" + q.get("version") + "&platform=" + q.get("platform"), ts)
				.equals(ex.getRequestHeaders().getFirst("xvs-signature"))) {
			ret = 2;
		} else {
			ret = 0;
		}
		byte[] body = (ret != 0 ? "{\"ret\":" + ret + "}"
				: String.format("{\"ret\":0,\"address\":\"%s\",\"name\":\"VS %s:%d\",\"port\":%d}", host, host, vsPort, vsPort)).getBytes();
		log("cloud API: %s for %s", ret == 0 ? "VS given" : ret == 1 ? "bad timestamp" : "bad signature", code);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private void acceptVs() {
		while (running) {
			try {
				Session s = new Session(vs.accept());
				sessions.add(s);
				new Thread(s, "VS " + s.socket.getRemoteSocketAddress()).start();
			} catch (IOException e) {
				if (running) {
					log("VS: %s", e);
				}
			}
		}
	}

	/** One client on the VS. */
	private final class Session implements Runnable {
		final Socket socket;
		volatile String user;
		byte[] challenge;
		String stream;
		String fileName;
		int fileId;
		ByteArrayOutputStream file;
		FileOutputStream kept;

		Session(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(byte[] pkt) throws IOException {
			OutputStream os = socket.getOutputStream();
			os.write(pkt);
			os.flush();
		}

		@Override
		public void run() {
			try {
				if (auth == 3) {
					challenge = new byte[16];
					new SecureRandom().nextBytes(challenge);
					send(pkt(505, 3, 13, challenge));
				} else {
					send(pkt(505, 2));
				}
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] raw = new byte[12];
					in.readFully(raw);
					int len = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
					raw = Arrays.copyOf(raw, Math.max(len, 12));
					in.readFully(raw, 12, raw.length - 12);
					Map<Integer, byte[]> o = new HashMap<Integer, byte[]>();
					int[] h = parse(raw, o);
					count(h[0]);
					if (h[0] == 506) {
						login(h[1], o);
					} else if (user != null) {
						handle(h[0], o, raw);
					}
				}
			} catch (IOException e) {
				log("VS: %s left", socket.getRemoteSocketAddress());
			} finally {
				sessions.remove(this);
				try {
					if (kept != null) {
						kept.close();
					}
				} catch (IOException e) {
					log("VS: %s", e);
				}
			}
		}

		/** Clear password (param 2) or MD5(MD5(password) + challenge) (param 3), as Manager sends them; only the mode this server is set to is taken. */
		private void login(int mode, Map<Integer, byte[]> o) throws IOException {
			String u = str(o, 14), pw = accounts.get(u);
			boolean ok = pw != null && mode == auth && (mode == 2 ? pw.equals(str(o, 17))
					: Arrays.equals(md5(md5(pw.getBytes()), challenge), o.get(15)));
			user = ok ? u : null;
			send(pkt(507, ok ? 0 : 1));
			log("VS: login of %s %s", u, ok ? "accepted" : "refused");
		}

		private void handle(int type, Map<Integer, byte[]> o, byte[] raw) throws IOException {
			if ((type == 510 || type == 511) && kept != null) {
				kept.close();
				kept = null;
			}
			switch (type) {
			case 510:
				// A 510 naming a stream resumes it; otherwise a new one starts.
				stream = o.containsKey(223) ? str(o, 223) : idBase + "-" + ids.incrementAndGet();
				starts.put(stream, raw);
				send(pkt(527, 0, 223, stream, 232, user + "/"));
				log("VS: stream %s started by %s", stream, user);
				break;
			case 511:
				if (stream != null) {
					send(pkt(534, 0, 223, stream));
					log("VS: stream %s ended", stream);
					stream = null;
				}
				break;
			case 513: case 515: case 516: case 517: case 536:
				if (kept == null) {
					kept = new FileOutputStream(new File(dir, (stream == null ? "nostream" : stream) + ".pl"), true);
				}
				kept.write(raw);
				break;
			case 528:
				fileName = str(o, 225);
				fileId = ids.incrementAndGet();
				file = new ByteArrayOutputStream();
				send(pkt(529, 0, 225, fileName));
				break;
			case 530:
				if (file != null) {
					file.write(o.get(224));
				}
				break;
			case 532:
				if (file != null) {
					Files.write(file(fileId, fileName).toPath(), file.toByteArray());
					send(pkt(533, 0, 225, fileName, 226, fileId));
					log("VS: file %d %s, %d bytes", fileId, fileName, file.size());
					file = null;
				}
				break;
			default:
				break;
			}
		}
	}

	/** Where an uploaded file is kept. */
	public File file(int id, String name) {
		return new File(dir, id + "-" + new File(name).getName());
	}

	/**
	 * A packet as Pkt.write puts it: "PL", version 1, option count, type, param, length, then the
	 * options as PktOpt builds them (length, app type with the data type in the top byte, data), all
	 * little endian. Options are (app type, value) pairs: a String (astring), byte[] (bin) or Integer
	 * (uint32).
	 */
	static byte[] pkt(int type, int param, Object... opts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < opts.length; i += 2) {
			byte[] d;
			int dt;
			if (opts[i + 1] instanceof String) {
				d = (opts[i + 1] + "\0").getBytes();
				dt = 12;
			} else if (opts[i + 1] instanceof byte[]) {
				d = (byte[]) opts[i + 1];
				dt = 15;
			} else {
				d = le(4).putInt((Integer) opts[i + 1]).array();
				dt = 7;
			}
			body.write(le(8).putInt(8 + d.length).putInt((Integer) opts[i] | dt << 24).array(), 0, 8);
			body.write(d, 0, d.length);
		}
		ByteBuffer b = le(12 + body.size()).put((byte) 'P').put((byte) 'L').put((byte) 1).put((byte) (opts.length / 2))
				.putShort((short) type).putShort((short) param).putInt(12 + body.size());
		return b.put(body.toByteArray()).array();
	}

	/** The packets kept in a stream's file (none if it has none), whole, in the order they came. */
	public static List<byte[]> kept(File f) throws IOException {
		List<byte[]> list = new ArrayList<byte[]>();
		byte[] b = f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
		for (int at = 0, len; at < b.length; at += len) {
			len = ByteBuffer.wrap(b, at + 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			list.add(Arrays.copyOfRange(b, at, at + len));
		}
		return list;
	}

	/** Reads a packet's header and options (app type to data, an astring without its 0); returns {type, param}. */
	public static int[] parse(byte[] raw, Map<Integer, byte[]> opts) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
		if (raw.length < 12 || b.get() != 'P' || b.get() != 'L') {
			throw new IOException("not a packet");
		}
		b.get();
		int n = b.get() & 0xff, type = b.getShort() & 0xffff, param = b.getShort();
		b.position(12);
		for (int i = 0; i < n && b.remaining() >= 8; i++) {
			int len = b.getInt(), t = b.getInt();
			byte[] d = new byte[Math.max(0, Math.min(len - 8, b.remaining()))];
			b.get(d);
			opts.put(t & 0xffffff, t >>> 24 == 12 && d.length > 0 ? Arrays.copyOf(d, d.length - 1) : d);
		}
		return new int[] {type, param};
	}

	private static ByteBuffer le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static String str(Map<Integer, byte[]> o, int type) {
		return o.containsKey(type) ? new String(o.get(type)) : null;
	}

	private static int u32(Map<Integer, byte[]> o, int type) {
		return o.containsKey(type) && o.get(type).length >= 4 ? ByteBuffer.wrap(o.get(type)).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
	}

	private static byte[] md5(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			for (byte[] p : parts) {
				md.update(p == null ? new byte[0] : p);
			}
			return md.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void count(int type) {
		counts.merge(type, 1, Integer::sum);
	}

	private static boolean sleep(long ms) {
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	private static void log(String fmt, Object... args) {
		System.out.println("[server] " + String.format(fmt, args));
	}

	public static void main(String[] args) throws IOException {
		StreamServer server = new StreamServer(System.getProperties());
		server.start();
		server.command("help");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;) {
			server.command(line);
		}
	}
}
