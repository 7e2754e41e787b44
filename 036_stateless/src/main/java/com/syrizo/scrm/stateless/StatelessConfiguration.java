/*
 * Registers a servlet filter bean that checks each request's Spring MVC handler for the Stateless
 * marker before any other filter runs. The filter is given the DispatcherServlet so it can resolve
 * handlers itself before the servlet has run.
 */
package com.syrizo.scrm.stateless;

import com.syrizo.scrm.stateless.filter.StatelessSessionRepositoryFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * 基于stateless配置自动化过滤
 */
@Configuration
public class StatelessConfiguration {

    private static final Logger log = LoggerFactory.getLogger(StatelessConfiguration.class);

    @Bean
    public FilterRegistrationBean<StatelessSessionRepositoryFilter> getStatelessSessionRepositoryFilter(@Autowired DispatcherServlet dispatcherServlet) {

        StatelessSessionRepositoryFilter statelessSessionRepositoryFilter = new StatelessSessionRepositoryFilter();
        // Required, because the filter reads handler mappings from this servlet on every request.
        statelessSessionRepositoryFilter.setDispatcherServlet(dispatcherServlet);

        FilterRegistrationBean<StatelessSessionRepositoryFilter> filterRegistrationBean = new FilterRegistrationBean<>();
        filterRegistrationBean.setFilter(statelessSessionRepositoryFilter);
        filterRegistrationBean.addUrlPatterns("/*");
        filterRegistrationBean.setName("statelessSessionRepositoryFilter");
        // The lowest possible order makes it run before Spring Session's filter, whose
        // already-filtered attribute it sets.
        filterRegistrationBean.setOrder(Integer.MIN_VALUE);
        return filterRegistrationBean;
    }
}
