/*
 * A checked exception that carries another exception as its cause.
 */
package com.brabelor.http.execption;

public class ParsingException extends Exception {

	public ParsingException(Exception e) {
		super(e);
	}
}
