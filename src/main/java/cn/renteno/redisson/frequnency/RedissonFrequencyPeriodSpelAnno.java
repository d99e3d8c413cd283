package cn.renteno.redisson.frequnency;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only valid nested in another annotation. The default period needs Joda-Time and gives one
 * counter per day, e.g. 20190218.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface RedissonFrequencyPeriodSpelAnno {

	/**
	 * 返回一个方法参数的时间值 例如  #param.date[2019-02-18] 或 通过其他准确的周期指示值 例如 #param.type[1] status['success']
	 * 或 指定一个时间戳，如果是根据该类查询时间数据的，则计算得出的数值应该一直是相同的，例如 #param.id 可已根据id计算得出数据准确时间，
	 */
	String periodSPEL() default "T(org.joda.time.DateTime).now().toString('yyyyMMdd')";

	/**
	 * 可在指定周期内请求的限制次数
	 */
	String limitCountSPEL() default "1";

	/**
	 * 过期时间，单位 秒，支持spel表达式，例如 60 或 3600 等
	 */
	String expireSPEL();

	/**
	 * 错误信息
	 */
	String errMsgSPEL() default "'请求次数超限'";
}
