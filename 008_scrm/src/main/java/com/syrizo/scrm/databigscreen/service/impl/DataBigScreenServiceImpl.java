/*
 * Serves the figures for a data big-screen, all scoped to the logged-in user's business (bizId
 * taken from LoginUtils). Lead and channel figures come from the CRM lead service only when the
 * business has CRM opened, and fall back to zeros or bare channel names otherwise; contact counts
 * come straight from the local mapper. Order list and amount figures go to the customer-center
 * order service after department and user numbers are resolved to internal user ids by
 * buildManagerUserIds. Map statistics go to either the customer center or the CRM customer
 * service, depending on the map type. Most remote calls are wrapped so that a failure is logged
 * and a partial, empty or null result is returned instead of an exception.
 */
package com.syrizo.scrm.databigscreen.service.impl;

import cn.mirevo.crm.common.enums.MapTypeEnum;
import cn.mirevo.crm.common.service.CrmCustomerService;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.ChannelDataReq;
import cn.mirevo.crm.common.service.dto.req.CustomerAreaReq;
import cn.mirevo.crm.common.service.dto.req.MobileCustomerDataReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsStatisticsResp;
import cn.mirevo.crm.common.service.dto.resp.LeadsChannelDataResp;
import cn.mirevo.crm.common.service.dto.resp.MobileCustomerDataResp;
import cn.mirevo.customer.center.dto.req.CcCustomerAreaReq;
import cn.mirevo.customer.center.dto.req.order.AmountStatisticsResp;
import cn.mirevo.customer.center.dto.req.order.BigScreenOrderReq;
import cn.mirevo.customer.center.dto.resp.CcCustomerStatisticsResp;
import cn.mirevo.customer.center.dto.resp.OrderSkuResp;
import cn.mirevo.customer.center.service.CcOrderStatisticsService;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.ScrmUserService;
import com.syrizo.scrm.common.service.dto.resp.UserSimpleInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.databigscreen.dto.req.TimeBaseReq;
import com.syrizo.scrm.databigscreen.dto.resp.ChannelDataResp;
import com.syrizo.scrm.databigscreen.dto.resp.NewCustomerDataResp;
import com.syrizo.scrm.databigscreen.dto.resp.WeworkContactDataResp;
import com.syrizo.scrm.databigscreen.service.DataBigScreenService;
import com.syrizo.scrm.databigscreen.service.dto.SkuListResp;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataBigScreenServiceImpl implements DataBigScreenService {
    private static final Logger log = LoggerFactory.getLogger(DataBigScreenServiceImpl.class);

    /**
     * Tells whether the business has CRM opened, which decides whether lead data is fetched at
     * all, and whether it is the main business, which widens order queries.
     */
    @Resource
    private ScrmBizService scrmBizService;
    @Resource
    private CrmLeadsService crmLeadsService;

    @Autowired
    private CcOrderStatisticsService ccOrderStatisticsService;
    @Autowired
    private CrmCustomerService customerService;

    /**
     * nodeService and userService are used only by buildManagerUserIds to turn department and user
     * numbers into user ids.
     */
    @Autowired
    private NodeService nodeService;
    @Autowired
    private ScrmUserService userService;

    @Resource
    private WeworkContactMapper weworkContactMapper;
    @Resource
    private ChannelMapper channelMapper;

    @Override
    public NewCustomerDataResp mobileData(TimeBaseReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("mobileData,req:{},operatorId:{}", req, userInfo.getId());
        // Validation runs after the operator is logged, so a rejected request still leaves a log
        // line.
        req.validateParams();
        NewCustomerDataResp resp = new NewCustomerDataResp();
        //是否开通crm
        boolean isOpenCrm = scrmBizService.isOpenCrm(userInfo.getBizId());
        // With CRM open, the counts come from the lead service. If that call throws, the error is
        // only logged and both count fields are left unset rather than zeroed. Without CRM they
        // are explicitly zero.
        if (isOpenCrm) {
            MobileCustomerDataReq mobileCustomerDataReq = new MobileCustomerDataReq();
            mobileCustomerDataReq.setBizId(userInfo.getBizId());
            mobileCustomerDataReq.setStartTime(req.getStartTime());
            mobileCustomerDataReq.setEndTime(req.getEndTime());

            try {
                MobileCustomerDataResp mobileCustomerDataResp = crmLeadsService.getMobileCustomerDataByTime(mobileCustomerDataReq);
                resp.setNewAddCount(mobileCustomerDataResp.getNewAddCount());
                resp.setAddWeworkCount(mobileCustomerDataResp.getAddWeworkCount());
            }catch (Exception ex){
                log.error("调用crmLeadsService.getMobileCustomerDataByTime接口发生异常",ex);
            }


        } else {
            resp.setNewAddCount(NumberUtils.LONG_ZERO);
            resp.setAddWeworkCount(NumberUtils.LONG_ZERO);
        }
        return resp;
    }

    @Override
    public WeworkContactDataResp weworkContactData(TimeBaseReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("weworkContactData,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        //查询微信联系人数量
        Long weworkContactCount = weworkContactMapper.getCountByTime(userInfo.getBizId(), req.getStartTime(), req.getEndTime());
        //查询备注过手机号的联系人数量
        Long remarkMobileCount = weworkContactMapper.getRemarkedMobileCountByTime(userInfo.getBizId(), userInfo.getCorpId(),
                req.getStartTime(), req.getEndTime());
        WeworkContactDataResp resp = new WeworkContactDataResp();
        resp.setWeworkContactCount(weworkContactCount);
        resp.setRemarkMobileCount(remarkMobileCount);
        return resp;
    }

    @Override
    public List<ChannelDataResp> channelData(TimeBaseReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("channelData,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        List<Channel> channels = channelMapper.queryIdAndNameByBizId(userInfo.getBizId());
        // A business with no channels gets an empty list before any CRM check or remote call is
        // made.
        if (CollectionUtils.isEmpty(channels)) {
            return Collections.emptyList();
        }
        List<ChannelDataResp> channelDataResps = Lists.newArrayListWithCapacity(channels.size());
        boolean isOpenCrm = scrmBizService.isOpenCrm(userInfo.getBizId());
        if (isOpenCrm) {
            List<Long> channelIds = channels.stream().map(Channel::getId).collect(Collectors.toList());
            ChannelDataReq channelDataReq = req.convert2ChannelDataReq(channelIds, userInfo.getBizId());
            List<LeadsChannelDataResp> leadsChannelDataResps = null;
            Map<Long, LeadsChannelDataResp> channelId2DataMap = null;

            // A failed channel-data call leaves leadsChannelDataResps null, so the map stays null
            // and every channel is still listed with only its name.
            try {
                leadsChannelDataResps = crmLeadsService.getChannelData(channelDataReq);
            }catch (Exception ex){
                log.error("调用crmLeadsService.getChannelData接口发生异常,请求参数：{},异常信息:", channelDataReq, ex);
            }
            if (CollectionUtils.isNotEmpty(leadsChannelDataResps)) {
                // Keys the lead data by channel id for lookup per channel. Collectors.toMap throws
                // IllegalStateException on a repeated channel id, and since this is outside the
                // try block that exception reaches the caller.
                channelId2DataMap = leadsChannelDataResps.stream().collect(Collectors.toMap(LeadsChannelDataResp::getChannelId,
                        Functions.identity()));
            }
            // One response is built for every local channel, whether or not the lead service
            // returned data for it, so the list size always equals channels.size().
            for (Channel channel : channels) {
                ChannelDataResp channelDataResp = new ChannelDataResp();
                channelDataResps.add(channelDataResp);
                channelDataResp.setChannelName(channel.getName());
                if (MapUtils.isNotEmpty(channelId2DataMap) && channelId2DataMap.containsKey(channel.getId())) {
                    LeadsChannelDataResp dataResp = channelId2DataMap.get(channel.getId());
                    channelDataResp.setLeadsCount(dataResp.getLeadsCount());
                    channelDataResp.setFollowCount(dataResp.getFollowCount());
                    channelDataResp.setAddWeworkCount(dataResp.getAddWeworkCount());
                    channelDataResp.setContractCount(dataResp.getContractCount());
                }
            }
            //按leadsCount降序
            channelDataResps.sort(Comparator.comparing(ChannelDataResp::getLeadsCount).reversed());
        } else {
            // Without CRM, channels keep their query order and carry no counts.
            for (Channel channel : channels) {
                ChannelDataResp channelDataResp = new ChannelDataResp();
                channelDataResps.add(channelDataResp);
                channelDataResp.setChannelName(channel.getName());
            }
        }
        return channelDataResps;
    }


    @Override
    public List<SkuListResp> orderList(BigScreenOrderReq bigScreenReq) {
        try {
            // Department and user numbers are resolved to internal user ids. If nothing resolves,
            // an empty list is returned; without any filter requested, userIdLongs is cleared.
            Set<Long> userIds = buildManagerUserIds(LoginUtils.getCurrentUserBizId(), bigScreenReq.getDepIds(),
                    bigScreenReq.getUserIds());
            // Three cases. Resolved ids restrict the query to those users. A filter that resolves
            // to nothing returns an empty list, so it cannot fall through to an unrestricted
            // query.
            if (CollectionUtils.isNotEmpty(userIds)) {
                bigScreenReq.setUserIdLongs(Lists.newArrayList(userIds));
            } else if (CollectionUtils.isNotEmpty(bigScreenReq.getDepIds()) || CollectionUtils.isNotEmpty(bigScreenReq.getUserIds())) {
                return Lists.newArrayList();
            } else {
                bigScreenReq.setUserIdLongs(null);
            }
            // bizId is always overwritten with the caller's business, so a value sent in the
            // request is not used.
            bigScreenReq.setBizId(LoginUtils.getCurrentUserBizId());

            // The main business queries as system admin, with the business ids from excludeBizIds
            // passed along to be left out.
            if (scrmBizService.isMainBiz(LoginUtils.getCurrentUserBizId())) {
                bigScreenReq.setIsSystemAdmin(true);
                bigScreenReq.setExcludeBizIds(scrmBizService.excludeBizIds());
            }
            //调用客户中心 获取订单数据
            List<OrderSkuResp> list = ccOrderStatisticsService.orderList(bigScreenReq);
            if (CollectionUtils.isEmpty(list)) {
                return Lists.newArrayList();
            }
            //客户商品对象转换
            return list.stream().map(this::customerSkuRespConvertScrmSkuResp).filter(Objects::nonNull).collect(Collectors.toList());

        } catch (Exception e) {
            log.error("调用客户中心查询 订单列表异常：{}", e.getMessage(), e);
        }
        return Lists.newArrayList();
    }

    @Override
    public AmountStatisticsResp amountStatistics(BigScreenOrderReq bigScreenReq) {
        try {
            // bizId is filled in before validate() runs, and before the user-id filter is built.
            bigScreenReq.setBizId(LoginUtils.getCurrentUserBizId());
            bigScreenReq.validate();
            //数据权限
            Set<Long> userIds = buildManagerUserIds(LoginUtils.getCurrentUserBizId(), bigScreenReq.getDepIds(),
                    bigScreenReq.getUserIds());
            // Mirrors orderList. When a department or user filter was requested but matched no
            // user, a zero-filled result is returned without calling the customer center.
            if (CollectionUtils.isNotEmpty(userIds)) {
                bigScreenReq.setUserIdLongs(Lists.newArrayList(userIds));
            } else if (CollectionUtils.isNotEmpty(bigScreenReq.getDepIds()) || CollectionUtils.isNotEmpty(bigScreenReq.getUserIds())) {
                AmountStatisticsResp none = new AmountStatisticsResp();
                none.setOrderCount(0L);
                none.setOrderAmount(0L);
                none.setPaidAmount(0L);
                return none;
            } else {
                bigScreenReq.setUserIdLongs(null);
            }

            if (scrmBizService.isMainBiz(LoginUtils.getCurrentUserBizId())) {
                bigScreenReq.setIsSystemAdmin(true);
                bigScreenReq.setExcludeBizIds(scrmBizService.excludeBizIds());
            }
            log.info("统计订单数据 param：{}", bigScreenReq);
            long start = System.currentTimeMillis();
            //调用客户中心 获取订单数据
            AmountStatisticsResp amountStatisticsResp = ccOrderStatisticsService.amountStatistics(bigScreenReq);

            // The elapsed milliseconds around the remote call are logged together with the
            // response as JSON.
            long end = System.currentTimeMillis();
            log.info("统计订单数据 response：{}; totalCost:{}ms",
                    JSON.toJSONString(amountStatisticsResp),(end-start));
            return amountStatisticsResp;
        } catch (Exception e) {
            log.error("调用客户中心查询 订单列表异常：{}", e.getMessage(), e);
        }
        return null;
    }

    @Override
    public List<CrmLeadsStatisticsResp> orderMapStatistics(CustomerAreaReq req) {
        log.info("查询客户区域统计数据 :req:{}", req);
        //校验地图类型 mapType
        if (Objects.isNull(req.getMapType())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "地图类型不能为空");
        }
        MapTypeEnum mapTypeEnum = MapTypeEnum.getByValue(req.getMapType());
        if (Objects.isNull(mapTypeEnum)) {
            log.error("统计类型 在系统中未找到：{}", req.getMapType());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "统计类型 在系统中未找到对应类型");
        }
        // bizId is forced to the caller's business before validateParam(), which also runs outside
        // the try block.
        req.setBizId(LoginUtils.getCurrentUserBizId());
        //条件校验
        req.validateParam();
        List<CrmLeadsStatisticsResp> leadsAreaStatistics = null;

        try {
            // ORDER_MAP is answered by the customer-center order statistics, converted row by row
            // into the CRM response type. Every other map type goes to the CRM customer service
            // with the original request.
            if (MapTypeEnum.ORDER_MAP.equals(mapTypeEnum)) {
                CcCustomerAreaReq customerAreaReq = crmAreaReqConvertCustomerAreaReq(req);
                List<CcCustomerStatisticsResp> ccCustomerStatisticsResps = ccOrderStatisticsService.orderMapStatistics(customerAreaReq);
                log.info("查询客户中心 客户分配响应结果：size:{}", CollectionUtils.size(ccCustomerStatisticsResps));
                // If the customer center returns null, stream() throws inside the try block, and
                // the method ends up returning null.
                leadsAreaStatistics = ccCustomerStatisticsResps.stream().map(this::customerStatisticsRespToCrmResp).filter(Objects::nonNull).collect(Collectors.toList());
            } else {
                leadsAreaStatistics = customerService.getLeadsAreaStatistics(req);
            }
        } catch (Exception e) {
            log.error("查询订单客户分布异常: reqType:{}; resp:{}", req.getMapType(), e.getMessage(), e);
        }
        return leadsAreaStatistics;

    }

    /**
     * Builds the set of user ids covered by a department and user filter. Department numbers
     * resolve to node ids, their descendant nodes are added, and the users on all those nodes are
     * collected. User numbers resolve directly to user ids. Both parts go into one set, so
     * duplicates collapse. For example, department D1 resolves to node 10 with descendants 11 and
     * 12, whose users are 100 and 101; user number U7 resolves to id 101; the result is {100,
     * 101}. Numbers that resolve to nothing simply add no ids, and empty inputs give an empty set.
     */
    private Set<Long> buildManagerUserIds(Long bizId, List<String> deptIdStrs, List<String> userIdStrs) {
        Set<Long> manageUserIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(deptIdStrs)) {
            Map<String, Long> idByNums = nodeService.getIdByNums(bizId, deptIdStrs);
            Collection<Long> parentNodes = idByNums.values();
            Set<Long> childNodeIds = nodeService.getPosterityIds(parentNodes, bizId);
            //上级节点、下级节点一起加入
            Set<Long> allNodes = Sets.newHashSet();
            // The selected department nodes are included along with their descendants, so users
            // sitting directly on a selected node are counted too.
            if (CollectionUtils.isNotEmpty(parentNodes)) {
                allNodes.addAll(parentNodes);
            }
            if (CollectionUtils.isNotEmpty(childNodeIds)) {
                allNodes.addAll(childNodeIds);
            }
            //查询userId
            Set<Long> queryUserIds = userService.queryIdsByNodeIds(allNodes);
            if (CollectionUtils.isNotEmpty(queryUserIds)) {
                manageUserIds.addAll(queryUserIds);
            }
        }
        if (CollectionUtils.isNotEmpty(userIdStrs)) {
            List<UserSimpleInfo> userInfoByNums = userService.getUserInfoByNums(userIdStrs);
            List<Long> userIds = userInfoByNums.stream().map(UserSimpleInfo::getId).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(userIds)) {
                manageUserIds.addAll(userIds);
            }
        }
        return manageUserIds;
    }


    /**
     * Copies order SKU fields into the screen's SKU shape. The order amount is the SKU amount and
     * the order time is the paid time. A null row yields null, which orderList filters out.
     */
    private SkuListResp customerSkuRespConvertScrmSkuResp(OrderSkuResp orderSkuResp) {
        if (Objects.isNull(orderSkuResp)) {
            return null;
        }
        SkuListResp skuListResp = new SkuListResp();
        skuListResp.setGoodsName(orderSkuResp.getSkuName());
        skuListResp.setGoodsImage(orderSkuResp.getSkuImgUrl());
        skuListResp.setOrderAmount(orderSkuResp.getSkuAmount());
        skuListResp.setOrderTime(orderSkuResp.getPaidTime());
        skuListResp.setOrderNo(orderSkuResp.getOrderNo());
        return skuListResp;
    }

    /**
     * Carries over only customer numbers, bizId and the time range. mapType and other request
     * fields are not passed to the customer center.
     */
    private CcCustomerAreaReq crmAreaReqConvertCustomerAreaReq(CustomerAreaReq req) {
        if (Objects.isNull(req)) {
            return null;
        }
        CcCustomerAreaReq customerAreaReq = new CcCustomerAreaReq();
        customerAreaReq.setCustomerNums(req.getCustomerNums());
        customerAreaReq.setBizId(req.getBizId());
        customerAreaReq.setEndTime(req.getEndTime());
        customerAreaReq.setStartTime(req.getStartTime());
        return customerAreaReq;
    }

    /**
     * Maps one area row from the customer center to the CRM statistics type field by field, so
     * both map paths return the same element type. A null row yields null and is filtered out by
     * the caller.
     */
    private CrmLeadsStatisticsResp customerStatisticsRespToCrmResp(CcCustomerStatisticsResp resp) {
        if (Objects.isNull(resp)) {
            return null;
        }
        CrmLeadsStatisticsResp crmLeadsStatisticsResp = new CrmLeadsStatisticsResp();
        crmLeadsStatisticsResp.setAddWechatCount(resp.getAddWechatCount());
        crmLeadsStatisticsResp.setBizId(resp.getBizId());
        crmLeadsStatisticsResp.setCustomerCount(resp.getCustomerCount());
        crmLeadsStatisticsResp.setAreaCode(resp.getAreaCode());
        crmLeadsStatisticsResp.setAreaName(resp.getAreaName());
        crmLeadsStatisticsResp.setAddWechatRate(resp.getAddWechatRate());
        crmLeadsStatisticsResp.setTotalRate(resp.getTotalRate());
        return crmLeadsStatisticsResp;
    }


}
