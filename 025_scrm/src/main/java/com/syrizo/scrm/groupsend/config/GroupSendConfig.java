package com.syrizo.scrm.groupsend.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 群发用到的共享设置
 */
@Configuration
public class GroupSendConfig {

    /**
     * 禁用中的会员号群发任务在 redis 里的 hash 的 key：任务 id -> 禁用时待发明细的创建时间范围
     * （"最早毫秒:最晚毫秒"），发送前据此跳过这些明细，启用时删掉
     */
    @Bean
    public String getGroupSendTaskKey(@Value("${spring.redis.key.prefix}") String redisKeyPrefix) {
        // The prefix is joined with no separator, so it must end with its own, e.g. "app:" gives
        // "app:groupSendTask".
        return redisKeyPrefix + "groupSendTask";
    }
}
