// Stand-in for the hosted services the app talks to, which can't be had here: the chat service's XML
// API on https://<domain>.campfirenow.com, a room's live stream on https://streaming.campfirenow.com,
// and, for the usage analytics, SimpleDB's PutAttributes on https://sdb.amazonaws.com. It serves only
// what the app calls, over HTTPS on 127.0.0.1:443 (the hosts file beside it names the hosts), from
// the accounts and rooms in data.txt. Members, messages, topics, locks, uploads and SimpleDB items
// live in memory and change with the requests.
// Alone, from the project's folder: mvn -B test-compile (it makes target/server.jks), then
//   java -Dserver.keystore=target/server.jks stubs/server/ChatServer.java
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class ChatServer {

	public static class Account {
		public final int id;
		public final String username, password, name, email, token;

		Account(String[] f) {
			username = f[1];
			password = f[2];
			id = Integer.parseInt(f[3]);
			name = f[4];
			email = f[5];
			token = f[6];
		}
	}

	public static class Message {
		public final int id, roomId;
		public final Integer userId;
		public final String type, body;
		public final Instant createdAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);

		Message(int id, int roomId, Integer userId, String type, String body) {
			this.id = id;
			this.roomId = roomId;
			this.userId = userId;
			this.type = type;
			this.body = body;
		}
	}

	public static class Upload {
		public final String name, contentType;
		public final byte[] bytes;

		Upload(String name, String contentType, byte[] bytes) {
			this.name = name;
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	public static class Room {
		public final int id;
		public final String name;
		public volatile String topic;
		public volatile boolean locked;
		public final Set<Integer> members = ConcurrentHashMap.newKeySet();
		public final List<Message> messages = new CopyOnWriteArrayList<>();
		// one queue for each open live stream of the room
		public final List<BlockingQueue<Message>> listeners = new CopyOnWriteArrayList<>();
		Instant updatedAt = Instant.now(), lastStamp;

		Room(String[] f) {
			id = Integer.parseInt(f[1]);
			name = f[2];
			topic = f[3];
			locked = Boolean.parseBoolean(f[4]);
		}
	}

	public static final Map<Integer, Account> accounts = new ConcurrentHashMap<>();
	public static final Map<Integer, Room> rooms = new ConcurrentHashMap<>();
	public static final Map<Integer, Upload> uploads = new ConcurrentHashMap<>();
	// SimpleDB: domain, then item name, then attribute name and value
	public static final Map<String, Map<String, Map<String, String>>> simpleDb = new ConcurrentHashMap<>();
	private static int lastMessageId;
	private static HttpsServer server;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in chat server on https://127.0.0.1:443");
	}

	// starts the server once; later calls do nothing
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		reset();
		char[] password = System.getProperty("server.storepass", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance(new File(System.getProperty("server.keystore", "target/server.jks")), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ChatServer::handle);
		// live streams stay open, so every exchange gets its own thread
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	// forgets everything held in memory and reads the accounts and rooms again
	public static synchronized void reset() throws IOException {
		accounts.clear();
		rooms.clear();
		uploads.clear();
		simpleDb.clear();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("server.data", "stubs/server/data.txt")))) {
			String[] f = line.split("\\|");
			if (f[0].equals("account")) {
				Account a = new Account(f);
				accounts.put(a.id, a);
			} else if (f[0].equals("room")) {
				Room r = new Room(f);
				rooms.put(r.id, r);
			}
		}
	}

	// adds a message to the room, after a TimestampMessage when a new five-minute period begins
	static synchronized Message add(Room room, Integer userId, String type, String body) {
		Instant now = Instant.now();
		if (room.lastStamp == null || !now.isBefore(room.lastStamp.plus(Duration.ofMinutes(5)))) {
			room.lastStamp = now;
			post(room, new Message(++lastMessageId, room.id, null, "TimestampMessage", ""));
		}
		Message message = new Message(++lastMessageId, room.id, userId, type, body);
		post(room, message);
		return message;
	}

	private static void post(Room room, Message message) {
		room.messages.add(message);
		room.updatedAt = message.createdAt;
		for (BlockingQueue<Message> listener : room.listeners) {
			listener.add(message);
		}
	}

	static void handle(HttpExchange ex) {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			if (host.equals("sdb.amazonaws.com")) {
				simpleDb(ex);
			} else if (host.equals("streaming.campfirenow.com")) {
				live(ex);
			} else {
				api(ex, host);
			}
		} catch (IOException e) {
			// the client went away
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	static void api(HttpExchange ex, String host) throws Exception {
		String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
		Matcher m;
		// avatars and uploaded files are fetched without credentials
		if ((m = match(route, "GET /avatars/(\\d+)\\.png")) != null && accounts.containsKey(Integer.parseInt(m.group(1)))) {
			send(ex, 200, "application/octet-stream", avatar(Integer.parseInt(m.group(1))));
			return;
		}
		if ((m = match(route, "GET /room/\\d+/uploads/(\\d+)/.*")) != null && uploads.containsKey(Integer.parseInt(m.group(1)))) {
			send(ex, 200, "application/octet-stream", uploads.get(Integer.parseInt(m.group(1))).bytes);
			return;
		}
		Account me = authenticate(ex, route.equals("GET /users/me.xml"));
		if (me == null) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Application\"");
			send(ex, 401, "text/plain", "HTTP Basic: Access denied.\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (route.equals("GET /users/me.xml")) {
			xml(ex, 200, userXml(me, host, true));
			return;
		}
		if ((m = match(route, "GET /users/(\\d+)\\.xml")) != null) {
			Account account = accounts.get(Integer.parseInt(m.group(1)));
			xml(ex, account == null ? 404 : 200, account == null ? "" : userXml(account, host, false));
			return;
		}
		if (route.equals("GET /rooms.xml") || route.equals("GET /presence.xml")) {
			StringBuilder b = new StringBuilder("<rooms type=\"array\">\n");
			for (Room room : new TreeMap<>(rooms).values()) {
				if (route.equals("GET /rooms.xml") || room.members.contains(me.id)) {
					b.append(roomXml(room, host, false));
				}
			}
			xml(ex, 200, b.append("</rooms>\n").toString());
			return;
		}
		Room room = (m = match(route, "\\w+ /room/(\\d+)[./].*")) == null ? null : rooms.get(Integer.parseInt(m.group(1)));
		if (room == null) {
			xml(ex, 404, "");
			return;
		}
		String action = route.replaceFirst("/room/\\d+", "");
		switch (action) {
		case "GET .xml":
			xml(ex, 200, roomXml(room, host, true));
			return;
		case "PUT .xml":
			room.topic = text(ex, "topic");
			add(room, me.id, "TopicChangeMessage", room.topic);
			xml(ex, 200, roomXml(room, host, false));
			return;
		case "POST /join.xml":
			if (room.locked) {
				xml(ex, 423, "");
				return;
			}
			if (room.members.add(me.id)) {
				add(room, me.id, "EnterMessage", "");
			}
			xml(ex, 200, "");
			return;
		case "POST /leave.xml":
			if (room.members.remove(me.id)) {
				add(room, me.id, "LeaveMessage", "");
			}
			xml(ex, 200, "");
			return;
		case "POST /lock.xml":
		case "POST /unlock.xml":
			room.locked = action.equals("POST /lock.xml");
			add(room, me.id, room.locked ? "LockMessage" : "UnlockMessage", "");
			xml(ex, 200, "");
			return;
		}
		if (!room.members.contains(me.id) && (action.startsWith("POST") || action.startsWith("GET /recent"))) {
			xml(ex, 403, "");
			return;
		}
		if (action.equals("GET /recent.xml")) {
			// Only limit is read here, while Campfire's recent call also takes since_message_id to
			// return just the messages after a given one.
			String limit = form(ex.getRequestURI().getRawQuery()).get("limit");
			List<Message> all = room.messages;
			int n = limit == null ? 100 : Integer.parseInt(limit);
			xml(ex, 200, messagesXml(all.subList(Math.max(0, all.size() - n), all.size())));
		} else if ((m = match(action, "GET /transcript/(\\d+)/(\\d+)/(\\d+)\\.xml")) != null) {
			LocalDate day = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
			List<Message> ofDay = new ArrayList<>();
			for (Message message : room.messages) {
				if (LocalDate.ofInstant(message.createdAt, ZoneOffset.UTC).equals(day)) {
					ofDay.add(message);
				}
			}
			xml(ex, 200, messagesXml(ofDay));
		} else if (action.equals("POST /speak.xml")) {
			String body = text(ex, "body");
			// The request's type element is not read, so only a newline in the body makes a
			// PasteMessage; Campfire also takes the type from the request, such as SoundMessage.
			xml(ex, 201, messageXml(add(room, me.id, body.contains("\n") ? "PasteMessage" : "TextMessage", body)));
		} else if (action.equals("POST /uploads.xml")) {
			upload(ex, host, room, me);
		} else if ((m = match(action, "GET /messages/(\\d+)/upload\\.xml")) != null) {
			int id = Integer.parseInt(m.group(1));
			Message message = null;
			synchronized (ChatServer.class) {
				for (Message each : room.messages) {
					if (each.id == id && uploads.containsKey(id)) {
						message = each;
					}
				}
			}
			xml(ex, message == null ? 404 : 200, message == null ? "" : uploadXml(message, host));
		} else {
			xml(ex, 404, "");
		}
	}

	// BrowsePicture's multipart form: the part named upload, with its filename and Content-Type
	static void upload(HttpExchange ex, String host, Room room, Account me) throws IOException {
		byte[] all = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String boundary = "--" + type.replaceFirst(".*boundary=", "");
		String text = new String(all, StandardCharsets.ISO_8859_1);
		int part = text.indexOf("name=\"upload\"");
		int start = text.indexOf("\r\n\r\n", part) + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		if (part < 0 || start < 4 || end < 0) {
			xml(ex, 422, "");
			return;
		}
		String headers = text.substring(part, start);
		Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
		Matcher contentType = Pattern.compile("(?i)Content-Type: *(\\S+)").matcher(headers);
		Upload upload = new Upload(name.find() ? name.group(1) : "upload",
				contentType.find() ? contentType.group(1) : "application/octet-stream", Arrays.copyOfRange(all, start, end));
		Message message;
		synchronized (ChatServer.class) {
			message = add(room, me.id, "UploadMessage", upload.name);
			uploads.put(message.id, upload);
		}
		xml(ex, 201, uploadXml(message, host));
	}

	// keeps the response open and writes each new message of the room as it is added, until the
	// user is no longer in the room
	static void live(HttpExchange ex) throws Exception {
		Account me = authenticate(ex, false);
		Matcher m = match(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), "GET /room/(\\d+)/live\\.xml");
		Room room = m == null ? null : rooms.get(Integer.parseInt(m.group(1)));
		if (me == null || room == null || !room.members.contains(me.id)) {
			xml(ex, me == null ? 401 : room == null ? 404 : 403, "");
			return;
		}
		BlockingQueue<Message> queue = new LinkedBlockingQueue<>();
		room.listeners.add(queue);
		try {
			ex.getResponseHeaders().set("Content-Type", "application/xml");
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			while (room.members.contains(me.id)) {
				// a space each idle second finds out when the client has gone
				Message message = queue.poll(1, TimeUnit.SECONDS);
				out.write((message == null ? " " : messageXml(message)).getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} finally {
			room.listeners.remove(queue);
		}
	}

	/**
	 * No signature, access key or timestamp is checked, and a domain is made on first use;
	 * SimpleDB itself rejects unsigned requests and answers NoSuchDomain for a domain never
	 * created.
	 */
	static void simpleDb(HttpExchange ex) throws IOException {
		Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String requestId = UUID.randomUUID().toString();
		if ("PutAttributes".equals(p.get("Action")) && p.containsKey("DomainName") && p.containsKey("ItemName")) {
			Map<String, String> item = simpleDb.computeIfAbsent(p.get("DomainName"), d -> new ConcurrentHashMap<>())
					.computeIfAbsent(p.get("ItemName"), i -> new ConcurrentHashMap<>());
			for (int i = 1; p.containsKey("Attribute." + i + ".Name"); i++) {
				// Attribute.N.Replace is ignored, so each value overwrites the old one; SimpleDB
				// keeps several values per attribute and replaces them only when Replace is true.
				item.put(p.get("Attribute." + i + ".Name"), p.get("Attribute." + i + ".Value"));
			}
			// BoxUsage is a fixed figure here, whereas SimpleDB reports the usage of each request.
			xml(ex, 200, "<PutAttributesResponse xmlns=\"http://sdb.amazonaws.com/doc/2009-04-15/\"><ResponseMetadata>"
					+ "<RequestId>" + requestId + "</RequestId><BoxUsage>0.0000219907</BoxUsage></ResponseMetadata></PutAttributesResponse>");
		} else {
			// Every other action gets this InvalidAction error, even one SimpleDB supports, such
			// as GetAttributes or Select.
			xml(ex, 400, "<?xml version=\"1.0\"?>\n<Response><Errors><Error><Code>InvalidAction</Code><Message>The action "
					+ esc(String.valueOf(p.get("Action"))) + " is not valid for this web service.</Message><BoxUsage>0.0000219907</BoxUsage>"
					+ "</Error></Errors><RequestID>" + requestId + "</RequestID></Response>");
		}
	}

	// the token as the username for every call, the username and password for users/me.xml
	static Account authenticate(HttpExchange ex, boolean withPassword) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		for (Account a : accounts.values()) {
			if (withPassword ? a.username.equals(credentials[0]) && credentials.length > 1 && a.password.equals(credentials[1])
					: a.token.equals(credentials[0])) {
				return a;
			}
		}
		return null;
	}

	static Matcher match(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.matches() ? m : null;
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : String.valueOf(encoded).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	static String text(HttpExchange ex, String tag) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody())
				.getElementsByTagName(tag).item(0).getTextContent();
	}

	static void xml(HttpExchange ex, int status, String xml) throws IOException {
		send(ex, status, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String time(Instant t) {
		return t.truncatedTo(ChronoUnit.SECONDS).toString();
	}

	static String userXml(Account a, String host, boolean withToken) {
		return "<user>\n<id type=\"integer\">" + a.id + "</id>\n<name>" + esc(a.name) + "</name>\n<email-address>"
				+ esc(a.email) + "</email-address>\n<avatar-url>https://" + host + "/avatars/" + a.id + ".png</avatar-url>\n"
				+ (withToken ? "<api-auth-token>" + a.token + "</api-auth-token>\n" : "") + "</user>\n";
	}

	static String roomXml(Room room, String host, boolean withUsers) {
		StringBuilder b = new StringBuilder("<room>\n<id type=\"integer\">" + room.id + "</id>\n<name>" + esc(room.name)
				+ "</name>\n<topic>" + esc(room.topic) + "</topic>\n<locked type=\"boolean\">" + room.locked
				+ "</locked>\n<updated-at type=\"datetime\">" + time(room.updatedAt) + "</updated-at>\n");
		if (withUsers) {
			b.append("<users type=\"array\">\n");
			for (Integer id : room.members) {
				b.append(userXml(accounts.get(id), host, false));
			}
			b.append("</users>\n");
		}
		return b.append("</room>\n").toString();
	}

	// each message block ends with a </message> line, with body and id before type
	static String messageXml(Message m) {
		return "<message>\n<id type=\"integer\">" + m.id + "</id>\n<room-id type=\"integer\">" + m.roomId
				+ "</room-id>\n<user-id type=\"integer\">" + (m.userId == null ? "" : m.userId) + "</user-id>\n<body>"
				+ esc(m.body) + "</body>\n<created-at type=\"datetime\">" + time(m.createdAt) + "</created-at>\n<type>"
				+ m.type + "</type>\n</message>\n";
	}

	static String messagesXml(List<Message> messages) {
		StringBuilder b = new StringBuilder("<messages type=\"array\">\n");
		for (Message m : messages) {
			b.append(messageXml(m));
		}
		return b.append("</messages>\n").toString();
	}

	static String uploadXml(Message m, String host) {
		Upload u = uploads.get(m.id);
		return "<upload>\n<id type=\"integer\">" + m.id + "</id>\n<name>" + esc(u.name) + "</name>\n<content-type>"
				+ esc(u.contentType) + "</content-type>\n<byte-size type=\"integer\">" + u.bytes.length
				+ "</byte-size>\n<room-id type=\"integer\">" + m.roomId + "</room-id>\n<user-id type=\"integer\">" + m.userId
				+ "</user-id>\n<full-url>https://" + host + "/room/" + m.roomId + "/uploads/" + m.id + "/"
				+ URLEncoder.encode(u.name, StandardCharsets.UTF_8).replace("+", "%20") + "</full-url>\n</upload>\n";
	}

	// a small placeholder image: one solid circle in the account's own colour
	static byte[] avatar(int id) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((id * 0.37f) % 1, 0.6f, 0.8f));
		g.fillOval(2, 2, 44, 44);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
