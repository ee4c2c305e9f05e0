package com.brabelor.http.task;

/**
 * Messages for the codes CXMLApiTask gives a failed call; other codes have none (null).
 */
public class CXMLApiErrorCode {

	public static String getErrorMsg(int code) {
		switch (code) {
		case 8000:
			return "네트워크에 연결되어 있지 않습니다.";
		case 9995:
			return "서버 연결 시간이 초과되었습니다.";
		case 9996:
			return "서버 응답 시간이 초과되었습니다.";
		case 9997:
			return "서버를 찾을 수 없습니다.";
		case 9998:
			return "서버 응답을 읽을 수 없습니다.";
		case 9999:
			return "요청을 처리하지 못했습니다.";
		default:
			return null;
		}
	}
}
