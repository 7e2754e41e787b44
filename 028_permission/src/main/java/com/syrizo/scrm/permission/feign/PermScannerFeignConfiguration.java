package com.syrizo.scrm.permission.feign;

import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Configuration;

/**
 * Feign客户端注册：各业务系统(crm-manager、trade-manager、ad、pay-web)的权限扫描接口。
 * 接口使用 Feign 原生注解(@RequestLine)，各客户端的 contract 在配置 feign.client.config.{name}.contract 中指定。
 */
@Configuration
@EnableFeignClients(basePackages = "com.syrizo.scrm.permission.feign")
public class PermScannerFeignConfiguration {
}
