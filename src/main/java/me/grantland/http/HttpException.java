/*
 * Checked exception used for cancelled requests and for responses rejected by HttpRequestTask.
 */
package me.grantland.http;

public class HttpException extends Exception {
	private static final long serialVersionUID = 5744072656395199312L;

	public HttpException(final String message) {
		super(message);
	}
}
