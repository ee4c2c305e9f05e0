package kr.dorvidex.adcast.module;

/**
 * Project Configurations if change version code attention please!!
 */

public class Config {
	/* 시스템 환경변수 */
	public static final int VERSION = 116;

	/* 기기 정보 */
	public static String GOOGLE_AD_ID;
	public static String USER_ID;
	public static String USER_KEY;
	public static String EMAIL;
	public static String MOBILE;
	public static String USER_PAYLOAD;
}
