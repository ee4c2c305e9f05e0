package com.brabelor.http;

import java.util.HashMap;

/**
 * Where the AdSync API lives. The hosts are settings (scheme and host, and the port when it is not
 * the scheme's own); runs and tests point them at this machine. API_PORT is added to API_HOST by
 * the XML API only when above 0. API_MAP gives each function its path.
 */
public class CSyncApi {

	public static String API_HOST = "http://api.adnetwork.example";
	public static String API_HOST_DEV = "http://dev.adnetwork.example";
	public static int API_PORT = -1;
	public static boolean isTest = false;

	public static final HashMap<String, String> API_MAP = new HashMap<String, String>();

	static {
		// XML API functions
		API_MAP.put("get_ad", "/api/xml_api.php");
		// JSON API
		API_MAP.put("get_content", "/api/get_content.php");
		API_MAP.put("open_banner", "/api/open_banner.php");
		API_MAP.put("click_banner", "/api/click_banner.php");
		API_MAP.put("put_cpi", "/api/put_cpi.php");
	}
}
