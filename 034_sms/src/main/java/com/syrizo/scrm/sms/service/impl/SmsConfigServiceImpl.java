/*
 * Opens and updates the SMS app for a business. The unit price comes from the binding's JSON
 * config or the configured default, and a price read from JSON must fall within the configured
 * bounds. The business's partner is resolved through the partner service, and the price and
 * partner ID are posted to the configured open URL. The binding is then stored through the mapper.
 * Install and update share open and getOpenParams but run in a different order: install opens
 * before saving, while update saves first.
 */
package com.syrizo.scrm.sms.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.common.service.AppInstallService;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import com.syrizo.scrm.sms.dto.SmsConfig;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SmsConfigServiceImpl implements AppInstallService {
    private static final Logger log = LoggerFactory.getLogger(SmsConfigServiceImpl.class);

    /**
     * These values come from application properties. priceMin and priceMax are inclusive bounds
     * for a price read from config JSON, and priceDefault is used when a binding has no config.
     */
    @Value("${app.sms.appCode}")
    private String appCode;
    @Value("${app.sms.price.max}")
    private Integer priceMax;
    @Value("${app.sms.price.min}")
    private Integer priceMin;
    @Value("${app.sms.price.default}")
    private Integer priceDefault;
    @Value("${app.sms.signature.count}")
    private Integer signatureCount;
    @Value("${app.sms.openUrl}")
    private String openUrl;

    @Resource
    private AppBindingsMapper bindingsMapper;
    @Autowired
    private BjyPartnerService bjyPartnerService;

    @Override
    public String getAppCode() {
        return appCode;
    }

    @Override
    public void install(AppBindings binding) {
        log.info("install sms binding:{}", binding);
        // Price starts as the default so that the blank-config branch reaches open with it; this
        // default is not range-checked.
        Integer price = priceDefault;
        // A binding with open flag 0 is left untouched: nothing is opened or saved.
        if (0 == binding.getIsOpen()) {
            return;
        }
        // With blank config, a JSON holding only the default unit price is written into the
        // binding, so the later save stores it.
        if (StringUtils.isBlank(binding.getConfigJson())) {
            // 使用默认设置
            SmsConfig smsConfig = new SmsConfig();
            smsConfig.setUnitPrice(priceDefault);
            binding.setConfigJson(JacksonUtil.obj2Str(smsConfig));
        } else {
            try {
                log.info("addOrModBjySetting SMS getConfigJson: {}", binding.getConfigJson());
                SmsConfig smsConfig = JacksonUtil.str2Obj(binding.getConfigJson(), SmsConfig.class);
                //配置参数校验
                price = smsConfig.getUnitPrice();
                // Preconditions throws IllegalArgumentException, which the IOException catch below
                // does not handle, so it leaves the method unwrapped. For example, with bounds 1
                // to 10 a price of 12 fails here.
                Preconditions.checkArgument(price != null, "短信价格为空");
                Preconditions.checkArgument(price >= priceMin && price <= priceMax, "短信价格不在区间");

            } catch (IOException e) {
                log.error("configJson str2Obj error", e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "短信价格参数配置异常");
            }
        }
        //开通短信功能
        log.info("install sms");
        Long bizId = binding.getBizId();
        // Open runs before the save, so if the partner lookup or the open call throws, the binding
        // changes (including a default config set above) are not stored.
        PartnerInfo partnerInfo = bjyPartnerService.validPartner(bizId);
        open(price, partnerInfo.getPartnerId());
        //保存配置信息
        bindingsMapper.updateByPrimaryKeySelective(binding);
    }

    private void open(int price, String partnerId) {
        Map<String, String> params = getOpenParams(price, partnerId);
        try {
            // Any exception from the post or from reading the response, including a null response,
            // is logged and rethrown as a BusinessException. The boolean data field is only
            // logged, so a false result still lets the caller go on.
            JSONObject jsonObject = bjyPartnerService.bjyPost(openUrl, params, Maps.newHashMap());
            Boolean data = jsonObject.getBoolean("data");
            log.info("open sms result:{}", data);
        } catch (Exception e) {
            log.error("open sms error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "短信开通异常");
        }
    }

    private Map<String, String> getOpenParams(int unitPrice, String partnerId) {
        // A TreeMap keeps keys sorted, so iteration yields partner_id, timestamp, unit_price. For
        // price 5 and partner p1 the map is partner_id=p1, timestamp=current epoch millis,
        // unit_price=5.
        Map<String, String> result = new TreeMap<>();
        result.put("unit_price", String.valueOf(unitPrice));
        result.put("partner_id", partnerId);
        result.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return result;

    }

    @Override
    public void uninstall(AppBindings bindings) {

    }

    @Override
    public void update(AppBindings bindings) {
        log.info("update,bindings:{}", bindings);
        Long bizId = bindings.getBizId();
        // Update does nothing when the config is blank, unlike install, which falls back to the
        // default price.
        if (StringUtils.isBlank(bindings.getConfigJson())){
            return;
        }
        if (0 == bindings.getIsOpen()) {
            return;
        }
        try {
            SmsConfig smsConfig = JacksonUtil.str2Obj(bindings.getConfigJson(), SmsConfig.class);
            Integer price = smsConfig.getUnitPrice();
            Preconditions.checkArgument(price != null, "短信价格为空");
            Preconditions.checkArgument(price >= priceMin && price <= priceMax, "短信价格不在区间内");
            // The parsed config is serialised again, so the stored JSON is JacksonUtil's form of
            // the object rather than the caller's raw text.
            bindings.setConfigJson(JacksonUtil.obj2Str(smsConfig));
            // The price is checked before the binding is saved, so a price that fails the check is
            // not stored.
            bindingsMapper.updateByPrimaryKeySelective(bindings);
            //开通短信功能
            PartnerInfo partnerInfo = bjyPartnerService.validPartner(bizId);
            open(price, partnerInfo.getPartnerId());
        } catch (IOException e) {
            log.error("configJson str2Obj error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "短信价格参数配置异常");
        }
    }
}
