/*
 * Boots a minimal Spring Boot context with auto-configuration and checks the Redis setup it ends
 * up with. Adaptive Lettuce cluster refresh must be enabled, and the connection factory must be a
 * Lettuce one configured as a cluster of the single node localhost:6379.
 */
package com.github.calnodor.wing.spring.cache.redis;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

@SpringBootTest
class RedisLettuceClusterConfigurationTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {
    }

    @Autowired
    private Environment environment;

    @Autowired
    private RedisConnectionFactory connectionFactory;

    @Test
    void applicationGetsALettuceClusterClientFromWingRedisProperties() {
        assertThat(environment.getProperty("spring.redis.lettuce.cluster.refresh.adaptive")).isEqualTo("true");
        assertThat(connectionFactory).isInstanceOf(LettuceConnectionFactory.class);
        // The cast is safe once the previous assertion has passed, and containsExactly rejects any
        // extra or missing node.
        assertThat(((LettuceConnectionFactory) connectionFactory).getClusterConfiguration().getClusterNodes())
                .containsExactly(new RedisNode("localhost", 6379));
    }
}
