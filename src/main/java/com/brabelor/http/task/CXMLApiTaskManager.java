/*
 * Keeps a static reference to the latest started task; isTaskRunning reports false regardless.
 */
package com.brabelor.http.task;

public class CXMLApiTaskManager {
	public static CXMLApiTask task;
	
	public CXMLApiTaskManager() {}
	
	public static boolean isTaskRunning() {
		return false;
	}

	public static void setTask(CXMLApiTask k) {
		task = k;
	}
}
