package newapp.picture.test.data;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The state every screen shares: the login result and the connection to the chat server.
 * A reader thread hands each line the chat server sends to the registered Handler as
 * Message(what 0, obj line), a server notice ("MSG:::") also as what 2; a lost connection is
 * reported as what 9 with the text to show.
 */
public class AppState {

	/** "ok", "nok" (not logged in) or "noe" (use restricted until limitUntil). */
	public static String loginStatus = "";
	public static String limitUntil = "";
	public static Pattern bannedWordPattern;
	public static int point = 0;
	public static String deviceId = "";
	public static String draftMessage = "";

	public static String serverHost = "";
	/** The first line the chat server sent; empty until the connection stands. */
	public static volatile String serverReply = "";

	private static Handler handler;
	private static Socket socket;
	private static PrintWriter writer;
	/** Writes go out in order on their own thread, never on the main thread. */
	private static final ExecutorService sender = Executors.newSingleThreadExecutor();

	public static synchronized void setHandler(Handler h) {
		handler = h;
	}

	private static synchronized void deliver(int what, String text) {
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, what, text));
		}
	}

	private static boolean connecting;

	/** Connects to the chat server on its own thread and starts reading; once at a time. */
	public static void connect(final String host, final int port) {
		synchronized (AppState.class) {
			if (connecting) {
				return;
			}
			connecting = true;
		}
		serverHost = host;
		new Thread() {
			public void run() {
				try {
					Socket s = new Socket(host, port);
					BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					synchronized (AppState.class) {
						socket = s;
						writer = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
					}
					String line;
					while ((line = reader.readLine()) != null) {
						if (serverReply.equals("")) {
							serverReply = line;
						}
						deliver(0, line);
						if (line.startsWith("MSG:::")) {
							deliver(2, line);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				deliver(9, disconnect() ? "서버와의 연결이 끊어졌습니다." : "서버에 연결할 수 없습니다.");
				synchronized (AppState.class) {
					connecting = false;
				}
			}
		}.start();
	}

	/** Closes the connection; false when there was none. */
	public static synchronized boolean disconnect() {
		serverReply = "";
		if (socket == null) {
			return false;
		}
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		socket = null;
		writer = null;
		return true;
	}

	public static void send(final String message) {
		sender.execute(new Runnable() {
			public void run() {
				PrintWriter w;
				synchronized (AppState.class) {
					w = writer;
				}
				if (w != null) {
					w.println(message);
				}
			}
		});
	}
}
