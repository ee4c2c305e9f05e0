/*
 * Holds one static, publicly writable user id value shared across the whole process.
 */
package com.brabelor.http.task;

public class CXMLApiEnv {

	public static String uId;
	public CXMLApiEnv() {
	}
}
