/*
 * Checks a business's customer status, reporting a failure through BusinessException.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.common.exception.BusinessException;

public interface BizStatusService {
    void checkBusinessCustomerStatus(Long bizId) throws BusinessException;
}
