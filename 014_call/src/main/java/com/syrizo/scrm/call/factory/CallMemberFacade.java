/*
 * Routes seat-member operations (add, modify, authorize, validate and count seats) to the supplier
 * implementation a business has configured. Each delegating call takes the current user's business
 * id and loads that business's binding row for the configured app code. It then checks the row is
 * open, parses its JSON config and picks a supplier bean from the config's supplier type. Nothing
 * is cached, so every call repeats the database read and parse, and a config change takes effect
 * on the next call. ZHU_QUE and RONG_LIAN both route to the same bean.
 */
package com.syrizo.scrm.call.factory;

import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.call.dto.CallConfig;
import com.syrizo.scrm.call.dto.CallExtenCountRespDto;
import com.syrizo.scrm.call.dto.CallMemberDto;
import com.syrizo.scrm.call.enums.CallOutTypeEnum;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 外呼坐席
 */
@Component
public class CallMemberFacade implements CallMemberService {
    private static final Logger log = LoggerFactory.getLogger(CallMemberFacade.class);

    /**
     * App code used together with the business id to find the binding row. It is injected from the
     * app.call.appCode property.
     */
    @Value("${app.call.appCode}")
    private String appCode;
    @Autowired
    private AppBindingsMapper bindingsMapper;

    /**
     * 容联
     */
    @Autowired
    private RongLianCallMemberServiceImpl ronglian;
    /**
     * 融营
     */
    @Autowired
    private RongYingCallMemberServiceImpl rongying;
    /**
     * 中通天鸿
     */
    @Autowired
    private ZhongTongCallMemberServiceImpl zhongtong;

    /**
     * 获取外呼配置
     *
     * @param bizId
     * @return
     */
    private CallConfig callConfig(Long bizId) {
        // Builds a probe entity holding only the business id and app code, and asks the mapper for
        // a single matching binding row.
        AppBindings bindings = bindingsMapper.selectOne(AppBindings.builder()
                .bizId(bizId)
                .appCode(appCode)
                .build());
        // Throws IllegalArgumentException, before any JSON is read, when no row exists or the
        // row's open flag is not 1.
        Preconditions.checkArgument(bindings != null && bindings.getIsOpen() == 1, "企业尚未开通外呼功能");
        String configJson = bindings.getConfigJson();
        CallConfig callConfig;
        try {
            // A parse IOException is rethrown as a BusinessException with a generic business error
            // code and a fixed message. The original cause is not attached.
            callConfig = JacksonUtil.str2Obj(configJson, CallConfig.class);
        } catch (IOException e) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "解析外呼配置异常");
        }
        return callConfig;
    }

    /**
     * Resolves the supplier in two steps: business id to stored config, then the config's supplier
     * type to a bean.
     */
    public CallMemberService getInstance(Long bizId) {
        CallConfig config = callConfig(bizId);
        return getInstance(config.getSupplierType());
    }

    /**
     * 获取外呼入口
     *
     * @return
     */
    public CallMemberService getInstance() {
        // Uses the logged-in user's business id, so every delegating method below acts for the
        // caller's own business.
        Long bizId = LoginUtils.getCurrentUserBizId();
        return getInstance(bizId);
    }


    /**
     * 获取外呼线路
     *
     * @param supplierType
     * @return
     */
    public CallMemberService getInstance(Integer supplierType) {
        // A null type fails fast with IllegalArgumentException. A non-null code with no constant,
        // such as 3, only logs a warning and returns null.
        Preconditions.checkArgument(supplierType != null, "不支持的供应商");
        CallOutTypeEnum type = CallOutTypeEnum.get(supplierType);
        if (type == null) {
            log.warn("不支持的外呼线路");
            return null;
        }
        // Codes 0 and 1 both give ronglian, 2 gives rongying and 4 gives zhongtong. The default
        // branch is reached only if a constant is added without a case.
        switch (type) {
            case RONG_LIAN:
            case ZHU_QUE:
                return ronglian;
            case RONG_YING:
                return rongying;
            case ZHONG_TONG:
                return zhongtong;
            default:
                log.warn("不支持的外呼线路");
                return null;
        }
    }

    /**
     * Each operation resolves the supplier afresh for the current user's business and forwards the
     * request unchanged.
     */
    @Override
    public void add(CallMemberDto reqDto) {
        getInstance().add(reqDto);
    }

    @Override
    public void mod(CallMemberDto reqDto) {
        getInstance().mod(reqDto);
    }

    @Override
    public void code(CallMemberDto reqDto) {
        getInstance().code(reqDto);
    }

    @Override
    public void validate(CallMemberDto reqDto) {
        getInstance().validate(reqDto);
    }

    @Override
    public CallExtenCountRespDto extenCount(CallMemberDto reqDto) {
        return getInstance().extenCount(reqDto);
    }
}
