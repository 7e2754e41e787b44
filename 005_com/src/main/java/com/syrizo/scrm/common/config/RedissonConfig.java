/*
 * Builds the RedissonClient bean for the distributed lock, pointed at the single Redis server
 * named by the spring.redis.host and spring.redis.port properties.
 */
package com.syrizo.scrm.common.config;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The RedissonClient of the distributed lock, on the Redis server the program uses.
 */
@Configuration
public class RedissonConfig {

    /**
     * Spring calls shutdown when the context closes, which releases the client's connections and
     * threads.
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(@Value("${spring.redis.host}") String host, @Value("${spring.redis.port}") int port) {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://" + host + ":" + port);
        return Redisson.create(config);
    }
}
