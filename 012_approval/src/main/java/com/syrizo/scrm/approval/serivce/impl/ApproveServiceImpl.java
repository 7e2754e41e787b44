/*
 * Starts approval requests through the WeWork OA API and records each request and its response.
 * There are two entry points. One takes a StartApprovalReqWrapper: it loads the configured
 * template, lets the wrapper validate itself, and converts it with buildApplyEventReq. The other
 * takes a ready ApplyEventReq and checks it with startFlowCheck. Both first require a stored
 * template for the bizId and template id. Both then call apply, which fetches a per-business
 * access token and calls the API, and saveInstDetail, which inserts one instance row. Both return
 * the approval number from the response.
 */
package com.syrizo.scrm.approval.serivce.impl;

import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.req.ApplyData;
import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.api.req.NodeApprover;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;

import com.alibaba.dubbo.config.annotation.Service;
import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.approval.dto.StartApprovalReqWrapper;
import com.syrizo.scrm.approval.serivce.ApproveService;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.approval.entity.FlowInstDetail;
import com.syrizo.scrm.dal.approval.entity.FlowTemplateDetail;
import com.syrizo.scrm.dal.approval.mapper.FlowInstDetailMapper;
import com.syrizo.scrm.dal.approval.mapper.FlowTemplateDetailMapper;
import com.syrizo.scrm.token.service.ApproveTokenService;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Service
public class ApproveServiceImpl implements ApproveService {

    private static final Logger log = LoggerFactory.getLogger(ApproveServiceImpl.class);
    
    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;

    @Resource
    private FlowInstDetailMapper flowInstDetailMapper;
    
    @Resource
    private ApproveTokenService approveTokenService;
    
    @Resource
    private OaApi oaApi;

    @Override
    public String startApproval(StartApprovalReqWrapper req) {
        // 1.根据模板id获取模板configInfo
        FlowTemplateDetail flowTemplateDetail = flowTemplateDetailMapper.selectByTmeplateId(req
                .getBizId(), req.getTemplateId());
        // 只有配置模板才可以创建流程
        if (Objects.isNull(flowTemplateDetail)) {
            // A missing template stops the call before any token fetch or API call, so no instance
            // row is written.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "流程模板未配置");
        }
        // 2. 参数校验
        req.setFormTemplate(flowTemplateDetail.getTemplateInfo());
        // The template info is placed on the wrapper before setAndValidate runs, so that call has
        // the configured form template available.
        req.setAndValidate();
        // 3. 转换请求对象
        ApplyEventReq applyEventReq = buildApplyEventReq(req);
        // 4. 调用sdk
        ApplyEventResp resp = apply(req.getBizId(), applyEventReq);

        // 5.持久化实例记录
        saveInstDetail(req.getBizId(), applyEventReq, resp);

        // This is the same approval number that saveInstDetail just stored on the instance row.
        return resp.getSpNo();
    }

    /**
     * 发起审批流程
     *
     * @param bizId 业务id 必传
     * @param applyEventReq 创建审批单请求对象
     * @return 审批单号
     */
    @Override
    public String startApproval(Long bizId, ApplyEventReq applyEventReq) {
        log.info("发起流程审批 bizId:{}param:{}", bizId, JSON.toJSONString(applyEventReq));
        FlowTemplateDetail flowTemplateDetail = flowTemplateDetailMapper.selectByTmeplateId(bizId, applyEventReq.getTemplateId());
        // 没有模板直接走不通
        if (Objects.isNull(flowTemplateDetail)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "流程模板未配置");
        }
        // 2.基本参数校验
        startFlowCheck(bizId, applyEventReq);
        // 3. 发起请求
        ApplyEventResp resp = apply(bizId, applyEventReq);
        // 4. 持久化实例记录
        saveInstDetail(bizId, applyEventReq, resp);

        // 返回审批单号
        return resp.getSpNo();
    }

    /**
     * Any exception from the API call is logged with the request as JSON and rethrown as a
     * PARAM_ERROR BusinessException carrying the original message. A normal return passes the
     * response through unchanged, even if it is null.
     */
    private ApplyEventResp apply(Long bizId, ApplyEventReq applyEventReq) {
        String accessToken = approveTokenService.getAccessToken(bizId);
        ApplyEventResp applyEventResp = null;
        try {
            applyEventResp = oaApi.applyEvent(accessToken, applyEventReq);
        } catch (Exception e) {
            log.error("创建审批流异常,param:{}", JSON.toJSONString(applyEventReq));
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, e.getMessage());
        }
        return applyEventResp;
    }

    /**
     * Builds one FlowInstDetail row per started approval. The request and response are stored as
     * fastjson strings. The approval number is null when the response is null.
     */
    private void saveInstDetail(Long bizId, ApplyEventReq applyEventReq, ApplyEventResp resp) {
        FlowInstDetail flowInstDetail = new FlowInstDetail();
        flowInstDetail.setBizId(bizId);
        flowInstDetail.setSpNo(Objects.nonNull(resp) ? resp.getSpNo() : null);
        // The current login user id is used as both creator and updater. The two timestamps come
        // from separate new Date() calls.
        Long userId = LoginUtils.getCurrentUserId();
        flowInstDetail.setCreateBy(userId);
        flowInstDetail.setCreateTime(new Date());
        flowInstDetail.setUpdateBy(userId);
        flowInstDetail.setUpdateTime(new Date());
        flowInstDetail.setParam(JSON.toJSONString(applyEventReq));
        flowInstDetail.setResp(JSON.toJSONString(resp));
        flowInstDetail.setTemplateId(applyEventReq.getTemplateId());
        flowInstDetailMapper.insert(flowInstDetail);
    }

    /**
     * Each Guava checkArgument throws IllegalArgumentException with its message on the first
     * failed condition. The order is: template id, creator, a non-empty approver list, every
     * approver's user ids, apply data with contents, each content's own validate, and finally the
     * template row.
     */
    private void startFlowCheck(Long bizId, ApplyEventReq req) {
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getTemplateId()), "流程模板id 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getCreatorUserId()), "流程创建者不能为空");
        List<NodeApprover> nodeApprover = req.getNodeApprover();
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(nodeApprover), "流程审批人不能为空");
        for (NodeApprover approver : nodeApprover) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(approver.getUserId()),
                    "流程审批人ID 不能为空");
        }
        ApplyData applyData = req.getApplyData();
        // The null check on applyData sits in the same condition, so getContents below is only
        // reached when applyData exists.
        Preconditions.checkArgument(Objects.nonNull(applyData) && CollectionUtils.isNotEmpty(applyData.getContents()),
                "发起流程 申请信息不能为空");
        List<Content> contents = applyData.getContents();
        for (Content content : contents) {
            content.validate();
        }
        FlowTemplateDetail flowTemplateDetail = flowTemplateDetailMapper.selectByTmeplateId(bizId, req.getTemplateId());
        Preconditions.checkArgument(Objects.nonNull(flowTemplateDetail), "流程模板不存在");
    }

    /**
     * Approvers come from the request rather than the template, because useTemplateApprover is set
     * to NO. All of the wrapper's approver ids go into one NodeApprover with attr 1, and
     * notifyType is fixed at 2. Contents are copied into a new ApplyData as given.
     */
    private ApplyEventReq buildApplyEventReq(StartApprovalReqWrapper wrapper) {
        // 3. 补充 ApplyEventReq 对象参数
        ApplyEventReq applyEventReq = new ApplyEventReq();
        applyEventReq.setTemplateId(wrapper.getTemplateId());
        applyEventReq.setCreatorUserId(wrapper.getCreatorUserId());
        applyEventReq.setUseTemplateApprover(YnEnum.NO.getValue());
        applyEventReq.setNotifyType(2);
        NodeApprover nodeApprover = new NodeApprover();
        List<NodeApprover> nodeApprovers = Lists.newArrayList();
        nodeApprover.setAttr(1);
        nodeApprover.setUserId(wrapper.getNodeApprover());
        nodeApprovers.add(nodeApprover);
        applyEventReq.setNodeApprover(nodeApprovers);
        applyEventReq.setNotifyer(wrapper.getNotifyer());
        ApplyData applyData = new ApplyData();
        applyData.setContents(wrapper.getContents());
        applyEventReq.setApplyData(applyData);
        return applyEventReq;
    }
}
