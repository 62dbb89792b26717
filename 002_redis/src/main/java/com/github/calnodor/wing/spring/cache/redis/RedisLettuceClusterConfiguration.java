/*
 * Spring configuration that adds wing-redis.properties from the classpath to the environment,
 * defining no beans.
 */
package com.github.calnodor.wing.spring.cache.redis;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * A missing properties file fails context startup, because ignoreResourceNotFound keeps its
 * default false.
 */
@Configuration
@PropertySource("classpath:wing-redis.properties")
public class RedisLettuceClusterConfiguration {
}
