package cn.renteno.redisson.lock;

/**
 * Unchecked, carrying the message evaluated from errMsgSPEL when the lock is not acquired.
 */
public class RedissonLockException extends RuntimeException {
	public RedissonLockException(String message) {
		super(message);
	}
}
