/*
 * Returns the app id of a business's payment configuration for one pay channel, but only when that
 * configuration is switched on; otherwise it returns null.
 */
package com.syrizo.scrm.common.service.impl;

import com.syrizo.scrm.common.service.ScrmPayService;
import com.syrizo.scrm.dal.payconfig.entity.PayConfig;
import com.syrizo.scrm.dal.payconfig.mapper.PayConfigMapper;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ScrmPayServiceImpl implements ScrmPayService {

    private static final Logger log = LoggerFactory.getLogger(ScrmPayServiceImpl.class);

    @Resource
    private PayConfigMapper payConfigMapper;

    @Override
    public String getPayConfigAppIdByBizId(Long bizId, String payChannelCode) {
        log.info("getPayConfigAppIdByBizId bizId:{} payChannelCode:{}", bizId, payChannelCode);
        PayConfig payConfig = new PayConfig();
        payConfig.setBizId(bizId);
        payConfig.setPayType(payChannelCode);
        // Looks up a single config by the bizId and pay type set on the probe object, which is
        // then replaced by the result.
        payConfig = payConfigMapper.selectOne(payConfig);
        if (payConfig == null) {
            return null;
        }
        // Only an open flag of exactly 1 counts as enabled. A disabled config and a missing one
        // both give null, so a caller cannot tell them apart.
        if (payConfig.getOpen() != 1) {
            log.info("getPayConfigAppIdByBizId config is not open, payConfigId:{}", payConfig.getId());
            return null;
        }
        return payConfig.getAppId();
    }
}
