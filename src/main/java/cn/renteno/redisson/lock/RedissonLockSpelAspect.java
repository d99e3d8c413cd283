/*
 * Around advice that runs methods annotated with RedissonLockSpelAnno under a Redisson lock named
 * LOCK: plus the evaluated key. It builds one evaluation context per call and waits up to waitTime
 * seconds for a lock leased for leaseTime seconds. If the lock is not acquired, it throws
 * RedissonLockException with the evaluated message. After the method returns or throws, it
 * releases the lock unless forceExpireRelease evaluates to true.
 */
package cn.renteno.redisson.lock;

import cn.renteno.redisson.RedissonEvaluationHandler;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

/**
 * @description: 基于注解的分布式锁切面
 **/
@Order(-2)
@Component
@Aspect
public class RedissonLockSpelAspect {

	private static final Logger log = LoggerFactory.getLogger(RedissonLockSpelAspect.class);

	@Autowired
	private RedissonEvaluationHandler evaluationHandler;

	@Autowired
	private RedissonClient redissonClient;

	@Around("@annotation(lockAnno)")
	public Object aroundLock(ProceedingJoinPoint jp, RedissonLockSpelAnno lockAnno) throws Throwable {

		long start = System.currentTimeMillis();
		String methodInfo = jp.getTarget().getClass().getSimpleName() + "." + jp.getSignature().getName();

		//将参数名值放入spel上下文中
		StandardEvaluationContext evaluationContext = evaluationHandler.analysisAnnoMethodParams(jp,null);

		String key = evaluationHandler.getAnnoMethodArgsValueBySpel(jp,evaluationContext,lockAnno.keySPEL(),String.class);
		if(StringUtils.isBlank(key)){
			log.error("Method {} @RedissonLockSpelAnno.keySPEL {} analysis redis key is blank",methodInfo,lockAnno.keySPEL());
			throw new IllegalArgumentException("请指定有效的锁key");
		}

		Long waitTime = evaluationHandler.getAnnoMethodArgsValueBySpel(jp,evaluationContext,lockAnno.waitTimeSPEL(),Long.class);
		Long leaseTime = evaluationHandler.getAnnoMethodArgsValueBySpel(jp,evaluationContext,lockAnno.leaseTimeSPEL(),Long.class);

		//使用分布式锁
		String lockKey = String.format("LOCK:%s", key);
		RLock lock = redissonClient.getLock(lockKey);
		// For example, wait 0 and lease 10 fail at once if the lock is held elsewhere; otherwise
		// the lock is held until unlocked or for 10 seconds.
		boolean isLock = lock.tryLock(waitTime, leaseTime, TimeUnit.SECONDS);
		if(!isLock) {
			String errMsg = evaluationHandler.getAnnoMethodArgsValueBySpel(jp,evaluationContext,lockAnno.errMsgSPEL(),String.class);
			// Logs the lock's state to help tell a lock held by another caller from one held by
			// this thread.
			log.debug("Method {} get redis key={} lock ,return false,lock params name:{},isLocked:{},holdCount:{},remainTimeToLive:{}ms,isHeldByCurrentThread:{}",methodInfo,lockKey,lock.getName(),lock.isLocked(),lock.getHoldCount(),lock.remainTimeToLive(),lock.isHeldByCurrentThread());
			throw new RedissonLockException(errMsg);
		}

		log.debug("Method {} get redis key={} lock spend {} ms", methodInfo,lockKey, (System.currentTimeMillis() - start));
		try {
			return jp.proceed();
		} finally {
			// Evaluated in finally, so the release decision holds whether the method returned or
			// threw. When true, the lock stays until leaseTime ends and blocks repeat calls until
			// then.
			boolean forceExpireRelease = evaluationHandler.getAnnoMethodArgsValueBySpel(jp,evaluationContext,lockAnno.forceExpireReleaseSPEL(),Boolean.class);
			// 锁可能已因过期被释放，仅在仍持有时释放
			if (!forceExpireRelease && lock.isHeldByCurrentThread()){
				lock.unlock();
			}
		}
	}
}
