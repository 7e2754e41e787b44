/*
 * Registers one default RestTemplate bean, named restTemplate, in the Spring context.
 */
package com.syrizo.scrm.system.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * 调用网校接口的 RestTemplate
 */
@Configuration
public class NetSchoolRestConfig {

    /**
     * No interceptors, timeouts or request factory are set, so library defaults apply.
     */
    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
