package com.syrizo.scrm.meeting.service.impl;

import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.event.EventVisitor;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.BaseUtils;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsClickLog;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.meeting.entity.MeetingRoomChatDetail;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerParamEncryRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGoodsClickLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.goods.req.SpuCreateReq;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudExportChatMsgResponse;
import com.syrizo.scrm.meeting.dto.request.GoodsClickReq;
import com.syrizo.scrm.meeting.service.MeetingService;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MeetingServiceImpl implements MeetingService {
    private static final Logger log = LoggerFactory.getLogger(MeetingServiceImpl.class);

    @Autowired
    private MeetingMapper meetingMapper;

    @Autowired
    private CcCustomerNumService ccCustomerNumService;

    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;

    @Resource
    private CcCustomerDetailService customerDetailService;

    @Resource
    private MeetingGoodsClickLogMapper meetingGoodsClickLogMapper;

    @Resource
    private CcCustomerEventService ccCustomerEventService;

    @Resource
    private ShopSpuMapper shopSpuMapper;

    @Resource
    private MeetingCustomerParamEncryRelationMapper meetingCustomerParamEncryRelationMapper;

    /**
     * 记录产品详情页浏览
     *
     * @param req
     */
    @Override
    @Transactional
    public void meetingGoodsClickReport(GoodsClickReq req) {
        log.info("meeting goods click report req: {}", req);
        if (req == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数为空");
        }
        req.validate();
        Meeting meeting = meetingMapper.selectByNum(req.getMeetingId());
        if (meeting == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到直播");
        }
        // The access number acts as an idempotency key: a report whose accessNum already has a
        // click log is dropped before any lookup or write, so a repeated report neither inserts a
        // second row nor sends a second event.
        MeetingGoodsClickLog select = new MeetingGoodsClickLog();
        select.setNum(req.getAccessNum());
        select = meetingGoodsClickLogMapper.selectOne(select);
        if (select != null) {
            log.info("accessNum is use");
            return;
        }

        EventVisitor visitor = new EventVisitor();
        String customerNum = null;

        String infoId = req.getBjyNumber();
        // The encrypted customer string takes priority over the raw bjyNumber. When a relation
        // matches, infoId is replaced, so the log keys the visitor by contact id, then unionId,
        // then appId+openId, in that order of preference.
        if (StringUtils.isNotBlank(req.getCustomerStr())) {
            MeetingCustomerParamEncryRelation selectRelation = new MeetingCustomerParamEncryRelation();
            selectRelation.setMeetingId(meeting.getId());
            selectRelation.setEncryNum(req.getCustomerStr());
            List<MeetingCustomerParamEncryRelation> relations = meetingCustomerParamEncryRelationMapper.select(selectRelation);
            if (CollectionUtils.isNotEmpty(relations)) {
                // Only the first relation is used if several share this meeting and encrypted
                // string. If none match, infoId stays as the request's bjyNumber and the visitor
                // stays empty.
                MeetingCustomerParamEncryRelation relation = relations.get(0);
                if (StringUtils.isNotBlank(relation.getContactId())) {
                    infoId = relation.getContactId();
                    customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(meeting.getBizId(),
                            infoId, null);
                } else if (StringUtils.isNotBlank(relation.getUnionId())) {
                    infoId = relation.getUnionId();
                    CustomerDetailReq detailReq = new CustomerDetailReq();
                    detailReq.setBizId(meeting.getBizId());
                    detailReq.setUnionIds(Lists.newArrayList(infoId));
                    List<CustomerDetailResp> customerDetails = customerDetailService.queryCustomerDetailInfo(detailReq);
                    if (CollectionUtils.isNotEmpty(customerDetails)) {
                        customerNum = customerDetails.get(0).getCustomerNum();
                    }
                } else if (StringUtils.isNotBlank(relation.getOpenId())) {
                    // The appId prefix keeps the same openId from different apps apart. The
                    // customer lookup itself uses the bare openId.
                    infoId = relation.getAppId() + relation.getOpenId();
                    customerNum = ccCustomerNumService.getCustomerNumByWeworkOpenId(meeting.getBizId(),
                            relation.getOpenId());
                }
                // Visitor fields are copied even when no branch above matched, so the event can
                // carry name and avatar while customerNum stays null.
                visitor.setName(relation.getBjyName());
                visitor.setAvatar(relation.getBjyAvatar());
                visitor.setContactId(relation.getContactId());
                visitor.setAppId(relation.getAppId());
                visitor.setOpenId(relation.getOpenId());
                visitor.setUnionId(relation.getUnionId());
            }
        } else if (StringUtils.isNotBlank(req.getBjyNumber())) {
            MeetingCustomerInfo customerInfo = new MeetingCustomerInfo();
            customerInfo.setBizId(meeting.getBizId());
            customerInfo.setMeetingId(meeting.getId());
            customerInfo.setBjyNumber(req.getBjyNumber());
            List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.select(customerInfo);
            if (CollectionUtils.isNotEmpty(meetingCustomerInfos)) {
                customerInfo = meetingCustomerInfos.get(0);
                if (StringUtils.isNotBlank(customerInfo.getBjyMobile())) {
                    customerNum = ccCustomerNumService.getCustomerNumByMobile(meeting.getBizId(),
                            customerInfo.getBjyMobile());
                }
                visitor.setName(customerInfo.getName());
                visitor.setMobile(customerInfo.getBjyMobile());
            }

        }
        // The click log is written whether or not a customer was resolved, so anonymous views are
        // still counted. createBy -1 marks a row written without an operator.
        MeetingGoodsClickLog clickLog = new MeetingGoodsClickLog();
        clickLog.setNum(req.getAccessNum());
        clickLog.setBizId(meeting.getBizId());
        clickLog.setMeetingId(meeting.getId());
        clickLog.setGoodsProductId(req.getProductId());
        clickLog.setCustomerStr(req.getCustomerStr());
        clickLog.setBjyNumber(req.getBjyNumber());
        clickLog.setInfoId(infoId);
        clickLog.setCreateBy(-1L);
        clickLog.setCreateTime(new Date());

        meetingGoodsClickLogMapper.insertSelective(clickLog);

        // Without a customer number no customer event can be attached, so the method ends here
        // after logging the click.
        if (StringUtils.isBlank(customerNum)) {
            log.info("customerNum is blank");
            return;
        }

        CustomerEventReq eventReq = new CustomerEventReq();
        eventReq.setEventType(EventType.VISIT_PAGE.getCode());
        // The event reuses the log's creation time, so the event and the stored row carry the same
        // timestamp.
        eventReq.setEventTime(clickLog.getCreateTime());
        eventReq.setBizId(clickLog.getBizId());
        eventReq.setSource("scrm");
        eventReq.setCustomerNum(customerNum);


        EventData eventData = new EventData();
        eventData.setAccessNum(req.getAccessNum());

        EventModule module = new EventModule();
        module.setType(ModuleType.MEETING_GOODS.getCode());
        module.setName(meeting.getTitle());
        module.setMeetingId(meeting.getId());
        module.setMeetingType(meeting.getType());
        module.setProductId(req.getProductId());
        //产品名称
        ShopSpu shopSpu = shopSpuMapper.queryByBizIdAndProductId(req.getProductId());
        if (shopSpu != null) {
            if (StringUtils.isNotBlank(shopSpu.getTitle())) {
                module.setProductName(shopSpu.getTitle());
            } else {
                try {
                    SpuCreateReq spuBody = JacksonUtil.str2Obj(shopSpu.getSpuBody(), SpuCreateReq.class);
                    module.setProductName(spuBody.getTitle());
                } catch (Exception e) {
                    log.error("parse spu body json error:", e);
                }
            }
        }

        eventData.setModule(module);
        eventData.setVisitor(visitor);
        eventReq.setEventData(eventData);

        log.info("goods click eventReq write: {}", eventReq);
        // A failure in the customer center is logged and swallowed, so it never rolls back the
        // click log inserted in this transaction.
        try {
            ccCustomerEventService.add(eventReq);
        } catch (Exception e) {
            log.error("goods click eventReq error: ", e);
        }


    }


    /**
     * 构造对象
     *
     * @param resp    百家云聊天对象
     * @param setting meetingSetting
     * @param cache   缓存
     * @return 聊天详情
     */
    MeetingRoomChatDetail buildChatDetail(long meetingId, String roomId, BaijiacloudExportChatMsgResponse resp, MeetingSetting setting, Map<String, MeetingJoinQuitLog> cache) {
        MeetingRoomChatDetail detail = new MeetingRoomChatDetail();
        detail.setBizId(setting.getBizId());
        detail.setBjyName(resp.getUserName());
        detail.setBjyNumber(resp.getUserNumber());
        // The chat time is parsed with the pattern yyyy-MM-dd HH:mm:ss, for example "2020-01-02
        // 13:04:05".
        detail.setChatTime(BaseUtils.getDate(resp.getTime(), "yyyy-MM-dd HH:mm:ss"));
        //缓存没有当前用户，赋默认值
        if (!cache.containsKey(resp.getUserNumber())) {
            detail.setContactId("");
            detail.setWeworkUserNum("");
        } else {
            //有该用户信息
            MeetingJoinQuitLog quitLog = cache.get(resp.getUserNumber());
            detail.setWeworkUserNum(quitLog.getWeworkUserNum());
            // A blank contact id from the cache is normalised to the empty string, matching the
            // not-cached case.
            if (StringUtils.isNotBlank(quitLog.getContactId())) {
                detail.setContactId(quitLog.getContactId());
            } else {
                detail.setContactId("");
            }

        }

        detail.setContent(resp.getContent());
        detail.setCorpId(setting.getCorpId());
        detail.setCreateTime(new Date());
        detail.setMeetingId(meetingId);
        detail.setRoomId(roomId);
        detail.setUserRole(resp.getUserRole());
        return detail;
    }


}
