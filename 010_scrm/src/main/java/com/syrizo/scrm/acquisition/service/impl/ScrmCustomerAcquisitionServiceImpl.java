/*
 * Records shares of customer-acquisition links and keeps the share plans that those shares are
 * matched against. createShareRecord looks up a non-deleted link by number and asks
 * selectSharePlanId for a plan that matches the request's business, foreign key, link, detail and
 * channel. It then inserts a share record and returns its ids plus a public URL. updateSharePlan
 * rewrites welcome settings only for the AD foreign-key type, and setSharePlan batch-inserts one
 * plan per request whose link resolves. All state lives in the injected mappers and the configured
 * root URL.
 */
package com.syrizo.scrm.acquisition.service.impl;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.CustomerAcquisitionFkTypeEnum;
import com.syrizo.scrm.common.service.ScrmCustomerAcquisitionService;
import com.syrizo.scrm.common.service.dto.req.customeracquisition.CreateShareRecordReq;
import com.syrizo.scrm.common.service.dto.req.customeracquisition.SetSharePlanReq;
import com.syrizo.scrm.common.service.dto.req.customeracquisition.UpdateSharePlanReq;
import com.syrizo.scrm.common.service.dto.resp.customeracquisition.CreateShareRecordResp;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionLink;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionSharePlan;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionShareRecord;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionLinkMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionSharePlanMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionShareRecordMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ScrmCustomerAcquisitionServiceImpl implements ScrmCustomerAcquisitionService {

    private static final Logger log = LoggerFactory.getLogger(ScrmCustomerAcquisitionServiceImpl.class);

    @Resource
    private IdGen idGen;

    @Resource
    private WeworkCustomerAcquisitionLinkMapper weworkCustomerAcquisitionLinkMapper;

    @Resource
    private WeworkCustomerAcquisitionShareRecordMapper weworkCustomerAcquisitionShareRecordMapper;

    @Resource
    private ChannelMapper channelMapper;

    @Resource
    private WeworkCustomerAcquisitionSharePlanMapper weworkCustomerAcquisitionSharePlanMapper;

    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}")
    private String root;


    /**
     * The transaction rolls back on checked exceptions too, so a failed insert or a failed
     * precondition leaves no partial share record.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public CreateShareRecordResp createShareRecord(CreateShareRecordReq req) {
        log.info("createShareRecord,req:{}",req);
        req.validate();
        CreateShareRecordResp resp = new CreateShareRecordResp();
        // 获取链接信息
        WeworkCustomerAcquisitionLink select = new WeworkCustomerAcquisitionLink();
        select.setNum(req.getCustomerAcquisitionLinkNum());
        // Only a link that has this number and is not flagged as deleted is looked up.
        select.setIsDeleted(0);
        WeworkCustomerAcquisitionLink weworkCustomerAcquisitionLink =
                weworkCustomerAcquisitionLinkMapper.selectOne(select);
        // A missing link throws IllegalArgumentException with this message before any plan lookup
        // or insert happens.
        Preconditions.checkArgument(weworkCustomerAcquisitionLink != null,"获客链接不存在");
        resp.setLinkId(weworkCustomerAcquisitionLink.getId());
        // The returned id is -1 when no plan matches, and that sentinel is stored on the record as
        // it is.
        Long sharePlanId = selectSharePlanId(weworkCustomerAcquisitionLink.getBizId(),
                weworkCustomerAcquisitionLink.getId(),req);
        Date now = new Date();
        // 生成分享记录
        WeworkCustomerAcquisitionShareRecord insert = new WeworkCustomerAcquisitionShareRecord();
        // The generated number becomes both the record's public identifier and the last segment of
        // the returned URL.
        insert.setNum(idGen.getNum());
        insert.setBizId(weworkCustomerAcquisitionLink.getBizId());
        insert.setCustomerAcquisitionLinkId(weworkCustomerAcquisitionLink.getId());
        insert.setFkId(req.getFkId());
        insert.setFkType(req.getFkType());
        insert.setFkDetailId(req.getFkDetailId());
        insert.setMobile(req.getMobile());
        insert.setWeworkUserId(req.getWeworkUserId());
        insert.setContactId(req.getContactId());
        insert.setCreateTime(now);
        insert.setUpdateTime(now);
        insert.setCustomerAcquisitionSharePlanId(sharePlanId);
        log.info("createShareRecord,insert share plan:{}",insert);
        // The response reads insert.getId() afterwards, so it relies on the mapper writing the
        // generated key back into the entity.
        weworkCustomerAcquisitionShareRecordMapper.insertSelective(insert);

        resp.setShareRecordNum(insert.getNum());
        resp.setShareRecordId(insert.getId());
        resp.setUrl(root+"/ca/"+insert.getNum());
        return resp;
    }

    /**
     * Resolves the optional channel number to an id and then finds a share plan for this business,
     * foreign key, link, detail and channel, returning -1 when none exists.
     */
    private Long selectSharePlanId(Long bizId,Long linkId, CreateShareRecordReq req) {
       Long sharePlanId = -1L;
       //查询渠道
       Long channelId = null;
       // A blank channel number, or one with no matching channel, leaves channelId null, and null
       // is still passed to the plan query.
       if (StringUtils.isNotBlank(req.getChannelNum())) {
           Channel select = new Channel();
           select.setNum(req.getChannelNum());
           Channel channel = channelMapper.selectOne(select);
           if (channel != null) {
               channelId = channel.getId();
           }
       }
        WeworkCustomerAcquisitionSharePlan sharePlan = weworkCustomerAcquisitionSharePlanMapper.selectWhenCreateRecord(
                bizId, req.getFkType(),req.getFkId(),linkId,req.getFkDetailId(),channelId);
        if (sharePlan != null) {
            log.info("selectSharePlanId,sharePlan:{}",sharePlan.getId());
            sharePlanId = sharePlan.getId();
        }
       return sharePlanId;
    }

    /**
     * 更新获客链接方案
     *
     * @param req req
     */
    @Override
    public void updateSharePlan(UpdateSharePlanReq req) {
        log.info("updateSharePlanWelcomeConfig,req:{}",req);
        req.validate();
        // Requests of any other foreign-key type are validated and then ignored without error.
        if (CustomerAcquisitionFkTypeEnum.AD.getType() == req.getFkType()) {
            // Every plan that carries this allocation-rule number receives the new remark, welcome
            // content, tags and enable flag.
            weworkCustomerAcquisitionSharePlanMapper.updateWelcomeConfigByAllocRuleNum(req.getWeworkAllocRuleNum(),
                    req.getAddFriendRemark(),req.getWelcomeContent(),req.getTagIds(),req.getIsAddFriendConfigEnable());
        }
    }

    @Override
    public void setSharePlan(List<SetSharePlanReq> reqList) {
        log.info("setSharePlanWelcomeConfig,reqList:{}",reqList);
        // A null or empty list returns before any lookup.
        if (CollectionUtils.isEmpty(reqList)) {
            return;
        }
        Set<String> linkNums = new HashSet<>();
        Set<String> channelNums = new HashSet<>();
        // Every request is validated before any query, so a single invalid entry aborts the whole
        // batch and nothing is inserted.
        for (SetSharePlanReq req : reqList) {
            req.validate();
            linkNums.add(req.getLinkNum());
            channelNums.add(req.getChannelNum());
        }
        // 查询获客链接
        List<WeworkCustomerAcquisitionLink> acquisitionLinks =
                weworkCustomerAcquisitionLinkMapper.selectByNums(linkNums);
        // The call fails only when none of the numbers resolve; requests whose link is missing
        // from a partial result are skipped below.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(acquisitionLinks),"获客链接不存在或已删除");
        // Collectors.toMap throws IllegalStateException if two returned links share a number.
        Map<String, Long> linkNumMap =
                acquisitionLinks.stream().collect(Collectors.toMap(WeworkCustomerAcquisitionLink::getNum,
                        WeworkCustomerAcquisitionLink::getId));
        // 查询渠道
        Map<String, Long> channelNumMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(channelNums)) {
            List<Channel> channels = channelMapper.selectByNums(channelNums);
            channelNumMap = channels.stream().collect(Collectors.toMap(Channel::getNum,Channel::getId));
        }
        Date now = new Date();
        // Every plan in the batch takes the business id of the first returned link.
        Long bizId = acquisitionLinks.get(0).getBizId();
        // 生成分享计划
        List<WeworkCustomerAcquisitionSharePlan> insertList = new ArrayList<>();
        for (SetSharePlanReq req : reqList) {
            Long linkId = linkNumMap.get(req.getLinkNum());
            // Requests whose link number did not resolve produce no plan.
            if (linkId == null) {
                continue;
            }
            WeworkCustomerAcquisitionSharePlan insert = new WeworkCustomerAcquisitionSharePlan();
            insert.setBizId(bizId);
            insert.setNum(idGen.getNum());
            insert.setCustomerAcquisitionLinkId(linkId);
            insert.setFkType(req.getFkType());
            insert.setFkId(req.getFkId());
            insert.setAddFriendRemark(req.getAddFriendRemark());
            insert.setWelcomeContent(req.getWelcomeContent());
            insert.setTagIds(req.getTagIds());
            insert.setIsAddFriendConfigEnable(req.getIsAddFriendConfigEnable());
            insert.setWeworkAllocRuleNum(req.getWeworkAllocRuleNum());
            // A channel id is set only for a non-blank number that resolved; otherwise the plan
            // keeps a null channel.
            if (StringUtils.isNotBlank(req.getChannelNum())) {
                Long channelId = channelNumMap.get(req.getChannelNum());
                if (channelId != null) {
                    insert.setChannelId(channelId);
                }
            }
            insert.setCreateTime(now);
            insert.setUpdateTime(now);
            // New plans start out not deleted, so deletion-filtered queries can match them.
            insert.setIsDeleted(0);
            log.info("setSharePlanWelcomeConfig,insert:{}",insert);
            insertList.add(insert);
        }
        // The guard skips the batch call when no request produced a plan.
        if (CollectionUtils.isNotEmpty(insertList)) {
            weworkCustomerAcquisitionSharePlanMapper.batchInsert(insertList);
        }
    }
}
