/*
 * Back-fills contact IDs into meeting customer records that have no contact yet, using a
 * customer-center service that links app and open IDs to contact IDs. syncMeetingCustomerInfo
 * walks each active, non-deleted business, or only the one given, and loads its unbound records.
 * It sends their appId, openId and unionId in one query, groups the replies by appId_openId, and
 * writes the first reply's contact ID back to each record that matches.
 * syncMeetingCustomerInfoByContactId works the other way round: it looks up the app and open IDs
 * of one contact and stamps that contact ID onto the unbound records for each pair. A failed
 * remote call is logged and treated as returning no data.
 */
package com.syrizo.scrm.service.impl;

import cn.mirevo.customer.center.dto.req.CustomerNumReq;
import cn.mirevo.customer.center.dto.resp.CustomerNumResp;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomerCriteria;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.service.MeetingCustomerInfoService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MeetingCustomerInfoServiceImpl implements MeetingCustomerInfoService {
    private static final Logger log = LoggerFactory.getLogger(MeetingCustomerInfoServiceImpl.class);

    @Resource
    private BusinessCustomerMapper businessCustomerMapper;
    @Resource
    MeetingCustomerInfoMapper meetingCustomerInfoMapper;

    @Resource
    private CcCustomerNumService ccCustomerNumService;

    @Override
    public void syncMeetingCustomerInfo(Long bizId) {
        BusinessCustomerCriteria criteria = new BusinessCustomerCriteria();
        BusinessCustomerCriteria.Criteria query = criteria.createCriteria();
        // Only businesses with isDeleted 0 and a status equal to YnEnum.YES are synced.
        query.andIsDeletedEqualTo((byte) 0).andStatusEqualTo(YnEnum.YES.getValue().byteValue());
        // A null bizId leaves the id filter off, so every matching business is processed.
        if (Objects.nonNull(bizId)){
            query.andIdEqualTo(bizId);
        }
        List<BusinessCustomer> list = businessCustomerMapper.selectByExample(criteria);
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        for (BusinessCustomer businessCustomer : list) {
            List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper
                .queryAllUnbindWithWework(businessCustomer.getId(), null, null);
            log.info("当前商户：{}需要同步的数据有:{}", businessCustomer.getId(), CollectionUtils.size(meetingCustomerInfos));
            if (CollectionUtils.isEmpty(meetingCustomerInfos)){
                continue;
            }
            List<CustomerNumReq> reqList = meetingCustomerInfos.stream().map(item -> {
                CustomerNumReq req = new CustomerNumReq();
                req.setAppId(item.getAppId());
                req.setOpenId(item.getOpenId());
                req.setUnionId(item.getUnionId());
                return req;
            }).collect(Collectors.toList());

            // Starts as null so that a failed call below reaches the empty check and skips only
            // this business.
            List<CustomerNumResp> customerNumResps = null;
            try {
                customerNumResps = ccCustomerNumService.onlyQueryByOpenId(businessCustomer.getId(), reqList);
            }catch (Exception e){
                log.error("调用:ccCustomerNumService.onlyQueryByOpenId 异常", e);
            }
            if (CollectionUtils.isEmpty(customerNumResps)){
                continue;
            }
            // Builds the key the same way as the lookup below, for example appId "a1" and openId
            // "o9" give "a1_o9". Replies that share a key end up in one list.
            Map<String, List<CustomerNumResp>> groupByOpenId = customerNumResps.stream()
                .collect(Collectors.groupingBy(item -> item.getAppId() + "_" + item.getOpenId()));

            for (MeetingCustomerInfo mcm : meetingCustomerInfos) {
                String key = mcm.getAppId() + "_" + mcm.getOpenId();
                List<CustomerNumResp> customerInfo = groupByOpenId.get(key);
                if (CollectionUtils.isEmpty(customerInfo)){
                    continue;
                }
                // When several replies share a key, only the first one's contact ID is used.
                String contactId = customerInfo.get(0).getContactId();
                log.info("appId_openId:{} contactId:{}", key, contactId);
                // A reply without a contact ID leaves the record unchanged.
                if (StringUtils.isEmpty(contactId)){
                   continue;
                }

                // 回写 contact_id
                mcm.setContactId(contactId);
                mcm.setUpdateTime(new Date());
                // Each record is updated on its own, so an exception here leaves earlier records
                // of this business already written.
                meetingCustomerInfoMapper.updateByPrimaryKeySelective(mcm);
            }


        }
    }

    @Override
    public void syncMeetingCustomerInfoByContactId(Long bizId, String contactId) {
        // Without a contact ID or business ID there is nothing to query, so the call returns
        // before contacting the remote service.
        if (StringUtils.isBlank(contactId) || Objects.isNull(bizId)){
            return;
        }
        CustomerNumReq req = new CustomerNumReq();
        req.setContactId(contactId);
        List<CustomerNumResp> customerNumResps = null;
        try {
            customerNumResps = ccCustomerNumService.onlyQueryByContactId(bizId, Lists.newArrayList(req));
        }catch (Exception e){
            log.error("调用接口 ccCustomerNumService.onlyQueryByContactId 异常：",e);
        }
        if (CollectionUtils.isEmpty(customerNumResps)){
            return;
        }

        for (CustomerNumResp rNumResp : customerNumResps) {
            // A reply needs both appId and openId to find records, so replies missing either are
            // skipped.
            if (StringUtils.isBlank(rNumResp.getAppId()) || StringUtils.isBlank(rNumResp.getOpenId())){
                continue;
            }
            // The mapper takes openId before appId, which is the reverse of how the reply stores
            // them.
            List<MeetingCustomerInfo> customerInfo = meetingCustomerInfoMapper.queryAllUnbindWithWework(bizId, rNumResp.getOpenId(), rNumResp.getAppId());
            if (CollectionUtils.isEmpty(customerInfo)){
                continue;
            }
            for (MeetingCustomerInfo customerInfo2 : customerInfo){
                // 回写 contact_id
                customerInfo2.setContactId(contactId);
                customerInfo2.setUpdateTime(new Date());
                meetingCustomerInfoMapper.updateByPrimaryKeySelective(customerInfo2);
            }
        }

    }
}
