/*
 * A checked exception built from a message or from a causing exception.
 */
package com.brabelor.http.execption;

public class RequestException extends Exception {

	public RequestException(String message) {
		super(message);
	}

	public RequestException(Exception e) {
		super(e);
	}
}
