package com.syrizo.scrm.meeting.service.impl;

import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.MeetingCountType;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.meeting.dto.QueryJoinMeetingParam;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.meeting.entity.MeetingSendDetail;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingJoinQuitLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSendDetailMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.meeting.dto.reponse.JoinMeetingRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingTimeDto;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingReqDto;
import com.syrizo.scrm.meeting.service.MeetingService;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MeetingServiceImpl implements MeetingService {

    private static final Logger log = LoggerFactory.getLogger(MeetingServiceImpl.class);

    @Autowired
    private MeetingSendDetailMapper meetingSendDetailMapper;
    @Autowired
    private MeetingJoinQuitLogMapper meetingJoinQuitLogMapper;
    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;
    @Resource
    private SettingService settingService;

    @Resource
    private CcCustomerDetailService customerDetailService;

    /**
     * 外部会议 明细数据查询
     */
    private List<JoinMeetingRespDto> handleExternalMeetingDetail(CurrentUserInfo userInfo, JoinMeetingReqDto reqDto, Meeting meeting,
            Integer queryType, QueryJoinMeetingParam param) {
        Long bizId = userInfo.getBizId();
        List<MeetingJoinQuitLog> logList = Lists.newArrayList();
        List<MeetingSendDetail> detailList = Lists.newArrayList();
        // Total number of matching rows for the page, taken from the count query rather than from
        // the returned list. When it is zero the method returns before the page DTO is updated.
        Integer count = 0;
        // queryType picks one of three sources: join logs for JOIN_NUM, unjoined send details for
        // UNJOIN_MEETING, and all send details otherwise. Only one of logList or detailList ends
        // up non-empty.
        if (MeetingCountType.JOIN_NUM.getValue() == queryType.intValue()) {
            count = meetingJoinQuitLogMapper.queryByMeetingIdCount(param);
            if (count <= 0) {
                return Collections.emptyList();
            }
            logList = meetingJoinQuitLogMapper.queryByMeetingId(param);
            log.info("joinMeetingDetail: 外部会议 入会人数：{}", logList.size());
        } else if (queryType == MeetingCountType.UNJOIN_MEETING.getValue()) {  //外部会议未入会
            count = meetingSendDetailMapper.queryUnJoinRemindListCount(param);
            if (count <= 0) {
                return Collections.emptyList();
            }
            detailList = meetingSendDetailMapper.queryUnJoinRemindList(param);
            log.info("joinMeetingDetail: 外部会议 未入会 通知人数：{}", detailList.size());
        } else {// 外部会议通知
            count = meetingSendDetailMapper.queryRemindListCount(param);
            if (count <= 0) {
                return Collections.emptyList();
            }
            detailList = meetingSendDetailMapper.queryRemindList(param);
            log.info("joinMeetingDetail: 外部会议 通知人数：{}", detailList.size());
        }
        // 获取入会时间
        Map<String, MeetingTimeDto> meetingTimeDtoMap = handleLogList(logList, meeting.getId());
        // Meeting length in seconds, from end minus start in milliseconds; a 90-minute meeting
        // gives 5,400,000 / 1000 = 5400. It is passed to every row builder in both branches.
        Long meetingLength = (meeting.getEndTime().getTime() - meeting.getStartTime().getTime()) / 1000;
        log.info("joinMeetingDetail meetingLength: {}", meetingLength);
        List<JoinMeetingRespDto> respDtos = Lists.newArrayList();
        // 外部会议入会人数
        if (CollectionUtils.isNotEmpty(logList)) {
            // Finds which joined (user, contact) pairs were also sent a reminder. They are matched
            // through buildKey, so both this set and the row builder must use the same key format.
            List<MeetingSendDetail> hasRemindLogIds = meetingSendDetailMapper.queryRemindIdByLogs(userInfo.getBizId(), reqDto.getMeetingId(), logList);
            Set<String> hasRemindSet = Sets.newHashSet();
            if (CollectionUtils.isNotEmpty(hasRemindLogIds)) {
                hasRemindSet = hasRemindLogIds.stream().map(a -> buildKey(a.getWeworkUserNum(), a.getContactId())).collect(Collectors.toSet());
            }
            Set<String> userNums = logList.stream().map(MeetingJoinQuitLog::getWeworkUserNum).filter(Objects::nonNull).collect(Collectors.toSet());
            Map<String, WeworkUser> weworkUserMap = getWeworkUserMapByNums(userNums, userInfo.getCorpId());
            Set<String> contactIds = logList.stream().map(MeetingJoinQuitLog::getContactId).filter(Objects::nonNull).collect(Collectors.toSet());
            Map<String, WeworkContact> weworkContactMap = getContactMapByIds(contactIds, userInfo.getCorpId());
            // The user-num to id map is needed to look up the contact relations, so it must be
            // built before getWeworkContactRelation.
            Map<String, String> weworkUserNum2IdMap = getWeworkUserNum2IdMap(userNums);
            Map<String, WeworkContactRelation> weworkContactRelationMap = getWeworkContactRelation(userInfo.getCorpId(), contactIds,
                    weworkUserNum2IdMap);

            // 入会次数
            Set<String> bjyNums = logList.stream().map(MeetingJoinQuitLog::getBjyNumber).filter(Objects::nonNull).collect(Collectors.toSet());
            Map<String, Integer> bjyNumAndCountMap = getJoinCountByBjyNums(bjyNums, userInfo.getBizId(), reqDto.getMeetingId());
            // 转发次数
            Map<String, Integer> forwardCountMap = getForwardCountByLogs(logList, userInfo.getBizId(), reqDto.getMeetingId());
            // 渠道名称
            Set<Long> channelIds = logList.stream().filter(p -> p.getChannelId() != null && p.getChannelId() > 0).map(MeetingJoinQuitLog::getChannelId)
                    .collect(Collectors.toSet());
            Map<Long, String> channelMap = getChannelMapByIds(userInfo.getBizId(), channelIds);

            // 单独查询客户信息
            Set<String> customerStrs = logList.stream().map(MeetingJoinQuitLog::getNum).collect(Collectors.toSet());
            List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.queryCustomerByStr(bizId, meeting.getId(), customerStrs);
            // union-->MeetingCustomerInfo
            Map<String, List<MeetingCustomerInfo>> customerInfoMap = meetingCustomerInfos.stream().filter(item -> StringUtils.isNotBlank(item.getUnionId()))
                    .collect(Collectors.groupingBy(MeetingCustomerInfo::getUnionId));
            Map<String, CustomerDetailResp> customerDetailRespMap = queryCustomerDetailInfo(bizId, customerInfoMap.keySet(), customerInfoMap);
            //加密客户手机号
            boolean mobileEncrypt = settingService.getMobileEncrypt(bizId);

            for (MeetingJoinQuitLog log : logList) {
                JoinMeetingRespDto respDto = JoinMeetingRespDto
                        .buildDto(log, meeting, weworkUserMap, weworkContactMap, bjyNumAndCountMap, forwardCountMap, channelMap,
                                hasRemindSet, weworkUserNum2IdMap, weworkContactRelationMap, meetingTimeDtoMap, meetingLength,
                                customerDetailRespMap);
                // Mobile masking is applied only to rows built from join logs. Blank phone numbers
                // are left as they are.
                if (mobileEncrypt && StringUtils.isNotBlank(respDto.getCustomerPhone())) {
                    respDto.setCustomerPhone(MobileUtils.encryptMobile(respDto.getCustomerPhone()));
                }
                respDtos.add(respDto);
            }
        }
        // 外部会议通知人数
        if (CollectionUtils.isNotEmpty(detailList)) {
            Map<String, Integer> bjyNumAndCountMap = Maps.newHashMap();
            Map<String, Integer> forwardCountMap = Maps.newHashMap();
            Map<Long, String> channelMap = Maps.newHashMap();
            Map<String, List<MeetingJoinQuitLog>> hasJoinMap = Maps.newHashMap();
            Map<String, List<MeetingSendDetail>> hasRemindMap = Maps.newHashMap();
            // For UNJOIN_MEETING the rows are people who were notified but never joined. The join
            // and reminder lookups are skipped, and the row builder gets empty maps for counts,
            // channels and join status.
            if (queryType != MeetingCountType.UNJOIN_MEETING.getValue()) {
                // 判断通知人是否入会
                List<MeetingJoinQuitLog> joinQuitLogs = meetingJoinQuitLogMapper.queryLogByUserNumAndContactId(userInfo.getBizId(), reqDto.getMeetingId(),
                        detailList);
                if (CollectionUtils.isNotEmpty(joinQuitLogs)) {
                    // Groups the join logs by the same (user num, contact id) key that the row
                    // builder uses to tell whether a notified person joined.
                    hasJoinMap = joinQuitLogs.stream().collect(Collectors.groupingBy(a -> buildKey(a.getWeworkUserNum(), a.getContactId())));
                    Set<String> bjyNums = joinQuitLogs.stream().map(MeetingJoinQuitLog::getBjyNumber).filter(Objects::nonNull).collect(Collectors.toSet());
                    // 入会次数
                    bjyNumAndCountMap = getJoinCountByBjyNums(bjyNums, userInfo.getBizId(), reqDto.getMeetingId());
                    // 转发次数
                    forwardCountMap = getForwardCountByLogs(joinQuitLogs, userInfo.getBizId(), reqDto.getMeetingId());
                    Set<Long> channelIds = joinQuitLogs.stream().filter(p -> p.getChannelId() != null && p.getChannelId() > 0)
                            .map(MeetingJoinQuitLog::getChannelId).collect(Collectors.toSet());
                    // Replaces the initially empty time map so that notice rows can show join
                    // times for people who did join.
                    meetingTimeDtoMap = handleLogList(joinQuitLogs, meeting.getId());
                    channelMap = getChannelMapByIds(bizId, channelIds);
                }
                // 判断通知人是否通知
                List<MeetingSendDetail> hasRemindList = meetingSendDetailMapper.querySendListByUserNumAndContactId(userInfo.getBizId(), reqDto.getMeetingId(),
                        detailList);
                if (CollectionUtils.isNotEmpty(hasRemindList)) {
                    hasRemindMap = hasRemindList.stream().collect(Collectors.groupingBy(a -> buildKey(a.getWeworkUserNum(), a.getContactId())));
                }
            }
            Set<String> userNums = detailList.stream().map(MeetingSendDetail::getWeworkUserNum).filter(Objects::nonNull).collect(Collectors.toSet());
            Map<String, WeworkUser> weworkUserMap = getWeworkUserMapByNums(userNums, userInfo.getCorpId());
            Set<String> contactIds = detailList.stream().map(MeetingSendDetail::getContactId).filter(Objects::nonNull).collect(Collectors.toSet());
            Map<String, WeworkContact> weworkContactMap = getContactMapByIds(contactIds, userInfo.getCorpId());
            Map<String, String> weworkUserNum2IdMap = getWeworkUserNum2IdMap(userNums);
            Map<String, WeworkContactRelation> weworkContactRelationMap = getWeworkContactRelation(userInfo.getCorpId(), contactIds,
                    weworkUserNum2IdMap);

            for (MeetingSendDetail detail : detailList) {
                JoinMeetingRespDto respDto = JoinMeetingRespDto
                        .buildDto(detail, weworkUserMap, weworkContactMap, hasJoinMap, bjyNumAndCountMap, forwardCountMap, channelMap, hasRemindMap, reqDto,
                                weworkUserNum2IdMap, weworkContactRelationMap, meetingTimeDtoMap, meetingLength);
                respDtos.add(respDto);
            }
        }
        // count
        if (Objects.nonNull(reqDto.getPageDto())) {
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(respDtos.size());
        }
        return respDtos;
    }

    /**
     * Maps customerStr to customer-centre details, linked through union id. If the remote call
     * throws, the error is logged and an empty or partial map is returned, so rows are built
     * without customer details instead of failing the request.
     */
    private Map<String, CustomerDetailResp> queryCustomerDetailInfo(Long bizId, Collection<String> unionIds, Map<String, List<MeetingCustomerInfo>> customerInfoMap) {
        if (CollectionUtils.isEmpty(unionIds)) {
            log.info("bizId：{};unionIds 参数为空;", bizId, unionIds);
            return Maps.newHashMap();
        }
        Map<String, CustomerDetailResp> customerDetailRespMap = Maps.newHashMap();
        try {
            CustomerDetailReq req = new CustomerDetailReq();
            req.setBizId(bizId);
            req.setUnionIds(Lists.newArrayList(unionIds));
            List<CustomerDetailResp> customerDetailResps = customerDetailService.queryCustomerDetailInfo(req);
            for (CustomerDetailResp customerDetailResp : customerDetailResps) {
                List<MeetingCustomerInfo> customerInfos = customerInfoMap.get(customerDetailResp.getUnionId());
                if (CollectionUtils.isNotEmpty(customerInfos)) {
                    for (MeetingCustomerInfo customerInfo : customerInfos) {
                        // Every customerStr that shares this union id points to the same detail
                        // object.
                        customerDetailRespMap.put(customerInfo.getCustomerStr(), customerDetailResp);
                    }
                }
            }
        } catch (Exception e) {
            log.error("调用customerDetailService.queryCustomerDetailInfo 报错：bizId:{};param:{}", bizId, unionIds, e);
        }
        return customerDetailRespMap;
    }

    /**
     * Builds the join-time summary for each attendee, keyed by bjyNumber. It runs one queryLogList
     * call per log entry, so attendees who appear several times are queried again and the later
     * result overwrites the same key.
     */
    private Map<String, MeetingTimeDto> handleLogList(List<MeetingJoinQuitLog> logList, Long meetingId) {
        Map<String, MeetingTimeDto> meetingTimeMap = new HashMap<>();
        for (MeetingJoinQuitLog log : logList) {
            List<MeetingJoinQuitLog> queryList = meetingJoinQuitLogMapper
                    .queryLogList(log.getCorpId(), log.getRoomId(), log.getBjyNumber(), meetingId);
            if (queryList.size() > 0) {
                // 最后一个退会时间
                MeetingJoinQuitLog last = queryList.get(0);
                // 第一个加入时间
                MeetingJoinQuitLog first = queryList.get(queryList.size() - 1);
                // Sums every session's duration for this attendee. It is an int sum of the unboxed
                // getDuration values, so a null duration would fail here.
                int totalDuration = 0;
                for (MeetingJoinQuitLog L : queryList) {
                    totalDuration = totalDuration + L.getDuration();
                }
                MeetingTimeDto timeDto = new MeetingTimeDto();
                timeDto.setFirstJoinTime(first.getJoinTime());
                timeDto.setLastQuitTime(last.getQuitTime());
                timeDto.setTotalDuration(totalDuration);
                meetingTimeMap.put(first.getBjyNumber(), timeDto);
            }
        }
        log.info("handleLogList: {}", meetingTimeMap);
        return meetingTimeMap;
    }

}
