/*
 * Keeps a local copy of each business's approval form template, fetched from the WeWork OA API.
 * getTemplate reads the stored row and converts it to a response DTO. setTemplate validates the
 * request and takes bizId from the logged-in user. If a row exists and the update flag is not YES,
 * setTemplate returns the stored template without any remote call. Otherwise it fetches an access
 * token, calls oaApi.templateDetail, and serializes the response with Jackson. It then updates the
 * existing row or inserts a new one.
 */
package com.syrizo.scrm.approval.serivce.impl;

import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.req.OaTemplateDetailReq;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;

import com.alibaba.fastjson.JSON;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.approval.dto.FlowTemplateType;
import com.syrizo.scrm.approval.dto.TemplateConfigRespDto;
import com.syrizo.scrm.approval.dto.TemplateDetailReq;
import com.syrizo.scrm.approval.serivce.FlowTemplateDetailService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.approval.entity.FlowTemplateDetail;
import com.syrizo.scrm.dal.approval.mapper.FlowTemplateDetailMapper;
import com.syrizo.scrm.token.service.ApproveTokenService;

import java.util.Date;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FlowTemplateDetailServiceImpl implements FlowTemplateDetailService {

    private static final Logger log = LoggerFactory.getLogger(FlowTemplateDetailServiceImpl.class);
    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    @Resource
    private ApproveTokenService approveTokenService;
    @Resource
    private OaApi oaApi;

    @Override
    public TemplateConfigRespDto getTemplate(Long bizId, String templateId) {
        FlowTemplateDetail entity = flowTemplateDetailMapper.selectByTmeplateId(bizId, templateId);
        // setTemplate reads getId() on this result and treats a null id as no stored template.
        return TemplateConfigRespDto.fromEntity(entity);
    }

    @Override
    public TemplateConfigRespDto setTemplate(TemplateDetailReq templateDetailReq) {
        log.info("setTemplate: param:{}", JSON.toJSONString(templateDetailReq));
        // 1.基本参数校验
        templateDetailReq.validateForSet();
        // 2.获取当前登陆用户信息
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // bizId comes from the login context, not from the request.
        Long bizId = userInfo.getBizId();
        String templateId = templateDetailReq.getTemplateId();
        // 3.校验是否已经存在
        TemplateConfigRespDto template = this.getTemplate(bizId, templateDetailReq.getTemplateId());
        // 注意： 只有当模板存在，并且没有强制更新字段的时候才结束
        if (Objects.nonNull(template.getId()) && !YnEnum.YES.getValue().equals(templateDetailReq.getUpdateTemplateInfo())) {
            log.warn(" flow setTemplate fail template exist:bizId:{};template:{}; result:{} ",
                     bizId, template, JSON.toJSON(template));
            return template;
        }
        // 4.获取access_token
        String token = approveTokenService.getAccessToken(bizId);
        // A blank token is reported as missing approval secret configuration before any API call
        // is made.
        if (StringUtils.isBlank(token)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请先配置审批流程secret");
        }
        OaTemplateDetailReq oaTemplateDetailReq = new OaTemplateDetailReq();
        oaTemplateDetailReq.setTemplateId(templateId);
        try {
            // 5. 调用sdk 获取表单模板信息
            TemplateDetailResp templateDetailResp = oaApi.templateDetail(token, oaTemplateDetailReq);
            // The whole API response is stored as one JSON string in templateInfo.
            String templateInfo = JacksonUtil.obj2Str(templateDetailResp);
            // 强制更新(此处使用这个字段做强制更新的标记)
            if (Objects.nonNull(template.getId()) && YnEnum.YES.getValue().equals(templateDetailReq.getUpdateTemplateInfo())) {
                // 当前模板存在走更新
                this.updateFlowTemplateDetail(userInfo, templateInfo, template);
                // 更新后 template不为空
                return TemplateConfigRespDto.fromEntity(template);
            }
            // 6. 持久化记录保存
            FlowTemplateDetail flowTemplateDetail = buildFlowTemplateDetail(userInfo,
                                                                            templateId,
                                                                            templateInfo,
                                                                            FlowTemplateType.getByValue(templateDetailReq.getTemplateType()));
            // The template type comes from FlowTemplateType.getByValue. When that lookup yields
            // null, the row is saved with a null type.
            flowTemplateDetailMapper.insert(flowTemplateDetail);
            return TemplateConfigRespDto.fromEntity(flowTemplateDetail);
        } catch (Exception ex) {
            // Any failure inside the try block is logged with its stack trace here. This covers
            // the API call, serialization, update and insert, and every such failure ends in the
            // generic BusinessException below.
            log.error("拉取bizId:{}, 对应的模板templateId:{}失败", bizId, templateId, ex);
        }
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "拉取审批模板失败");
    }

    /**
     * A null entity is a no-op. The selective update writes only the fields set on the entity,
     * with the updater taken from the user's id.
     */
    public void updateFlowTemplateDetail(CurrentUserInfo userInfo, String templateInfo, FlowTemplateDetail entity) {
        if (Objects.isNull(entity)) {
            return;
        }
        entity.setUpdateTime(new Date());
        entity.setUpdateBy(userInfo.getId());
        entity.setTemplateInfo(templateInfo);
        flowTemplateDetailMapper.updateByPrimaryKeySelective(entity);
    }

    /**
     * bizId and corpId are taken from the logged-in user, and that user id fills both the creator
     * and updater fields.
     */
    private FlowTemplateDetail buildFlowTemplateDetail(CurrentUserInfo userInfo, String templateId, String templateInfo,
                                                       FlowTemplateType templateType) {
        FlowTemplateDetail flowTemplateDetail = new FlowTemplateDetail();
        flowTemplateDetail.setBizId(userInfo.getBizId());
        flowTemplateDetail.setCorpId(userInfo.getCorpId());
        flowTemplateDetail.setTemplateType(Objects.isNull(templateType) ? null : templateType.getValue());
        flowTemplateDetail.setTemplateId(templateId);
        flowTemplateDetail.setTemplateInfo(templateInfo);
        flowTemplateDetail.setCreateBy(userInfo.getId());
        flowTemplateDetail.setCreateTime(new Date());
        flowTemplateDetail.setUpdateBy(userInfo.getId());
        flowTemplateDetail.setUpdateTime(new Date());
        return flowTemplateDetail;
    }
}
