/*
 * Creates the application's ZooKeeper client with Curator, using a 120000 ms session timeout and
 * 30000 ms connection timeout. The RetryForever(3000) policy retries every 3000 ms with no limit.
 * The client is started before it is returned, so injected beans get a running client, and Spring
 * closes it on shutdown.
 */
package com.syrizo.scrm.common.config;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryForever;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CuratorFrameworkConfig {
	
	private int sessionTimeoutMs = 120000;
	private int connectionTimeoutMs = 30000;
	
	@Value("${spring.cloud.zookeeper.connect-string}")
	String zkHostConnectString;
	
	@Bean(destroyMethod="close")
	public CuratorFramework curatorFramework(){
		RetryPolicy retryPolicy  = new RetryForever(3000);
		CuratorFramework curatorFramework = CuratorFrameworkFactory.builder().connectString(zkHostConnectString)
				.sessionTimeoutMs(sessionTimeoutMs)
				.connectionTimeoutMs(connectionTimeoutMs)
				.retryPolicy(retryPolicy).build();
		curatorFramework.start();
		return curatorFramework;
	}
}
