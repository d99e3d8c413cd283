/*
 * Around advice that counts calls to methods annotated with RedissonFrequencyLimitSpelAnno in
 * Redis. It rejects a call once any period's count passes its limit. One evaluation context is
 * built per call and reused for every SpEL attribute. Each period keeps its own RAtomicLong, keyed
 * by the key and the period value. The method runs only after all periods pass.
 */
package cn.renteno.redisson.frequnency;

import cn.renteno.redisson.RedissonEvaluationHandler;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

@Order(-2)
@Component
@Aspect
@RequiredArgsConstructor
public class RedissonFrequencyLimitSpelAspect {

	private static final Logger log = LoggerFactory.getLogger(RedissonFrequencyLimitSpelAspect.class);

	private final RedissonEvaluationHandler evaluationHandler;

	private final RedissonClient redissonClient;

	@Around("@annotation(limitAnno)")
	public Object aroundFrequencyLimit(ProceedingJoinPoint jp, RedissonFrequencyLimitSpelAnno limitAnno) throws Throwable {

		long start = System.currentTimeMillis();
		String methodInfo = jp.getTarget().getClass().getSimpleName() + "." + jp.getSignature().getName();

		//将参数名值放入spel上下文中
		StandardEvaluationContext evaluationContext = evaluationHandler.analysisAnnoMethodParams(jp,null);

		Boolean condition = evaluationHandler.getAnnoMethodArgsValueBySpel(jp,evaluationContext,limitAnno.conditionSPEL(),Boolean.class);
		// When the condition is false, the call is not counted at all.
		if(!condition){ return jp.proceed(); }

		String key = evaluationHandler.getAnnoMethodArgsValueBySpel(jp,evaluationContext,limitAnno.keySPEL(),String.class);
		if(StringUtils.isBlank(key)){
			log.error("Method {} @RedissonFrequencyLimitSpelAnno.keySPEL {} analysis redis key is blank",methodInfo,limitAnno.keySPEL());
			throw new IllegalArgumentException("请指定有效的锁key");
		}

		RedissonFrequencyPeriodSpelAnno [] peroids = limitAnno.peroids();
		for(int i=0;i<peroids.length;i++){
			RedissonFrequencyPeriodSpelAnno peroid = peroids[i];

			String dateStr = evaluationHandler.getAnnoMethodArgsValueBySpel(jp,evaluationContext,peroid.periodSPEL(),String.class);
			// For example, key "u1" with period value "20190218" gives RFREQUENCY:u1:20190218, so
			// a new period value starts a new counter.
			String redisKey = String.format("RFREQUENCY:%s:%s", key, dateStr);

			// 使用redis的计数器
            RAtomicLong atomicLong = redissonClient.getAtomicLong(redisKey);
			Long expire = atomicLong.remainTimeToLive();
			// remainTimeToLive is -2 for a missing key and -1 for a key with no expiry; both cases
			// take expireSPEL seconds, while a live counter keeps its remaining time.
			if(expire<=0){ // <0 已过期
				expire = evaluationHandler.getAnnoMethodArgsValueBySpel(jp,evaluationContext,peroid.expireSPEL(),Long.class);
				expire = expire * 1000;//单位毫秒
			}

            long count = atomicLong.incrementAndGet();
            // Resetting the expiry to the remaining time keeps the window's end fixed; for
            // example, expireSPEL 3600 gives a window of 3,600,000 ms from the first counted call.
            atomicLong.expire(Duration.ofMillis(expire)); //过期时间

			Long limitCount =  evaluationHandler.getAnnoMethodArgsValueBySpel(jp,evaluationContext,peroid.limitCountSPEL(),Long.class);
			// The counter is already incremented at this point, so rejected calls also count. With
			// a limit of 1, the second call reaches count 2 and fails, and earlier periods keep
			// their increments.
			if(count>limitCount) {
				log.error("请求超限，key:{},date:{},usedCount:{},limitCount:{}",key,dateStr,count,limitCount);
				String errMsg = evaluationHandler.getAnnoMethodArgsValueBySpel(jp,evaluationContext,peroid.errMsgSPEL(),String.class);
				throw new RedissonFrequencyException(errMsg);
			}
		}

		log.debug("{} {} redis frequency limit spend {} ms", methodInfo,key, (System.currentTimeMillis() - start));

		return jp.proceed();
	}
}
