package by.talvitia.ineedaflat;

/**
 * Server endpoints and timeouts; each path is appended to a base URL, e.g. APP_SERVER_URL +
 * TRY_NOTIFICATION_URL_PATH.
 */
public class AppServerConsts {
	/**
	 * Milliseconds, so 30000 is 30 seconds.
	 */
	public static final int TIMEOUT_CONNECTION = 30000;
	public static final int TIMEOUT_SOCKET = 30000;

	private AppServerConsts() {}

	/**
	 * One setting points every service at another host: the JVM property ineedaflat.server, e.g.
	 * http://127.0.0.1:8080 (the stand-in in stubs/). Unset, the URLs below are used.
	 */
	private static final String SERVER = System.getProperty("ineedaflat.server");

	public static final String APP_SERVER_URL = SERVER != null ? SERVER + "/ineedaflat-server" : "https://flatapp.example/ineedaflat-server";
	public static final String TRANSLATE_SERVICE_URL = SERVER != null ? SERVER + "/translate" : "https://flatapp.example/translate";
	public static final String IMG_SERVICE_URL = SERVER != null ? SERVER + "/img" : "http://img.flatapp.example/img";

	public static final String PUSH_PAGE_URL_PATH = "/api/pushPage/v2";
	public static final String PRODUCTS_URL_PATH = "/api/products/";
	public static final String POST_CLAIM_URL_PATH = "/api/postClaim/v2";
	public static final String CALL_REPORT_URL_PATH = "/api/callReport/v1";
	public static final String TRY_NOTIFICATION_URL_PATH = "/api/tryNotification/v1";

}
