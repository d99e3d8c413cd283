/*
 * Drives the lock and frequency-limit annotations end to end against Redis through ExampleService
 * and the nested Probe bean, then checks the state they leave. Lock tests read the Redisson lock
 * named LOCK: plus the key. Limit tests read the day counter named RFREQUENCY:. The last two tests
 * check the key prefix mapping and how RedissonEvaluationHandler fills a SpEL context.
 */
package example;

import cn.renteno.redisson.PrefixNameMapper;
import cn.renteno.redisson.RedissonEvaluationHandler;
import cn.renteno.redisson.frequnency.RedissonFrequencyException;
import cn.renteno.redisson.frequnency.RedissonFrequencyLimitSpelAnno;
import cn.renteno.redisson.frequnency.RedissonFrequencyPeriodSpelAnno;
import cn.renteno.redisson.lock.RedissonLockException;
import cn.renteno.redisson.lock.RedissonLockSpelAnno;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

/**
 * Runs against the Redis on localhost:6379; every test takes fresh keys.
 */
@SpringBootTest
@Import(RedissonBootTest.Probe.class)
class RedissonBootTest {

	@Component("probe")
	static class Probe {

		public long lease() {
			return 30;
		}

		// The lease comes from this bean, as @probe.
		@RedissonLockSpelAnno(keySPEL = "#key", waitTimeSPEL = "0", leaseTimeSPEL = "@probe.lease()", forceExpireReleaseSPEL = "true")
		public void holdUntilExpiry(String key) {
		}

		/**
		 * Calls with counted false are not counted. Every counted call is checked against both
		 * periods: three per key under the fixed period 'all', and one per key and slot value.
		 */
		@RedissonFrequencyLimitSpelAnno(keySPEL = "#key", conditionSPEL = "#counted", peroids = {
				@RedissonFrequencyPeriodSpelAnno(periodSPEL = "'all'", limitCountSPEL = "3", expireSPEL = "60", errMsgSPEL = "'all ' + #key"),
				@RedissonFrequencyPeriodSpelAnno(periodSPEL = "#slot", limitCountSPEL = "1", expireSPEL = "60", errMsgSPEL = "'slot ' + #slot") })
		public void limitBySlot(String key, String slot, boolean counted) {
		}
	}

	@Autowired
	private ExampleService service;

	@Autowired
	private Probe probe;

	@Autowired
	private RedissonClient redisson;

	@Autowired
	private RedissonEvaluationHandler evaluationHandler;

	@Autowired
	private StringRedisTemplate rawRedis;

	@Value("${spring.redis.redisson.key-prefix}")
	private String prefix;

	/**
	 * A random key keeps each test apart from locks and counters left by earlier runs, which stay
	 * until they expire.
	 */
	private static String freshKey() {
		return "test-" + UUID.randomUUID();
	}

	/** The counter of the default period, the day. */
	private static String todaysCounter(String key) {
		// For key k this is RFREQUENCY:k: followed by today's date as yyyyMMdd, without the
		// configured prefix.
		return "RFREQUENCY:" + key + ":" + DateTime.now().toString("yyyyMMdd");
	}

	@Test
	void lockRefusesASecondCallerUntilTheMethodReturns() throws Exception {
		String key = freshKey();
		// The lock is named LOCK: plus the evaluated key, so this handle sees the lock the
		// annotation takes.
		RLock lock = redisson.getLock("LOCK:" + key);
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			// The other thread holds the lock for 1500 ms; waiting for isLocked ensures the second
			// call comes while it is held.
			Future<String> holder = other.submit(() -> service.lock(key, 1500));
			await().until(lock::isLocked);
			// With wait time 0 the second caller is refused at once, and since no errMsgSPEL is
			// set it gets this message.
			assertThatThrownBy(() -> service.lock(key, 0)).isInstanceOf(RedissonLockException.class).hasMessage("上一次操作未完成，请稍后重试");
			assertThat(holder.get()).contains(key);
			// The lock is released when the method returns rather than being held for its 60 s
			// lease.
			assertThat(lock.isLocked()).isFalse();
		}
		finally {
			other.shutdown();
		}
		assertThatThrownBy(() -> service.lock(" ", 0)).isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void lockWithForceExpireReleaseStaysHeldForItsLease() {
		String key = freshKey();
		// The method returns at once, yet with forceExpireRelease the lock stays for the 30 s
		// lease from @probe.lease(); forceUnlock clears it.
		probe.holdUntilExpiry(key);
		RLock lock = redisson.getLock("LOCK:" + key);
		assertThat(lock.isLocked()).isTrue();
		assertThat(lock.remainTimeToLive()).isBetween(1L, 30_000L);
		lock.forceUnlock();
	}

	@Test
	void frequencyLimitRefusesTheCallOverTheLimit() {
		String key = freshKey();
		assertThat(service.limit(key)).contains(key);
		assertThat(service.limit(key)).contains(key);
		assertThatThrownBy(() -> service.limit(key)).isInstanceOf(RedissonFrequencyException.class).hasMessage("请求次数超限");
		String counter = todaysCounter(key);
		// A TTL of at most 60 000 ms shows expireSPEL 60 is taken as seconds.
		assertThat(redisson.getAtomicLong(counter).remainTimeToLive()).isBetween(1L, 60_000L);
		assertThatThrownBy(() -> service.limit("")).isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void frequencyLimitAppliesEachPeriodAndSkipsUncountedCalls() {
		String key = freshKey();
		for (int i = 0; i < 3; i++) {
			// These three calls are not counted, so neither limit is used up.
			probe.limitBySlot(key, "1", false);
		}
		probe.limitBySlot(key, "1", true);
		// A second counted call for slot 1 exceeds that period's limit of 1 and carries its
		// errMsgSPEL.
		assertThatThrownBy(() -> probe.limitBySlot(key, "1", true)).isInstanceOf(RedissonFrequencyException.class).hasMessage("slot 1");
		probe.limitBySlot(key, "2", true);
		// The test expects the refused slot-1 call to have raised the 'all' counter too: slot 1,
		// slot 1 again and slot 2 make three, so this fourth call exceeds 3.
		assertThatThrownBy(() -> probe.limitBySlot(key, "3", true)).isInstanceOf(RedissonFrequencyException.class).hasMessage("all " + key);
	}

	@Test
	void keysAreStoredUnderThePrefix() {
		String key = freshKey();
		service.limit(key);
		String counter = todaysCounter(key);
		// Redis stores the name under the configured prefix, while the code addresses it without
		// it.
		assertThat(rawRedis.hasKey(prefix + counter)).isTrue();
		assertThat(rawRedis.hasKey(counter)).isFalse();

		PrefixNameMapper mapper = new PrefixNameMapper();
		// Mapping then unmapping gives back the name, and unmapping a name without the prefix
		// leaves it unchanged.
		assertThat(mapper.unmap(mapper.map(counter))).isEqualTo(counter);
		assertThat(mapper.unmap(counter)).isEqualTo(counter);
	}

	@Test
	void evaluationUsesOnlyTheVariablesItsSettersPut() {
		StandardEvaluationContext context = new StandardEvaluationContext();
		evaluationHandler.setEvaluationContextVariable(context, "a", 1);
		// A null value and a blank name are ignored, so #a stays 1 and no blank variable exists.
		evaluationHandler.setEvaluationContextVariable(context, "a", null);
		evaluationHandler.setEvaluationContextVariable(context, " ", 2);
		evaluationHandler.setEvaluationContextVariableForObj(context, Map.of("b", 3));
		evaluationHandler.setEvaluationContextVariableForStr(context, Map.of("c", "x"));
		// #a + #b is 1 + 3 = 4, and adding #c gives the string 4x.
		assertThat(evaluationHandler.getValueBySpel(context, "#a + #b + #c", String.class)).isEqualTo("4x");
		assertThat(context.lookupVariable(" ")).isNull();
	}
}
