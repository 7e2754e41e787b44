/*
 * Keeps two template ids as plain strings in Redis, a general one and a marketing-material one.
 * Each setter validates the request, logs it and overwrites its key; each getter reads its key
 * back. The keys are fixed, so every biz and applet shares the same two values.
 */
package com.syrizo.scrm.applet.service.impl;

import com.syrizo.scrm.applet.dto.req.template.SetValidTemplateIdReq;
import com.syrizo.scrm.applet.service.AppletDraftTemplateService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 第三方平台代小程序上传代码时用的模板id：审核通过后设置，保存在 Redis
 */
@Slf4j
@Service
public class AppletDraftTemplateServiceImpl implements AppletDraftTemplateService {

    /**
     * This global key holds no biz or app id, and the last write wins.
     */
    private static final String VALID_TEMPLATE_ID_KEY = "scrm:applet:validTemplateId";

    private static final String MARKETING_MATERIAL_VALID_TEMPLATE_ID_KEY = "scrm:applet:marketingMaterial:validTemplateId";

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Override
    public String getCurrentValidTemplateId() {
        // Returns null when the key has never been set.
        return stringRedisTemplate.opsForValue().get(VALID_TEMPLATE_ID_KEY);
    }

    @Override
    public void setValidTemplateId(SetValidTemplateIdReq setValidTemplateIdReq) {
        // Validation runs first, so a blank template id is neither logged nor stored.
        setValidTemplateIdReq.validate();
        log.info("setValidTemplateId req:{}", setValidTemplateIdReq);
        stringRedisTemplate.opsForValue().set(VALID_TEMPLATE_ID_KEY, setValidTemplateIdReq.getTemplateId());
    }

    @Override
    public void setMarketingMaterialValidTemplateId(SetValidTemplateIdReq setValidTemplateIdReq) {
        setValidTemplateIdReq.validate();
        log.info("setMarketingMaterialValidTemplateId req:{}", setValidTemplateIdReq);
        // A separate key, so this write never changes what getCurrentValidTemplateId returns.
        stringRedisTemplate.opsForValue().set(MARKETING_MATERIAL_VALID_TEMPLATE_ID_KEY, setValidTemplateIdReq.getTemplateId());
    }

    @Override
    public String getMarketingMaterialValidTemplateId() {
        return stringRedisTemplate.opsForValue().get(MARKETING_MATERIAL_VALID_TEMPLATE_ID_KEY);
    }
}
