/*
 * Declares the entry point that schedules qrcode configuration for one record id.
 */
package com.syrizo.scrm.marketing.service;

public interface ConfigMarketQrcodeTaskService {

    void handTask(Long id);
}
