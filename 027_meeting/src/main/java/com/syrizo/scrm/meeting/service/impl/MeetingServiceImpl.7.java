package com.syrizo.scrm.meeting.service.impl;

import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.MeetingCountType;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.meeting.dto.MeetingForwardInfo;
import com.syrizo.scrm.dal.meeting.dto.QueryJoinMeetingParam;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingJoinQuitLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.remind.entity.QyRemind;
import com.syrizo.scrm.dal.remind.mapper.QyRemindDetailMapper;
import com.syrizo.scrm.dal.remind.mapper.QyRemindMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.meeting.dto.reponse.JoinMeetingCountRespDto;
import com.syrizo.scrm.meeting.dto.reponse.JoinMeetingRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingTimeDto;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingCountReqDto;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingReqDto;
import com.syrizo.scrm.meeting.service.MeetingService;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MeetingServiceImpl implements MeetingService {

    @Autowired
    private MeetingMapper meetingMapper;

    @Autowired
    private MeetingJoinQuitLogMapper meetingJoinQuitLogMapper;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private ChannelMapper channelMapper;

    @Autowired
    private QyRemindDetailMapper remindDetailMapper;

    @Autowired
    private QyRemindMapper remindMapper;

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;

    @Resource
    private CcCustomerDetailService customerDetailService;

    /**
     * Builds the member detail list for an internal meeting. queryType picks the source. JOIN_NUM
     * reads join/quit logs; UNJOIN_MEETING, PREDICT_REMIND_NUM and REAL_REMIND_NUM read the
     * meeting's remind details. Returns an empty list when the count is zero or less, and null
     * when a remind-based type is asked for but the meeting has no remind.
     */
    private List<JoinMeetingRespDto> handleInternalMeetingDetail(CurrentUserInfo userInfo, JoinMeetingReqDto reqDto,
                                                                 Meeting meeting, Integer queryType, QueryJoinMeetingParam param){
        List<MeetingJoinQuitLog> logList = Lists.newArrayList();
        Set<String> internalNums = Sets.newHashSet();
        Integer count = 0;

        // Meeting length in whole seconds, truncated: a start of 10:00:00.000 and an end of
        // 10:30:00.900 give 1800. Throws if either time is null.
        Long meetingLength = (meeting.getEndTime().getTime() - meeting.getStartTime().getTime()) / 1000;
        log.info("joinMeetingDetail 内部会议 meetingLength: {}", meetingLength);
        //  入会人数
        if(MeetingCountType.JOIN_NUM.getValue() == queryType){
            count =  meetingJoinQuitLogMapper.queryByMeetingIdCount(param);
            // The count query runs before the list query, so a meeting with no matching rows costs
            // only one query. The same count is later written into the page info as the total.
            if(count <= 0){
                return Collections.emptyList();
            }
            logList = meetingJoinQuitLogMapper.queryByMeetingId(param);
            log.info("joinMeetingDetail: 内部会议 入会人数：{}" , logList.size());
        }else {
            QyRemind remind = remindMapper.getRemind(meeting.getId());
            if(Objects.isNull(remind)){
                log.info("joinMeetingDetail remind is null");
                // This returns null rather than an empty list, so callers of the remind-based
                // types must handle null.
                return null;
            }
            param.setRemindId(remind.getId());
            if(MeetingCountType.UNJOIN_MEETING.getValue() == queryType){
                // 未入会人数
                count = remindDetailMapper.getUnJoinMemberCount(param);
                if(count <= 0){
                    return Collections.emptyList();
                }
                Set<String> unJoinNums = remindDetailMapper.getUnJoinMember(param);
                log.info("joinMeetingDetail: 内部会议 未入会人数：{}" , unJoinNums.size());
                internalNums = unJoinNums;
            }else if(MeetingCountType.PREDICT_REMIND_NUM.getValue() == queryType){
                // 预计提醒
                param.setIsSend(null);
                count = remindDetailMapper.getRemindMemberCount(param);
                if(count <= 0){
                    return Collections.emptyList();
                }
                Set<String> internalPredictNums =  remindDetailMapper.getRemindMember(param);
                log.info("joinMeetingDetail: 内部会议 预计通知人数：{}" , internalPredictNums.size());
                internalNums = internalPredictNums;
            }else if(MeetingCountType.REAL_REMIND_NUM.getValue() == queryType){
                // 实际提醒
                param.setIsSend(1);
                count = remindDetailMapper.getRemindMemberCount(param);
                if(count <= 0){
                    return Collections.emptyList();
                }
                Set<String> internalRealNums =  remindDetailMapper.getRemindMember(param);
                log.info("joinMeetingDetail: 内部会议 实际通知人数：{}" , internalRealNums.size());
                internalNums = internalRealNums;
            }
        }

        // With a non-join queryType, logList is still empty at this point. The map built here is
        // then only from an empty list, and may be rebuilt further down from the staff's own logs.
        Map<String,MeetingTimeDto> meetingTimeDtoMap = handleLogList(logList, meeting.getId());
        List<JoinMeetingRespDto> respDtos = Lists.newArrayList();

        // 入会人数
        if(CollectionUtils.isNotEmpty(logList)){
            Set<String> hasRemindUsers = Sets.newHashSet();
            // The remind is fetched again here, because in the JOIN_NUM branch it was never
            // loaded. When there is no remind, every row is built with an empty remind set.
            QyRemind remind = remindMapper.getRemind(meeting.getId());
            if(Objects.nonNull(remind)){
                hasRemindUsers = remindDetailMapper.queryUserNumsByLogs(userInfo.getBizId(),remind.getId(),logList);
            }
            Set<String> userNums = logList.stream().map(MeetingJoinQuitLog::getWeworkUserNum).filter(Objects::nonNull).collect(Collectors.toSet());
            Map<String, WeworkUser> weworkUserMap =  getWeworkUserMapByNums(userNums,userInfo.getCorpId());
            // This map, the num-to-id map and the relation map are passed to buildDto empty. No
            // contact or relation lookup is made on this path.
            Map<String, WeworkContact> weworkContactMap = Maps.newHashMap();
            Map<String,String> weworkUserNum2IdMap = Maps.newHashMap();
            Map<String,WeworkContactRelation> weworkContactRelationMap = Maps.newHashMap();
            Set<String> bjyNums = logList.stream().map(MeetingJoinQuitLog::getBjyNumber).filter(Objects::nonNull).collect(Collectors.toSet());
            Map<String, Integer> bjyNumAndCountMap = getJoinCountByBjyNums(bjyNums, userInfo.getBizId(), reqDto.getMeetingId());
            Map<String, Integer> forwardCountMap = getForwardCountByLogs(logList, userInfo.getBizId(), reqDto.getMeetingId());
            Set<Long> channelIds = logList.stream().filter(p -> p.getChannelId() != null && p.getChannelId() > 0).map(MeetingJoinQuitLog::getChannelId)
                    .collect(java.util.stream.Collectors.toSet());
            Map<Long, String> channelMap = getChannelMapByIds(userInfo.getBizId(), channelIds);

            // MeetingJoinQuitLog.getNum values are matched as customer strings in meeting customer
            // info. Null nums are not filtered out here.
            Set<String> customerStrs = logList.stream().map(MeetingJoinQuitLog::getNum).collect(Collectors.toSet());
            List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.queryCustomerByStr(userInfo.getBizId(),
                    meeting.getId(),customerStrs);
            // Only records with a non-blank unionId are kept. Collectors.toMap has no merge
            // function, so two records with the same unionId throw IllegalStateException and abort
            // the whole request.
            Map<String,MeetingCustomerInfo> customerInfoMap = meetingCustomerInfos.stream().filter(item -> StringUtils.isNotBlank(item.getUnionId()))
                    .collect(Collectors.toMap(MeetingCustomerInfo::getUnionId, Function.identity()));
            Map<String,CustomerDetailResp> customerDetailRespMap = Maps.newHashMap();
            // A failure in the customer center call is logged and swallowed. The rows are still
            // returned, only without customer detail. customerDetailRespMap is keyed by customer
            // string, not unionId, so buildDto can look it up from the log.
            try {
                CustomerDetailReq req = new CustomerDetailReq();
                req.setBizId(userInfo.getBizId());
                req.setUnionIds(Lists.newArrayList(customerInfoMap.keySet()));
                List<CustomerDetailResp> customerDetailResps = customerDetailService.queryCustomerDetailInfo(req);
                for (CustomerDetailResp customerDetailResp : customerDetailResps){
                    MeetingCustomerInfo customerInfo = customerInfoMap.get(customerDetailResp.getUnionId());
                    if(Objects.nonNull(customerInfo)){
                        customerDetailRespMap.put(customerInfo.getCustomerStr(),customerDetailResp);
                    }
                }
            }catch (Exception e){
                log.error("调用customerDetailService.queryCustomerDetailInfo 报错：param:{}",
                        param,e);
            }

            for(MeetingJoinQuitLog log : logList){
                JoinMeetingRespDto respDto = JoinMeetingRespDto.buildDto(log,meeting,weworkUserMap,weworkContactMap,
                        bjyNumAndCountMap,forwardCountMap,channelMap, hasRemindUsers,weworkUserNum2IdMap,weworkContactRelationMap,meetingTimeDtoMap,meetingLength,customerDetailRespMap);
                respDtos.add(respDto);
            }
        }

        // 未入会人数,实际、预计提醒人数
        if(CollectionUtils.isNotEmpty(internalNums)){
            Map<String, MeetingJoinQuitLog> hasJoinUserMap = Maps.newHashMap();
            Map<String, Integer> bjyNumAndCountMap = Maps.newHashMap();
            Map<String, Integer> forwardCountMap = Maps.newHashMap();
            Map<Long, String> channelMap = Maps.newHashMap();
            // Unjoined staff have no logs by definition, so their log lookup is skipped. For the
            // remind types, staff who were reminded and also joined still get their join counts,
            // forwards, channel and time data.
            if(MeetingCountType.UNJOIN_MEETING.getValue() != queryType){
                // 如果存在在内部会议中入过会的员工，也展示信息
                List<MeetingJoinQuitLog> hasJoinUserLogs = meetingJoinQuitLogMapper.queryLogByUserNum(userInfo.getBizId(),
                        reqDto.getMeetingId(),internalNums);
                if(CollectionUtils.isNotEmpty(hasJoinUserLogs)){
                    // When a staff member has several logs, the later one in list order wins. The
                    // other maps are still built from all of that member's logs.
                    hasJoinUserMap = hasJoinUserLogs.stream().collect(Collectors.toMap(MeetingJoinQuitLog::getWeworkUserNum,a->a,(k,v)->v));
                    Set<String> bjyNums = hasJoinUserLogs.stream().map(MeetingJoinQuitLog::getBjyNumber).filter(Objects::nonNull).collect(Collectors.toSet());
                    bjyNumAndCountMap = getJoinCountByBjyNums(bjyNums, userInfo.getBizId(), reqDto.getMeetingId());
                    forwardCountMap = getForwardCountByLogs(hasJoinUserLogs, userInfo.getBizId(), reqDto.getMeetingId());
                    Set<Long> channelIds = hasJoinUserLogs.stream().filter(p -> p.getChannelId() != null && p.getChannelId() > 0).map(MeetingJoinQuitLog::getChannelId)
                            .collect(java.util.stream.Collectors.toSet());
                    // This replaces the map built from the empty logList above, so time data comes
                    // from these staff logs.
                    meetingTimeDtoMap = handleLogList(hasJoinUserLogs, meeting.getId());
                    channelMap = getChannelMapByIds(userInfo.getBizId(), channelIds);
                }
            }

            Map<String, WeworkUser> weworkUserMap = getWeworkUserMapByNums(internalNums,userInfo.getCorpId());

            // There is one row per user num, built from a Set, so the order of these rows is not
            // defined. In JOIN_NUM mode this block never runs, because internalNums stays empty.
            for (String userNum : internalNums){
                JoinMeetingRespDto respDto = JoinMeetingRespDto.buildDto(userNum,weworkUserMap, hasJoinUserMap,bjyNumAndCountMap,forwardCountMap,
                        channelMap,meetingTimeDtoMap,meetingLength);
                respDtos.add(respDto);
            }
        }

        // 如果有分页，设置分页信息
        if(Objects.nonNull(reqDto.getPageDto())){
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(respDtos.size());
        }

        return respDtos;

    }

    /**
     * Returns an empty map for empty input without querying. On a duplicate contactId, the later
     * entry wins.
     */
    private Map<String,WeworkContact> getContactMapByIds(Set<String> contactIds,String corpId){
        List<WeworkContact> contactList = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(contactIds)){
            contactList = weworkContactMapper.queryWeworkContactList(corpId, contactIds);
        }
        // Collectors.toMap throws on a null key, so every contact returned must have a non-null
        // contactId.
        return contactList.stream().collect(Collectors.toMap(WeworkContact::getContactId,a->a,(k,v)->v));
    }

    /**
     * Empty or null input returns a new empty map and skips the mapper call.
     */
    private Map<String,String> getWeworkUserNum2IdMap(Set<String> weworkUserNums){
        if(CollectionUtils.isEmpty(weworkUserNums)){
            return Maps.newHashMap();
        }
        return weworkUserMapper.selectWeworkUserNumAndIdByNums(weworkUserNums);
    }

    private Map<String, WeworkContactRelation> getWeworkContactRelation(String corpId,
                                                                       Set<String> contactIds,
                                                                       Map<String,String> weworkUserNum2IdMap){
        // Without contacts or without a num-to-id map there is nothing to match, so an empty map
        // is returned. An empty but non-null id map still reaches the query.
        if(CollectionUtils.isEmpty(contactIds)||Objects.isNull(weworkUserNum2IdMap)){
            return Maps.newHashMap();
        }
        Collection<String> weworkUserIds = weworkUserNum2IdMap.values();
        List<WeworkContactRelation> contactRelations = weworkContactRelationMapper.selectByCorpIdAndContactIdsAndWeworkUserIds(corpId,contactIds,weworkUserIds);
        Map<String, WeworkContactRelation> contactId2RelationMap = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(contactRelations)){
            contactId2RelationMap = contactRelations.stream().collect(Collectors
                    .toMap(it -> buildKey(it.getWeworkUserId(),it.getContactId()), a->a,(k,v)->v));
        }
        return contactId2RelationMap;
    }

    /**
     * Returns an empty map for empty input. Users are keyed by num, and on a duplicate num the
     * later one wins.
     */
    private Map<String,WeworkUser> getWeworkUserMapByNums(Set<String> nums,String corpId){
        List<WeworkUser> weworkUsers = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(nums)){
            weworkUsers = weworkUserMapper.queryWeworkUsersByNums(corpId, nums);
        }
        return weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getNum,a->a,(k,v)->v));
    }

    private Map<String, Integer> getJoinCountByBjyNums(Set<String> bjyNums,Long bizId,Long meetingId){
        Map<String, Integer> bjyNumAndCountMap = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(bjyNums)){
            bjyNumAndCountMap = meetingJoinQuitLogMapper.queryMeetingAndBjyNums(bizId, bjyNums, meetingId);
        }
        return bjyNumAndCountMap;
    }

    /**
     * Logs with a blank staff num are dropped before querying, and results with a null num are
     * skipped. The map is keyed by buildKey(staff num, contactId).
     */
    private Map<String,Integer> getForwardCountByLogs(List<MeetingJoinQuitLog> logList,Long bizId,Long meetingId){
        Map<String,Integer> forwardCountMap = Maps.newHashMap();

        List<MeetingJoinQuitLog> filterList = logList.stream()
                .filter(a-> StringUtils.isNotBlank(a.getWeworkUserNum()))
                .collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(filterList)){
            List<MeetingForwardInfo> forwardInfos = meetingJoinQuitLogMapper.queryTransferCount(bizId, filterList, meetingId);
            if(CollectionUtils.isNotEmpty(forwardInfos)){
                for(MeetingForwardInfo info: forwardInfos){
                    if(Objects.isNull(info) || Objects.isNull(info.getWeworkUserNum())){
                        continue;
                    }
                    String key = buildKey(info.getWeworkUserNum(), info.getContactId());
                    forwardCountMap.put(key, info.getCount());
                }
            }
        }
        return forwardCountMap;
    }

    private Map<Long,String> getChannelMapByIds(Long bizId,Set<Long> channelIds){
        Map<Long, String> channelMap = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(channelIds)){
            channelMap = channelMapper.selectIdAndNameByIds(bizId, channelIds);
        }
        return channelMap;
    }

    /**
     * This maps the sendStatus/joinStatus filter to a query type. Both null gives predicted
     * reminds. sendStatus 1 alone gives real reminds. 1/1 gives joined, and 1/0 gives unjoined.
     * Any other combination returns null. A null sendStatus paired with a non-null joinStatus
     * throws when sendStatus is unboxed for the comparison with 1.
     */
    private Integer getQueryType(JoinMeetingReqDto dto){
        if(dto.getSendStatus() == null && dto.getJoinStatus() == null){
            return MeetingCountType.PREDICT_REMIND_NUM.getValue();
        }else if(dto.getSendStatus() == 1 && dto.getJoinStatus() == null){
            return MeetingCountType.REAL_REMIND_NUM.getValue();
        }else if(dto.getSendStatus() == 1 && dto.getJoinStatus() == 1){
            return MeetingCountType.JOIN_NUM.getValue();
        }else if(dto.getSendStatus() == 1 && dto.getJoinStatus() == 0){
            return MeetingCountType.UNJOIN_MEETING.getValue();
        }else {
            return null;
        }
    }

    /**
     * Lists the join/quit logs of one meeting, filtered by staff num, customer id or customer
     * number, with channel names and contact relation data added. A meeting not found for the
     * current biz and corp gives an empty list.
     */
    @Override
    public List<JoinMeetingCountRespDto> joinMeetingCountDetail(JoinMeetingCountReqDto dto) {
        log.info("joinMeetingCountDetail: dto:{}",dto);
        CurrentUserInfo userInfo = baseValidate();
        log.info("joinMeetingCountDetail: bizId:{}, corpId:{}, id:{}",userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());

        dto.validate();
        Meeting meeting = meetingMapper.queryById(userInfo.getBizId(),userInfo.getCorpId(),dto.getMeetingId());
        if(Objects.isNull(meeting)){
            log.error("joinMeetingCountDetail: meeting is null, dto:{}",dto);
            return Collections.emptyList();
        }

        Integer offset = null;
        Integer limit = null;
        if(Objects.nonNull(dto.getPageDto())){
            // pageNum is 1-based, so pageNum 3 with pageSize 20 gives offset 40 and limit 20.
            // Without a page, both stay null.
            offset = (dto.getPageDto().getPageNum()-1) * dto.getPageDto().getPageSize();
            limit = dto.getPageDto().getPageSize();
        }
        List<MeetingJoinQuitLog> logs = meetingJoinQuitLogMapper.queryCustomerJoinMeeting(dto.getMeetingId(),
                dto.getWeworkUserNum(), dto.getCustomerId(), dto.getCustomerBjyNumber(), offset, limit);
        // When the requested page has no logs, the method returns before the count query runs, so
        // the page info is left unset.
        if(CollectionUtils.isEmpty(logs)){
            log.info("joinMeetingCountDetail: 无法查询到入会次数详情:{}",logs);
            return Collections.emptyList();
        }

        if(Objects.nonNull(dto.getPageDto())){
            int count = meetingJoinQuitLogMapper.getCustomerJoinMeetingCount(dto.getMeetingId(),
                    dto.getWeworkUserNum(), dto.getCustomerId(), dto.getCustomerBjyNumber());
            dto.getPageDto().setCount(count);
            dto.getPageDto().setCurPageCount(logs.size());
        }

        WeworkContact weworkContact = null;
        if(Objects.nonNull(dto.getCustomerId())){
            weworkContact = weworkContactMapper.queryWeworkContact(userInfo.getBizId(),userInfo.getCorpId(),dto.getCustomerId());
            log.info("joinMeetingCountDetail: weworkContact:{}",weworkContact);
        }

        Set<Long> channelIds = logs.stream().filter(p -> p.getChannelId() != null && p.getChannelId() > 0).map(MeetingJoinQuitLog::getChannelId)
                .collect(java.util.stream.Collectors.toSet());
        Map<Long, String> channelMap = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(channelIds)){
            channelMap = channelMapper.selectIdAndNameByIds(userInfo.getBizId(), channelIds);
        }

        WeworkUser weworkUser = null;
        if(Objects.nonNull(dto.getWeworkUserNum())){
            weworkUser = weworkUserMapper.queryWeworkUserByNum(dto.getWeworkUserNum());
        }
        Map<String,String> weworkUserNum2IdMap = Maps.newHashMap();
        Map<String,WeworkContactRelation> weworkContactRelationMap = Maps.newHashMap();
        // The relation map needs both a staff num and a customer id. With only one of them, both
        // maps stay empty.
        if(Objects.nonNull(dto.getWeworkUserNum()) && Objects.nonNull(dto.getCustomerId())){
            Set<String> userNums = Sets.newHashSet();
            userNums.add(dto.getWeworkUserNum());
            Set<String> contactIds = Sets.newHashSet();
            contactIds.add(dto.getCustomerId());
            weworkUserNum2IdMap = getWeworkUserNum2IdMap(userNums);
            weworkContactRelationMap = getWeworkContactRelation(userInfo.getCorpId(),contactIds, weworkUserNum2IdMap);
        }

        List<JoinMeetingCountRespDto> respDtos = Lists.newArrayList();
        for(MeetingJoinQuitLog log: logs){
            JoinMeetingCountRespDto respDto = JoinMeetingCountRespDto.buildDto(log,meeting,weworkContact,
                    weworkUser,weworkUserNum2IdMap,weworkContactRelationMap);

            Long channelId = log.getChannelId();
            // A source is set only for a channel found in this biz. A zero, negative or unknown
            // channel id leaves the source unset.
            if (channelId != null && channelMap.containsKey(channelId)) {
                String channelName = channelMap.get(channelId);
                respDto.setSource(channelId.intValue());
                respDto.setSourceDesc(channelName);
            }
            respDtos.add(respDto);
        }
        return respDtos;
    }

}
