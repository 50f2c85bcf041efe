package com.galsavex.privacy.model;

/**
 * JSON error body: a message and the error it came from.
 */
public class ErrorMessage<T> {
	private String message;
	private T error;

	public ErrorMessage(String message, T error) {
		this.message = message;
		this.error = error;
	}

	public String getMessage() {
		return message;
	}

	public T getError() {
		return error;
	}
}
