/*
 * Handles provider-level callback events by logging them at info level. Batch job results and
 * corporation registrations have no other effect.
 */
package com.syrizo.scrm.callback.service.impl;

import cn.mirevo.wework.sdk.callback.provider.BatchJobResult;
import cn.mirevo.wework.sdk.callback.provider.RegisterCorp;

import com.syrizo.scrm.callback.service.ProviderEventService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ProviderEventServiceImpl implements ProviderEventService {

    private static final Logger log = LoggerFactory.getLogger(ProviderEventServiceImpl.class);

    @Override
    public void onBatchJobResult(BatchJobResult event) {
        log.info("batch_job_result:{}", event);
    }

    /**
     * A registered corporation produces only a log line; nothing is stored.
     */
    @Override
    public void onRegisterCorp(RegisterCorp event) {
        log.info("register_corp:{}", event);
    }
}
