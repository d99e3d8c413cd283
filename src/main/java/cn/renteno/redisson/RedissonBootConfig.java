/*
 * Spring configuration that scans the cn.renteno.redisson package and registers the lock aspect
 * bean unless one already exists. It also keeps the application context in a static field, so code
 * outside Spring beans, such as PrefixNameMapper, can read environment properties.
 */
package cn.renteno.redisson;

import cn.renteno.redisson.lock.RedissonLockSpelAspect;

import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@ComponentScan(basePackages = "cn.renteno.redisson")
@Configuration
@Component
public class RedissonBootConfig implements ApplicationContextAware {

	/**
	 * Stays null until Spring calls setApplicationContext, so static callers that run before that
	 * get null.
	 */
	private static ConfigurableApplicationContext applicationContext;

	@Order(-1)
	@ConditionalOnMissingBean
	@Bean
	public RedissonLockSpelAspect redissonLockSpelAspect() {
		return new RedissonLockSpelAspect();
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// The cast assumes the context is configurable; any other ApplicationContext throws
		// ClassCastException here.
		RedissonBootConfig.applicationContext = (ConfigurableApplicationContext) applicationContext;
	}

	public static ConfigurableApplicationContext getApplicationContext() {
		return applicationContext;
	}
}
