/*
 * Exposes approval start and approval-token operations as a Dubbo service. It translates the
 * common-module request DTOs into this module's types. startApproval maps a ScrmApprovalReq onto a
 * StartApprovalReqWrapper and delegates to ApproveService. The token methods read a stored token
 * by corpId, refresh it through SettingApproveService, or obtain an access token by bizId from
 * ApproveTokenService.
 */
package com.syrizo.scrm.approval.serivce.impl;

import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.entity.AccessToken;

import com.alibaba.dubbo.config.annotation.Service;
import com.google.common.base.Preconditions;
import com.syrizo.scrm.approval.dto.StartApprovalReqWrapper;
import com.syrizo.scrm.approval.serivce.ApproveService;
import com.syrizo.scrm.approval.serivce.SettingApproveService;
import com.syrizo.scrm.common.service.ScrmApproveService;
import com.syrizo.scrm.common.service.dto.oa.Value;
import com.syrizo.scrm.common.service.dto.req.ProcessContent;
import com.syrizo.scrm.common.service.dto.req.ScrmApprovalReq;
import com.syrizo.scrm.common.service.dto.req.ScrmApprovalTokenReq;
import com.syrizo.scrm.common.service.dto.req.ScrmRefreshTokenReq;
import com.syrizo.scrm.common.service.dto.resp.ScrmApprovalTokenResp;
import com.syrizo.scrm.dal.approval.entity.CorpApproveToken;
import com.syrizo.scrm.dal.approval.mapper.CorpApproveTokenMapper;
import com.syrizo.scrm.token.service.ApproveTokenService;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Service
@Component
public class ScrmApproveServiceImpl implements ScrmApproveService {

    private static final Logger log = LoggerFactory.getLogger(ScrmApproveServiceImpl.class);
    @Autowired
    private ApproveService approveService;
    
    @Autowired
    private SettingApproveService settingApproveService;

    @Resource
    private CorpApproveTokenMapper corpApproveTokenMapper;
    
    @Resource
    private ApproveTokenService approveTokenService;

    public String startApproval(ScrmApprovalReq req) {
        StartApprovalReqWrapper reqWrapper = buildReqWrapper(req);
        return approveService.startApproval(reqWrapper);
    }

    private StartApprovalReqWrapper buildReqWrapper(ScrmApprovalReq req) {
        StartApprovalReqWrapper reqWrapper = new StartApprovalReqWrapper();
        // Properties with matching names are copied by Spring BeanUtils. The contents are then
        // rebuilt below as SDK Content objects.
        BeanUtils.copyProperties(req, reqWrapper);
        List<ProcessContent> contents = req.getContents();
        // With null or empty contents, the wrapper is returned as copied, and the approval
        // service's own validation decides what happens next.
        if (CollectionUtils.isEmpty(contents)) {
            return reqWrapper;
        }
        List<Content> contentList = contents.stream().map(item -> {
            Content content = new Content();
            Value value = item.getValue();
            cn.mirevo.wework.sdk.entity.oa.Value paramValue = new cn.mirevo.wework.sdk.entity.oa.Value();
            // Each common Value is copied property by property into the SDK Value type of the same
            // name, and the item name is set directly.
            BeanUtils.copyProperties(value, paramValue);
            content.setValue(paramValue);
            content.setName(item.getName());
            return content;
        }).collect(Collectors.toList());
        reqWrapper.setContents(contentList);
        return reqWrapper;
    }

    public ScrmApprovalTokenResp getApprovalToken(ScrmApprovalTokenReq req) {
        Preconditions.checkArgument(Objects.nonNull(req), "参数不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getCorpId()), "corpId 不能为空");
        CorpApproveToken accessToken = corpApproveTokenMapper.getAccessTokenFromCorpId(req.getCorpId());
        // A corpId with no stored token yields null rather than an exception.
        if (Objects.isNull(accessToken)) {
            return null;
        }
        ScrmApprovalTokenResp resp = new ScrmApprovalTokenResp();
        BeanUtils.copyProperties(accessToken, resp);
        return resp;
    }

    public void freshApproveAccessToken(ScrmRefreshTokenReq req) {
        // A null request is silently ignored. Otherwise validateForFresh must pass before the
        // fields are copied into an SDK AccessToken.
        if (Objects.isNull(req)) {
            return;
        }
        req.validateForFresh();
        AccessToken accessToken = new AccessToken();
        BeanUtils.copyProperties(req, accessToken);
        // corpId and updateUserId are passed alongside the token, so the settings service receives
        // them as separate arguments.
        settingApproveService.freshApproveAccessToken(req.getCorpId(), accessToken, req.getUpdateUserId());
    }

    public String getApproveAccessToken(ScrmApprovalTokenReq req) {
        Preconditions.checkArgument(Objects.nonNull(req), "参数不能为空");
        Preconditions.checkArgument(req.getBizId() != null, "bizId 不能为空");
        // This is the same per-business token lookup that ApproveServiceImpl uses before calling
        // the OA API.
        return approveTokenService.getAccessToken(req.getBizId());
    }
}
