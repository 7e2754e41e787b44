/*
 * Dispatches outbound calls, supplier callbacks and callback cancellations to the supplier
 * implementation chosen by a numeric supplier type. Calls and cancellations find that type through
 * the logged-in user's business. That business's binding row for the configured app code must
 * exist and be open, and its JSON config names the supplier. Callbacks skip this lookup and take
 * the type straight from the request, so they never read the current user. No result is cached;
 * each call rereads and reparses the binding.
 */
package com.syrizo.scrm.call.factory;

import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.call.dto.CallConfig;
import com.syrizo.scrm.call.dto.CallOutDto;
import com.syrizo.scrm.call.dto.req.CallBackReqDto;
import com.syrizo.scrm.call.enums.CallOutTypeEnum;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.call.entity.CallRecord;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 外呼线路分发
 */
@Component
public class CallOutFacade implements CallOutService {
    private static final Logger log = LoggerFactory.getLogger(CallOutFacade.class);

    @Value("${app.call.appCode}")
    private String appCode;
    @Autowired
    private AppBindingsMapper bindingsMapper;

    /**
     * 朱雀
     */
    @Autowired
    private ZhuQueCallOutServiceImpl zhuque;

    /**
     * 容联
     */
    @Autowired
    private RongLianCallOutServiceImpl ronglian;



    /**
     * 中通天鸿
     */
    @Autowired
    private ZhongTongCallOutServiceImpl zhongtong;

    /**
     * 获取外呼配置
     *
     * @param bizId
     * @return
     */
    private CallConfig callConfig(Long bizId) {
        // Probes with an entity holding only the business id and app code, asking the mapper for
        // one binding row.
        AppBindings bindings = bindingsMapper.selectOne(AppBindings.builder()
                .bizId(bizId)
                .appCode(appCode)
                .build());
        // Throws IllegalArgumentException if no row is found or the row's open flag is anything
        // other than 1.
        Preconditions.checkArgument(bindings != null && bindings.getIsOpen() == 1, "企业尚未开通外呼功能");
        String configJson = bindings.getConfigJson();
        CallConfig callConfig;
        try {
            // Turns a parse IOException into a BusinessException with a fixed message; the cause
            // is not kept.
            callConfig = JacksonUtil.str2Obj(configJson, CallConfig.class);
        } catch (IOException e) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "解析外呼配置异常");
        }
        return callConfig;
    }

    public CallOutService getInstance(Long bizId) {
        CallConfig config = callConfig(bizId);
        return getInstance(config.getSupplierType());
    }

    /**
     * 获取外呼入口
     *
     * @return
     */
    public CallOutService getInstance() {
        // Takes the business id from the logged-in user. Both call and cancel route through here.
        Long bizId = LoginUtils.getCurrentUserBizId();
        return getInstance(bizId);
    }


    /**
     * 获取外呼线路
     *
     * @param supplierType
     * @return
     */
    public CallOutService getInstance(Integer supplierType) {
        // Null fails with IllegalArgumentException. An unknown code such as 3 logs a warning and
        // returns null instead of throwing.
        Preconditions.checkArgument(supplierType != null, "不支持的供应商");
        CallOutTypeEnum type = CallOutTypeEnum.get(supplierType);
        if (type == null) {
            log.warn("不支持的外呼线路");
            return null;
        }
        // Maps 0 to zhuque and 4 to zhongtong, while codes 1 and 2 both map to ronglian. The
        // default branch is reached only if a new constant lacks a case.
        switch (type) {
            case ZHU_QUE:
                return zhuque;
            case ZHONG_TONG:
                return zhongtong;
            case RONG_LIAN:
                return ronglian;
            case RONG_YING:
                return ronglian;
            default:
                log.warn("不支持的外呼线路");
                return null;
        }
    }


    @Override
    public Integer getCallOutType() {
        return null;
    }

    /**
     * Resolves the supplier from the current user's business config, then returns that supplier's
     * result unchanged.
     */
    @Override
    public String call(CallOutDto reqDto) {
        return getInstance().call(reqDto);
    }

    @Override
    public CallRecord callback(CallBackReqDto reqDto) {
        // Uses the supplier type carried in the callback request rather than any stored config. A
        // null type in the request therefore fails the precondition in getInstance.
        return getInstance(reqDto.getSupplierType()).callback(reqDto);
    }

    @Override
    public void cancel(CurrentUserInfo currentUserInfo) {
        getInstance().cancel(currentUserInfo);
    }
}
