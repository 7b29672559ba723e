// A stand-in for the game's score server, not the real thing: a small in-memory high score table
// that speaks the binary format of unnamed.ScoreSender over HTTP POST on 127.0.0.1.
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer implements HttpHandler {

	public static final int DEFAULT_PORT = 8080;
	public static final int TABLE_SIZE = 10;

	/** One player's best score; icon is the level byte sent with it. */
	private static final class Entry {
		String name;
		int score;
		byte icon;
	}

	/** Best first; a tie keeps the one that got there first ahead. */
	private final List<Entry> table = new ArrayList<Entry>();
	private final Map<String, String> keyByName = new HashMap<String, String>();
	private final Map<String, String> nameByKey = new HashMap<String, String>();
	private int keyCounter = 0;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("scoreserver.port", DEFAULT_PORT).intValue();
		start(port);
	}

	/** Starts a server with an empty table on 127.0.0.1:port; stop it with stop(0). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new ScoreServer());
		server.start();
		System.out.println("ScoreServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			byte[] reply = answer(readAll(exchange.getRequestBody()));
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream os = exchange.getResponseBody();
			os.write(reply);
			os.close();
		} finally {
			exchange.close();
		}
	}

	/** Reads one request body as ScoreSender.send writes it and returns the reply body. */
	synchronized byte[] answer(byte[] body) throws IOException {
		String key, name;
		boolean notify;
		int level, score;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			if (in.readByte() != 1 || in.readInt() != 3 || in.readByte() != 1 || in.readByte() != 10) {
				return error("BAD REQUEST");
			}
			key = in.readUTF();
			name = in.readUTF().trim();
			in.readUTF(); // number
			in.readInt(); // version
			in.readInt(); // game id
			in.readInt(); // always 10
			notify = in.readBoolean();
			level = in.readInt();
			score = in.readInt();
			in.readByte();
			in.readByte();
		} catch (IOException e) {
			return error("BAD REQUEST");
		}
		if (name.length() == 0) {
			return error("NAME MISSING");
		}

		if (!name.equals(nameByKey.get(key))) {
			key = "K" + (++keyCounter) + "X" + Integer.toHexString((int) (Math.random() * 0x10000));
			String old = keyByName.put(name, key);
			if (old != null) {
				nameByKey.remove(old);
			}
			nameByKey.put(key, name);
		}

		// notify == false is a registration: no score, only the key and the table
		if (notify) {
			record(name, score, (byte) level);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		out.writeByte(11);
		out.writeUTF(name);
		out.writeUTF(key);
		int count = Math.min(TABLE_SIZE, table.size());
		out.writeByte(count);
		int rank = 0;
		for (int i = 0; i < count; i++) {
			Entry e = table.get(i);
			// equal scores share a rank: 1, 2, 2, 4
			if (i == 0 || e.score != table.get(i - 1).score) {
				rank = i + 1;
			}
			out.writeInt(rank);
			out.writeByte(e.icon);
			out.writeUTF(e.name);
			out.writeInt(e.score);
		}
		out.close();
		return baos.toByteArray();
	}

	/** Keeps the player's best score, moved to its place in the table. */
	private void record(String name, int score, byte icon) {
		Entry e = null;
		for (int i = 0; i < table.size(); i++) {
			if (table.get(i).name.equals(name)) {
				e = table.get(i);
				if (score <= e.score) {
					return;
				}
				table.remove(i);
				break;
			}
		}
		if (e == null) {
			e = new Entry();
			e.name = name;
		}
		e.score = score;
		e.icon = icon;
		int at = 0;
		while (at < table.size() && table.get(at).score >= score) {
			at++;
		}
		table.add(at, e);
	}

	/** The error reply handleResponse understands: a negative tag, code -6, then the message. */
	private static byte[] error(String message) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		out.writeByte(-1);
		out.writeByte(-6);
		out.writeUTF(message);
		out.close();
		return baos.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		int n;
		while ((n = in.read(buf)) != -1) {
			baos.write(buf, 0, n);
		}
		in.close();
		return baos.toByteArray();
	}
}
