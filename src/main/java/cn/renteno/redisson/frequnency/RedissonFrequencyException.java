/*
 * Unchecked exception thrown when a call exceeds its frequency limit, carrying the evaluated
 * message.
 */
package cn.renteno.redisson.frequnency;

public class RedissonFrequencyException extends RuntimeException {
	public RedissonFrequencyException(String message) {
		super(message);
	}
	public RedissonFrequencyException(String message, Throwable cause) {
		super(message, cause);
	}
}
