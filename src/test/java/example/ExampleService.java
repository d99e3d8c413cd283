/*
 * Exposes two annotated methods: lock lets one caller per key run at a time and refuses others at
 * once, since the wait is 0; limit allows two calls per key within its counter's life.
 */
package example;

import cn.renteno.redisson.frequnency.RedissonFrequencyLimitSpelAnno;
import cn.renteno.redisson.frequnency.RedissonFrequencyPeriodSpelAnno;
import cn.renteno.redisson.lock.RedissonLockSpelAnno;

import org.springframework.stereotype.Component;

@Component
public class ExampleService {

	@RedissonLockSpelAnno(keySPEL = "#key", waitTimeSPEL = "0", leaseTimeSPEL = "60")
	public String lock(String key, long millis) throws InterruptedException {
		Thread.sleep(millis);
		return "held the lock on " + key + " for " + millis + " ms";
	}

	@RedissonFrequencyLimitSpelAnno(keySPEL = "#key", peroids = @RedissonFrequencyPeriodSpelAnno(limitCountSPEL = "2", expireSPEL = "60"))
	public String limit(String key) {
		return "limited call for " + key + " passed";
	}
}
