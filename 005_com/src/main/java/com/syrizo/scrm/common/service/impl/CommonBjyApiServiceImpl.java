/*
 * Sends POST requests to an external API through BaijiacloudServiceUtil for one company, taking
 * the base site and the bjyId and bjyKey values from that company's MeetingSetting row, and
 * unwraps the RestfulResult envelope. The two methods run the same steps and differ only in
 * returning one object or a list. A blank API address ends early with no database or network call,
 * returning null or an empty list. Any other failure, whether a missing setting, a transport error
 * or a nonzero result code, reaches the caller as a BusinessException whose message starts with
 * feature and operation.
 */
package com.syrizo.scrm.common.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.common.utils.RestfulResult;
import com.syrizo.scrm.common.service.CommonBjyApiService;
import com.syrizo.scrm.common.utils.BaijiacloudServiceUtil;
import com.syrizo.scrm.common.utils.UrlUtils;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CommonBjyApiServiceImpl implements CommonBjyApiService {
    private static final Logger log = LoggerFactory.getLogger(CommonBjyApiServiceImpl.class);

    @Resource
    private MeetingSettingMapper meetingSettingMapper;

    @Override
    public <T extends Serializable> T postBjyApi(TypeReference<RestfulResult<T>> resultType, String apiAddress, Map<String, String> param, String corpId, String operation, String feature) {
        try {
            if (StringUtils.isBlank(apiAddress)) {
                log.warn("operation: {} feature:{} 同步百家云参数 url:{}, param:{}  接口url为空", operation, feature, apiAddress, param);
                // Callers get null here, not an exception, so they must handle a null result.
                return null;
            }
            // The setting is read from the database on every call.
            MeetingSetting meetingSetting = meetingSettingMapper.getSettingByCorpId(corpId);
            if(Objects.isNull(meetingSetting)){
                // Thrown inside the try, so it is caught below and rewrapped as a
                // BusinessException.
                throw new IllegalArgumentException("meeting setings is null");
            }
            // UrlUtils.assembleUrl joins the company's domain site with the relative API address.
            String url = UrlUtils.assembleUrl(meetingSetting.getDominSite(), apiAddress);
            log.info("operation: {} feature:{} 同步百家云参数 url:{} , param:{}", operation, feature, url, param);
            // The company's bjyId and bjyKey are passed along with the URL and params; the third
            // argument is always null here.
            RestfulResult<T> restfulResult = BaijiacloudServiceUtil.postWithDefPara(url, param, null, resultType, meetingSetting.getBjyId(), meetingSetting.getBjyKey());
            log.info("operation: {} feature:{} 同步百家云请求结果：result:{}", operation, feature, JacksonUtil.obj2Str(restfulResult));
            // A code of 0 is treated as success; any other value is logged and turned into an
            // error carrying the remote message.
            if(0 != restfulResult.getCode()) {
                log.error(" operation:{} feature:{} response a error code={}, msg={}", operation, feature, restfulResult.getCode(), restfulResult.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, restfulResult.getMsg());
            }
            return restfulResult.getData();
        }catch (Exception e) {
            log.error("operation: {} feature:{} 同步百家云  error,param:{}", operation, feature, param, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, feature + ":" + operation + "失败：message:" + e.getMessage());
        }
    }

    /**
     * List variant of postBjyApi with the same steps and error handling.
     */
    @Override
    public <T extends Serializable> List<T> postListBjyApi(TypeReference<RestfulResult<List<T>>> resultType, String apiAddress, Map<String, String> param, String corpId, String operation, String feature) {
        try {
            if (StringUtils.isBlank(apiAddress)) {
                log.warn("operation: {} feature:{} 同步百家云参数 url:{},param:{}  接口url为空", operation, feature, apiAddress,param);
                // Returns a new empty list rather than null when no address is given.
                return Lists.newArrayList();
            }
            MeetingSetting meetingSetting = meetingSettingMapper.getSettingByCorpId(corpId);
            if(Objects.isNull(meetingSetting)){
                throw new IllegalArgumentException("meeting setings is null");
            }
            String url = UrlUtils.assembleUrl(meetingSetting.getDominSite(), apiAddress);
            log.info("operation: {} feature:{} 同步百家云参数 url:{},param:{}", operation, feature, url, param);
            RestfulResult<List<T>> restfulResult = BaijiacloudServiceUtil.postWithDefPara(url, param, null, resultType, meetingSetting.getBjyId(), meetingSetting.getBjyKey());
            log.info("operation: {} feature: {} 同步百家云请求结果：result:{}", operation, feature, JacksonUtil.obj2Str(restfulResult));
            if(0 != restfulResult.getCode()) {
                log.error(" operation:{} feature:{} response a error code={}, msg={}", operation, feature, restfulResult.getCode(), restfulResult.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, restfulResult.getMsg());
            }
            return restfulResult.getData();
        }catch (Exception e) {
            // Unlike the single-object method, this error log does not include the request params.
            log.error("operation: {} feature:{}同步百家云  error", operation, feature, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, feature + ":" + operation + "失败：message:" + e.getMessage());
        }
    }
}
