/*
 * Declares handlers for provider-level callbacks: batch job results, using the provider type, and
 * corp registration.
 */
package com.syrizo.scrm.callback.service;

import cn.mirevo.wework.sdk.callback.provider.BatchJobResult;
import cn.mirevo.wework.sdk.callback.provider.RegisterCorp;

public interface ProviderEventService {

    void onBatchJobResult(BatchJobResult event);

    void onRegisterCorp(RegisterCorp event);
}
