/*
 * Stand-in for the chat server, in memory, on this machine: the room protocol on AppConfig.chatPort
 * (one "COMMAND:::arg..." line per message, UTF-8; each new connection is greeted with a line) and
 * the photo port AppConfig.chatPhotoPort ("down:::name" as writeUTF; the reply is writeUTF of the
 * size, then the bytes, then close; "up:::name", writeUTF of the size, then the bytes stores a photo
 * and is answered with writeUTF "OK"). Rooms, users, requests and photos live in memory; several
 * clients share a room. notice(room, text) sends a server notice (MSG:::text) to a room.
 *
 * Room protocol (client → server, then what goes out):
 *   rl:::code                → RL:::room:::people, one per room of that region
 *   n:::nick///sex///age///type///version///code///room///appVersion///userId///region///device///reg
 *                            → SD:::<10 digits><key text>; the client answers
 *                              Base64("simtalk.p01.Enter" + endKey + userId) → WELCOME:::room,
 *                              MAX:::room when full, MSG:::text when the answer is wrong
 *   e:::                     → E:::id:::info to the others in the room (the newcomer's row)
 *   l:::                     → L:::id:::info:::free|join|me to the sender, one per user in the
 *                              room (join: in a conversation; me: the sender's own row)
 *   rq:::id:::text           → Q:::id to the sender, QO:::sender to id (CL:::id when id has gone)
 *   ac:::id                  → A:::other to both when id had asked the sender; AB:::id for each
 *                              of the two to the rest of the room
 *   rj:::id                  → JO:::sender to id
 *   c:::text, p:::name       → C:::text, P:::name to the sender's chat partner
 *   f:::                     → the chat ends, both are free: F:::id and F:::partner to the rest
 *   x::: (or a closed link)  → X:::id to the room; the partner left behind is free: F:::partner
 * info is level///sex///age///latitude///longitude///region///code///room///userId///nickname.
 */
package stub;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import newapp.picture.test.AppConfig;

public class ChatServer {

	static final String ENTER_KEY_PREFIX = "simtalk.p01.Enter";
	/** Region names by local code (the app's R.array.local maps its positions to these codes). */
	static final String[] REGIONS = { "서울", "인천", "대전", "대구", "부산", "광주", "제주", "경기", "충청",
			"경상", "전라", "강원", "울산", "기타", "전국", "남자방", "여자방" };
	static final int ROOMS_PER_REGION = 5;

	private static ChatServer instance;

	/** People a room holds; one more is answered MAX. */
	public volatile int capacity = 30;
	/** Photos the photo port hands out, by name. */
	public final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, List<Client>> rooms = new HashMap<String, List<Client>>();
	private final Random random = new Random();

	class Client {
		final PrintWriter out;
		String userId, info, room;
		String[] entering;
		String enterKey;
		Client partner;
		final Set<Client> asked = new HashSet<Client>();

		Client(Socket socket) throws Exception {
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
		}

		void send(String line) {
			out.println(line);
		}
	}

	/** Starts both ports once on 127.0.0.1; later calls return the running server. */
	public static synchronized ChatServer start() throws Exception {
		if (instance == null) {
			final ChatServer s = new ChatServer();
			final ServerSocket chat = new ServerSocket(AppConfig.chatPort, 50, InetAddress.getByName("127.0.0.1"));
			final ServerSocket photo = new ServerSocket(AppConfig.chatPhotoPort, 50, InetAddress.getByName("127.0.0.1"));
			accept(chat, s::serveChat);
			accept(photo, s::servePhoto);
			instance = s;
		}
		return instance;
	}

	interface Connection {
		void serve(Socket socket) throws Exception;
	}

	private static void accept(final ServerSocket server, final Connection connection) {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					final Socket socket = server.accept();
					Thread worker = new Thread(() -> {
						try {
							connection.serve(socket);
						} catch (Exception e) {
							// the client went away
						}
						try {
							socket.close();
						} catch (Exception ignored) {
						}
					});
					worker.setDaemon(true);
					worker.start();
				} catch (Exception e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void servePhoto(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		String request = in.readUTF();
		if (request.startsWith("up:::")) {
			byte[] upload = new byte[Integer.parseInt(in.readUTF())];
			in.readFully(upload);
			photos.put(request.substring(5), upload);
			new DataOutputStream(socket.getOutputStream()).writeUTF("OK");
			return;
		}
		byte[] bytes = request.startsWith("down:::") ? photos.get(request.substring(7)) : null;
		if (bytes != null) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF(String.valueOf(bytes.length));
			out.write(bytes);
			out.flush();
		}
	}

	private void serveChat(Socket socket) throws Exception {
		Client c = new Client(socket);
		c.send("HELLO:::" + REGIONS.length);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				synchronized (this) {
					try {
						handle(c, line);
					} catch (NumberFormatException e) {
						// a malformed line is ignored
					}
				}
			}
		} finally {
			synchronized (this) {
				leave(c);
			}
		}
	}

	private void handle(Client c, String line) {
		if (!line.contains(":::")) {
			if (c.enterKey != null) {
				checkKey(c, line);
			}
			return;
		}
		String[] p = line.split(":::", -1);
		String arg = p[1];
		if (p[0].equals("rl")) {
			int code = Integer.parseInt(arg);
			for (int i = 0; code >= 0 && code < REGIONS.length && i < ROOMS_PER_REGION; i++) {
				c.send("RL:::" + roomName(code + "/" + i) + ":::" + members(code + "/" + i).size());
			}
		} else if (p[0].equals("n")) {
			leave(c);
			String[] f = arg.split("///", -1);
			int code = f.length < 12 ? -1 : Integer.parseInt(f[5]);
			int index = f.length < 12 ? -1 : Integer.parseInt(f[6]);
			if (code < 0 || code >= REGIONS.length || index < 0 || index >= ROOMS_PER_REGION) {
				c.send("MSG:::없는 방입니다.");
				return;
			}
			c.entering = f;
			StringBuilder key = new StringBuilder();
			for (int i = 0; i < 10; i++) {
				key.append(random.nextInt(10));
			}
			for (int i = 0; i < 10; i++) {
				key.append((char) ('a' + random.nextInt(26)));
			}
			c.enterKey = key.toString();
			c.send("SD:::" + c.enterKey);
		} else if (c.room == null) {
			return;
		} else if (p[0].equals("e")) {
			for (Client o : others(c)) {
				o.send("E:::" + c.userId + ":::" + c.info);
			}
		} else if (p[0].equals("l")) {
			for (Client o : members(c.room)) {
				String status = o == c ? "me" : o.partner == null ? "free" : "join";
				c.send("L:::" + o.userId + ":::" + o.info + ":::" + status);
			}
		} else if (p[0].equals("rq") || p[0].equals("ac") || p[0].equals("rj")) {
			Client t = find(c.room, arg);
			if (t == null) {
				if (!p[0].equals("rj")) {
					c.send("CL:::" + arg);
				}
			} else if (p[0].equals("rq")) {
				c.asked.add(t);
				c.send("Q:::" + t.userId);
				t.send("QO:::" + c.userId);
			} else if (p[0].equals("rj")) {
				t.asked.remove(c);
				t.send("JO:::" + c.userId);
			} else if (t.asked.contains(c) && t.partner == null && c.partner == null) {
				t.partner = c;
				c.partner = t;
				t.asked.clear();
				c.asked.clear();
				c.send("A:::" + t.userId);
				t.send("A:::" + c.userId);
				for (Client o : others(c)) {
					if (o != t) {
						o.send("AB:::" + c.userId);
						o.send("AB:::" + t.userId);
					}
				}
			}
		} else if (p[0].equals("c") || p[0].equals("p")) {
			if (c.partner != null) {
				c.partner.send(p[0].toUpperCase() + line.substring(1));
			}
		} else if (p[0].equals("f")) {
			Client partner = c.partner;
			if (partner != null) {
				c.partner = null;
				partner.partner = null;
				for (Client o : others(c)) {
					o.send("F:::" + c.userId);
					o.send("F:::" + partner.userId);
				}
			}
		} else if (p[0].equals("x")) {
			leave(c);
		}
	}

	/** Sends a server notice to everyone in the room of that name (as "서울1"). */
	public synchronized void notice(String room, String text) {
		for (Map.Entry<String, List<Client>> e : rooms.entrySet()) {
			if (roomName(e.getKey()).equals(room)) {
				for (Client c : e.getValue()) {
					c.send("MSG:::" + text);
				}
			}
		}
	}

	private void checkKey(Client c, String answer) {
		String[] f = c.entering;
		String digits = c.enterKey.substring(0, 10);
		String text = c.enterKey.substring(10);
		String endKey = "";
		int index = 0;
		for (int i = 0; i < 10; i++) {
			index = (index + digits.charAt(i) - '0') % 10;
			endKey += text.charAt(index);
		}
		String userId = f[8];
		c.enterKey = null;
		c.entering = null;
		String expected = Base64.getEncoder().encodeToString(
				(ENTER_KEY_PREFIX + endKey + userId).getBytes(StandardCharsets.UTF_8));
		String room = f[5] + "/" + f[6];
		if (!expected.equals(answer)) {
			c.send("MSG:::입장 인증에 실패했습니다.");
		} else if (members(room).size() >= capacity) {
			c.send("MAX:::" + roomName(room));
		} else {
			String level = "1", latitude = "-1.0", longitude = "-1.0";
			AppServer app = AppServer.get();
			AppServer.User user = app == null ? null : app.users.get(userId);
			if (user != null) {
				level = String.valueOf(user.level);
				if (user.latitude != 0 || user.longitude != 0) {
					latitude = String.valueOf(user.latitude);
					longitude = String.valueOf(user.longitude);
				}
			}
			c.userId = userId;
			c.info = level + "///" + f[1] + "///" + f[2] + "///" + latitude + "///" + longitude + "///"
					+ f[9] + "///" + f[5] + "///" + f[6] + "///" + userId + "///" + f[0];
			c.room = room;
			members(room).add(c);
			c.send("WELCOME:::" + roomName(room));
		}
	}

	/** Takes the client out of its room: the room hears X, a partner left behind is free again. */
	private void leave(Client c) {
		c.enterKey = null;
		if (c.room == null) {
			return;
		}
		List<Client> others = others(c);
		members(c.room).remove(c);
		c.room = null;
		c.asked.clear();
		Client partner = c.partner;
		c.partner = null;
		if (partner != null) {
			partner.partner = null;
		}
		for (Client o : others) {
			o.asked.remove(c);
			o.send("X:::" + c.userId);
			if (partner != null && o != partner) {
				o.send("F:::" + partner.userId);
			}
		}
	}

	private List<Client> members(String room) {
		List<Client> list = rooms.get(room);
		if (list == null) {
			list = new ArrayList<Client>();
			rooms.put(room, list);
		}
		return list;
	}

	private List<Client> others(Client c) {
		List<Client> list = new ArrayList<Client>(members(c.room));
		list.remove(c);
		return list;
	}

	private Client find(String room, String userId) {
		for (Client o : members(room)) {
			if (o.userId.equals(userId)) {
				return o;
			}
		}
		return null;
	}

	private static String roomName(String room) {
		String[] codeAndIndex = room.split("/");
		return REGIONS[Integer.parseInt(codeAndIndex[0])] + (Integer.parseInt(codeAndIndex[1]) + 1);
	}
}
