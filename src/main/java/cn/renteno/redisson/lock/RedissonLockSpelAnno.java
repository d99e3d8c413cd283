package cn.renteno.redisson.lock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description: 分布式锁注解
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RedissonLockSpelAnno {

	/**
	 * 唯一key 支持spel表达式
	 */
	String keySPEL();

	/**
	 * 过期时间 单位 秒
	 */
	String leaseTimeSPEL();

	/**
	 * 等待时间 单位 秒
	 */
	String waitTimeSPEL();

	/**
	 * 为true时执行业务逻辑后不主动释放锁，等待锁过期
	 */
	String forceExpireReleaseSPEL() default "false";

	/**
	 * 错误信息
	 */
	String errMsgSPEL() default "'上一次操作未完成，请稍后重试'";
}
