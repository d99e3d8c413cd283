/*
 * Prefixes names on map and strips the prefix on unmap. Each call reads the key-prefix property,
 * empty by default, from the context RedissonBootConfig stores, so that context must be set first.
 */
package cn.renteno.redisson;

import org.redisson.api.NameMapper;

/**
 * @description: 存取时对key添加了前缀
 **/
public class PrefixNameMapper implements NameMapper {

	public String map(String name) {
		String redissonKeyPrefix = RedissonBootConfig.getApplicationContext().getEnvironment().getProperty("spring.redis.redisson.key-prefix", "");
		return redissonKeyPrefix + name;
	}

	public String unmap(String name) {
		String redissonKeyPrefix = RedissonBootConfig.getApplicationContext().getEnvironment().getProperty("spring.redis.redisson.key-prefix", "");
		// 去掉 map 时添加的前缀
		if (name != null && name.startsWith(redissonKeyPrefix)) {
			// With prefix "app:", the name "app:x" becomes "x".
			return name.substring(redissonKeyPrefix.length());
		}
		return name;
	}
}
