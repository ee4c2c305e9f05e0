package newapp.picture.test;

/**
 * App-wide settings. The server addresses are settings: the system properties "app.server"
 * (the app server's root URL) and "chat.host" / "chat.port" (the chat server) override the
 * defaults, which point at this machine. MainActivity fills in the device location.
 */
public class AppConfig {

	public static final String CLIENT_TYPE = "android";
	public static final String CLIENT_VERSION = "1.0";

	public static String baseUrl = System.getProperty("app.server", "http://127.0.0.1:8280");
	public static String loginUrl = baseUrl + "/login.php";
	public static String apiUrl = baseUrl + "/api.php";
	public static String SERVER_URL = baseUrl + "/profile.php";
	public static String marketUrl = baseUrl + "/market.php";
	public static String reportUrl = baseUrl + "/report.php";
	public static String aroundUrl = baseUrl + "/around.php";
	public static String noteUrl = baseUrl + "/note.php";
	/** Prefix of a chat photo URL: the Base64 of the photo's name follows. */
	public static String serverUrl = baseUrl + "/photo.php?name=";
	/** Prefix of a profile photo URL: the photo's name follows. */
	public static String PHOTO_URL = baseUrl + "/profilePhoto.php?name=";

	public static String chatHost = System.getProperty("chat.host", "127.0.0.1");
	public static int chatPort = Integer.getInteger("chat.port", 8200);
	/** The chat server's photo port (ChatPhotoActivity), on the chat host. */
	public static int chatPhotoPort = Integer.getInteger("chat.photo.port", 8205);

	public static int pageSize = 20;
	public static int pointCost = 10;

	public static double latitude = 0.0;
	public static double longitude = 0.0;
}
