package com.syrizo.scrm.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * The RedisTemplate&lt;String, Object&gt; the services inject as redisTemplate: string keys, JSON values
 * that keep their class, so cached users and staff read back as the objects stored.
 */
@Configuration
public class RedisConfig {

    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        // Without these serializers RedisTemplate uses JDK serialization, so keys would not be
        // readable strings in Redis.
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        template.setKeySerializer(new StringRedisSerializer());
        // Hash keys and values are set too, so opsForHash does not fall back to the defaults.
        template.setHashKeySerializer(new StringRedisSerializer());
        // The JSON records the class name, so renaming or moving a cached class breaks reading
        // entries already stored.
        template.setValueSerializer(new GenericJackson2JsonRedisSerializer());
        template.setHashValueSerializer(new GenericJackson2JsonRedisSerializer());
        return template;
    }
}
