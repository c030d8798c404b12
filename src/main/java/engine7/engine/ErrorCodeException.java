/*
 * Unchecked exception that carries an integer error code with its message.
 */
package engine7.engine;

public class ErrorCodeException extends RuntimeException {
	public int code;

	public ErrorCodeException(int code, String message) {
		super(message);
		this.code = code;
	}
}
