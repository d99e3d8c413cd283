/*
 * Marks a method for call-count limiting. The key and condition are SpEL over the method's
 * arguments, and each nested period sets its own counter window and limit.
 */
package cn.renteno.redisson.frequnency;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RedissonFrequencyLimitSpelAnno {

	/**
	 * 唯一key 支持spel表达式
	 */
	String keySPEL();

	/**
	 * 是否开启频率限制 支持spel表达式
	 */
	String conditionSPEL() default "true";

	/**
	 * 多久/多个周期 过期/有效期
	 */
	RedissonFrequencyPeriodSpelAnno [] peroids() ;
}
