package com.syrizo.scrm.meeting.service.impl;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.MeetingType;
import com.syrizo.scrm.common.service.dto.WeworkUserDto;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjy;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.meeting.entity.MeetingRoomChatDetail;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingJoinQuitLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingReportMembersMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingRoomChatDetailMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchContactResp;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudExportChatMsgResponse;
import com.syrizo.scrm.meeting.dto.reponse.MeetingChatListResponseDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingDetailRespDto;
import com.syrizo.scrm.meeting.dto.reponse.SimpleMeetingDto;
import com.syrizo.scrm.meeting.dto.request.CustomerMeettingReq;
import com.syrizo.scrm.meeting.dto.request.ExportChatMsgRequestDto;
import com.syrizo.scrm.meeting.dto.request.MeetingAddOrModReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingChatListRequestDto;
import com.syrizo.scrm.meeting.service.BaijiacloudApiService;
import com.syrizo.scrm.meeting.service.MeetingService;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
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
    private MeetingMapper meetingMapper;

    @Autowired
    private MeetingJoinQuitLogMapper meetingJoinQuitLogMapper;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private BaijiacloudApiService baijiacloudApiService;

    @Autowired
    private MultiSelectService multiSelectService;

    @Autowired
    private MeetingReportMembersMapper meetingReportMembersMapper;

    @Autowired
    private MeetingRoomChatDetailMapper meetingRoomChatDetailMapper;

    @Autowired
    private MeetingBjyMapper meetingBjyMapper;


    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;

    /**
     * Fills the report member numbers and, where names resolve, the number-to-name pairs. Returns
     * early with nothing set when the meeting has no report members.
     */
    private void getAndSetReportWeworkUser(MeetingDetailRespDto dto, Long meetingId) {
        List<String> weworkUserNums = meetingReportMembersMapper.selectWeworkUserNumsByMeetingId(meetingId);
        if (CollectionUtils.isEmpty(weworkUserNums)) {
            return;
        }

        List<WeworkUser> weworkUsers = weworkUserMapper.queryInfoListByNums(weworkUserNums);
        // toMap throws IllegalStateException on duplicate numbers, and also on a null name because
        // HashMap.merge rejects null values.
        Map<String, String> weworkUserNum2NameMap = weworkUsers.stream()
                .collect(Collectors.toMap(WeworkUser::getNum, WeworkUser::getName));
        // The numbers are set even when no user records are found, so the names list can be absent
        // while the numbers are present.
        dto.setReportWeworkUserNums(weworkUserNums);
        if (MapUtils.isEmpty(weworkUserNum2NameMap)) {
            return;
        }

        List<WeworkUserDto> weworkUserDtos = Lists.newArrayList();
        for (String weworkUserNum : weworkUserNums) {
            WeworkUserDto weworkUserDto = new WeworkUserDto();
            weworkUserDto.setWeworkNum(weworkUserNum);
            // A number with no matching user still gets an entry, with a null name.
            weworkUserDto.setWeworkName(weworkUserNum2NameMap.get(weworkUserNum));
            weworkUserDtos.add(weworkUserDto);
        }
        dto.setReportWeworkUserDtos(weworkUserDtos);
    }


    @Override
    public List<MeetingChatListResponseDto> getChatListForMeeting(MeetingChatListRequestDto params) {
        log.info("getChatListForMeeting.params:{}", params);
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Meeting meeting = meetingMapper.queryById(user.getBizId(), user.getCorpId(), params.getMeetingId());
        // queryById is scoped to the current user's biz and corp. A null result means the meeting
        // is either missing or outside the caller's scope, and both are rejected the same way.
        Preconditions.checkArgument(meeting != null, "无权查看");
        int count = meetingRoomChatDetailMapper.queryMeetingChatListCount(user.getBizId(), params.getMeetingId(), null);
        log.info("getChatListForMeeting queryMeetingChatListCount: {}", count);
        List<MeetingChatListResponseDto> data = Lists.newArrayList();
        // Paging fields on the request's PageDto are filled only when messages exist. An empty
        // meeting returns an empty list and leaves count and curPageCount untouched.
        if (count > 0) {
            List<MeetingRoomChatDetail> result = meetingRoomChatDetailMapper.queryMeetingChatList(user.getBizId(),
                    params.getMeetingId(), null, params.getPageDto().getOffset(), params.getPageDto().getPageSize());
            log.info("getChatListForMeeting get result: {}", result);
            params.getPageDto().setCount(count);
            params.getPageDto().setCurPageCount(result.size());
            // Contact ids that are blank or "-1" are excluded. Only the remaining real external
            // contact ids are looked up in the contact table.
            Set<String> contactIds = result.stream().filter(p -> StringUtils.isNotBlank(p.getContactId()) && !"-1".equals(p.getContactId())).map(MeetingRoomChatDetail::getContactId).collect(Collectors.toSet());
            log.info("getChatListForMeeting get contactIds: {}", contactIds);
            Map<String, WeworkContact> contactMap = null;
            Map<String, WeworkUser> userMap = null;
            // Exactly one lookup map is built. If any message has a contact id, only contacts are
            // resolved and the user map stays null. The wework user numbers are resolved only when
            // no message on the page has a contact. convertPOToDto must therefore accept a null
            // map for either argument.
            if (CollectionUtils.isNotEmpty(contactIds)) {
                contactMap = getContactMap(user.getCorpId(), contactIds);
                log.info("getChatListForMeeting get contactIdMap: {}", contactMap);
            } else {
                Set<String> weworkUserNum = result.stream().filter(r -> StringUtils.isNotBlank(r.getWeworkUserNum())).map(MeetingRoomChatDetail::getWeworkUserNum).collect(Collectors.toSet());
                log.info("getChatListForMeeting By RoomId And BjyNumber get weworkUserNum: {}", weworkUserNum);
                if (CollectionUtils.isNotEmpty(weworkUserNum)) {
                    userMap = getWeworkUserMapByNums(weworkUserNum, user.getCorpId());
                }
            }
            for (MeetingRoomChatDetail source : result) {
                MeetingChatListResponseDto target = MeetingChatListResponseDto.convertPOToDto(source, contactMap, userMap);
                data.add(target);
            }
        }
        return data;
    }

    /**
     * Returns an empty map rather than null when no contacts match. It throws on duplicate contact
     * ids.
     */
    Map<String, WeworkContact> getContactMap(String corpId, Collection<String> contactIds) {
        List<WeworkContact> contacts = weworkContactMapper.selectByCorpIdAndContactIds(corpId, contactIds);
        Map<String, WeworkContact> map = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(contacts)) {
            map = contacts.stream().collect(Collectors.toMap(WeworkContact::getContactId, p -> p));
        }
        return map;
    }

    @Override
    public void syncMeetingRoomChatDetail(Meeting meeting, MeetingSetting setting) {
        Long meetingId = meeting.getId();
        String roomId = meeting.getRoomId();
        Long bizId = meeting.getBizId();
        log.info("syncMeetingRoomChatDetail meetingId:{}, roomId:{}", meetingId, roomId);
        Integer isLongTerm = 0; // 默认不是长期会议

        // The meeting defaults to not long-term. The flag from the meeting record is used only
        // when one is found for this room, biz and corp.
        MeetingBjy meetingBjy = meetingBjyMapper.getBjyMeeting(roomId, setting.getBizId(), setting.getCorpId());
        if (Objects.nonNull(meetingBjy)) {
            isLongTerm = meetingBjy.getIsLongTerm();
            log.info("syncMeetingRoomChatDetail get isLongTerm: {}", isLongTerm);
        }

        ExportChatMsgRequestDto params = new ExportChatMsgRequestDto();
        params.setRoomId(roomId);
        params.setPartnerId(setting.getBjyId());
        params.setPartnerKey(setting.getBjyKey());
        params.setPrivateDomain(setting.getDominSite());
        params.setDate("");
        // Only long-term meetings get their export narrowed to the start day, formatted as
        // yyyy-MM-dd. For all other meetings the date stays an empty string.
        if (isLongTerm == 1) {
            Date startTime = meeting.getStartTime();
            String dateStr = DateUtil.dateToDateString(startTime, "yyyy-MM-dd");
            params.setDate(dateStr);
            log.info("syncMeetingRoomChatDetail pull chat date: {}", dateStr);
        }
        log.info("syncMeetingRoomChatDetail.params:{}", params);
        List<BaijiacloudExportChatMsgResponse> result = baijiacloudApiService.exportChatMsg(params);

        log.info("syncMeetingRoomChatDetail get result: {}", result);
        if (CollectionUtils.isNotEmpty(result)) {
            Set<String> bjyNumbers = result.stream().map(BaijiacloudExportChatMsgResponse::getUserNumber).collect(Collectors.toSet());
            List<MeetingJoinQuitLog> quitLogList = meetingJoinQuitLogMapper.queryJoinQuitLogByNumbers(setting.getBizId(), bjyNumbers, meetingId);
            // Collectors.toMap throws IllegalStateException if two join/quit logs share a
            // bjyNumber. The query is expected to return at most one log per number.
            Map<String, MeetingJoinQuitLog> weworkUserMap = quitLogList.stream().collect(Collectors.toMap(MeetingJoinQuitLog::getBjyNumber, a -> a));
            log.info("syncMeetingRoomChatDetail weworkUserMap: {}", weworkUserMap);
            List<MeetingRoomChatDetail> details = Lists.newArrayList();
            Map<String, Integer> chatCountMap = Maps.newHashMap();
            // Each exported message becomes one chat-detail row. At the same time, messages are
            // counted per bjyNumber to refresh the customers' sent-message counts.
            for (BaijiacloudExportChatMsgResponse resp : result) {
                MeetingRoomChatDetail detail = buildChatDetail(meetingId, roomId, resp, setting, weworkUserMap);
                if (chatCountMap.containsKey(detail.getBjyNumber())) {
                    int count = chatCountMap.get(detail.getBjyNumber()) + 1;
                    chatCountMap.put(detail.getBjyNumber(), count);
                } else {
                    chatCountMap.put(detail.getBjyNumber(), 1);
                }
                details.add(detail);
            }
            // Message counts are written back to customer info only when the live delivery switch
            // is on. Only customers whose stored count differs are updated, so an unchanged sync
            // issues no update. Numbers with no customer record are skipped.
            if (meeting.getLiveDeliverySwitch() == 1) {
                List<MeetingCustomerInfo> customerInfos = meetingCustomerInfoMapper.queryMeetingCustomerByNumber(bizId, meetingId, chatCountMap.keySet());
                // 转成以bjyNumber为key的Map
                Map<String, MeetingCustomerInfo> customerInfoMap = customerInfos.stream().collect(Collectors.toMap(MeetingCustomerInfo::getBjyNumber, Function.identity()));
                List<MeetingCustomerInfo> updateList = Lists.newArrayList();
                chatCountMap.forEach((bjyNumber, value) -> {
                    // 获取对应的客户信息
                    MeetingCustomerInfo customerInfo = customerInfoMap.get(bjyNumber);
                    if (customerInfo != null) {
                        if (!Objects.equals(customerInfo.getSendMsgCount(), value)) {
                            // 更新发送消息数量
                            customerInfo.setSendMsgCount(value);
                            updateList.add(customerInfo);
                        }
                    }
                });
                if (CollectionUtils.isNotEmpty(updateList)) {
                    log.info("update customerinfo send msg count: {}", updateList);
                    meetingCustomerInfoMapper.batchUpdateSendMsgCount(updateList);
                }
            }
            log.info("syncMeetingRoomChatDetail details size: {}", details.size());
            if (CollectionUtils.isNotEmpty(details)) {
                // Every fetched message is inserted on each sync run. Whether repeated runs create
                // duplicate rows depends on how batchInsert handles existing records.
                meetingRoomChatDetailMapper.batchInsert(details);
                log.info("syncMeetingRoomChatDetail.params:{}, batchInsert chat detail.size:{}", params, details.size());
            }
        }
    }

    @Override
    public List<SimpleMeetingDto> getCustomerMeeting(CustomerMeettingReq params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // Customers are matched by contact id or mobile. With neither given there is nothing to
        // match, so an empty list is returned without querying.
        if (StringUtils.isBlank(params.getContactId()) && StringUtils.isBlank(params.getMobile())) {
            return Lists.newArrayList();
        }

        List<Meeting> meetings;
        // Without a page object, every matching meeting is returned unpaged.
        if (params.getPageDto() != null) {
            PageDto pageDto = params.getPageDto();
            // PageHelper pages only the query run inside doSelectPage. The total is copied back
            // into the caller's PageDto so the response carries the full count.
            Page<Meeting> page = PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize())
                    .doSelectPage(()->meetingMapper.queryCustomerJoinMeeting(userInfo.getBizId(), userInfo.getCorpId(), params.getContactId(), params.getMobile()));
            pageDto.setCount((int) page.getTotal());
            meetings = page.getResult();
        } else {
            meetings = meetingMapper.queryCustomerJoinMeeting(userInfo.getBizId(), userInfo.getCorpId(), params.getContactId(), params.getMobile());
        }

        if (CollectionUtils.isEmpty(meetings)) {
            return Lists.newArrayList();
        }

        List<Long> meetingIds = meetings.stream().map(Meeting::getId).collect(Collectors.toList());
        List<MeetingJoinQuitLog> quitLogList = meetingJoinQuitLogMapper.queryLogListBy(userInfo.getCorpId(), params.getContactId(), params.getMobile(), meetingIds);
        List<SimpleMeetingDto> result = Lists.newArrayListWithCapacity(meetings.size());
        for (Meeting meeting : meetings) {
            SimpleMeetingDto dto = new SimpleMeetingDto();
            dto.setId(meeting.getId());
            dto.setTitle(meeting.getTitle());
            dto.setStatus(meeting.getStatus());

            if (CollectionUtils.isNotEmpty(quitLogList)) {
                // The join/quit logs for all meetings were fetched in one query. Here they are
                // grouped per meeting by id, so the count and duration only cover this meeting.
                List<MeetingJoinQuitLog> logs = quitLogList.stream().filter(a -> a.getMeetingId().equals(meeting.getId())).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(logs)) {
                    dto.setJoinQuitCount(logs.size());
                    // The logs are taken to be ordered newest first. Index 0 is the latest session
                    // and supplies the quit time; the last element is the earliest session and
                    // supplies the join time. Changing the query order swaps these.
                    MeetingJoinQuitLog last = logs.get(0);
                    MeetingJoinQuitLog first = logs.get(logs.size() - 1);
                    dto.setEndTime(last.getQuitTime());
                    dto.setStartTime(first.getJoinTime());
                    // 会议总时长（秒）
                    long meetingLength = (meeting.getEndTime().getTime() - meeting.getStartTime().getTime()) / 1000;
                    log.info("getCustomerMeeting meetingLength: {}", meetingLength);
                    int totalDuration = 0;
                    for (MeetingJoinQuitLog L : logs) {
                        totalDuration += L.getDuration();
                    }
                    log.info("getCustomerMeeting totalDuration: {}", totalDuration);
                    String format = "0.0000";
                    // Ratio of time attended to meeting length. Example: 1800 s attended in a 3600
                    // s meeting gives 0.5, formatted as "0.5000". A zero-length meeting makes this
                    // a division by zero on doubles, giving Infinity or NaN rather than an
                    // exception.
                    Double percent = Double.valueOf(totalDuration) / Double.valueOf(meetingLength);
                    DecimalFormat df = new DecimalFormat(format);
                    dto.setCompletePercent(df.format(percent));
                    dto.setDuration(totalDuration);
                }
            } else {
                log.info("getCustomerMeeting quitLogList is null");
            }
            result.add(dto);
        }
        return result;
    }

    @Override
    public void supportCommerceTask(MeetingAddOrModReqDto reqDto) {
        Meeting meeting = meetingMapper.selectByPrimaryKey(reqDto.getId());
        MultiSearchContactResp multiSearchContactResp = null;
        MultiSearchContactReq multiSearchContactReq = null;
        // Only external meetings resolve a customer selection, and an empty selection is rejected
        // with a business error. The search request id is carried back onto the request so later
        // steps can refer to the same result set.
        if (MeetingType.EXTERNAL_MEETING.getValue() == reqDto.getType()) {
            multiSearchContactReq = buildMultiSearchContactReq(reqDto, LoginUtils.getCurrentUser());
            multiSearchContactResp = multiSelectService.multiSearchContact(multiSearchContactReq, true);
            if (Objects.isNull(multiSearchContactResp) || CollectionUtils.isEmpty(multiSearchContactResp.getList())) {
                log.info("根据条件multiSearchContactReq:{}未查询到客户", multiSearchContactReq);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "所选客户人数为0");
            }
            multiSearchContactReq.setRequestId(multiSearchContactResp.getRequestId());
        }
        // For non-external meetings, the search response passed here is null.
        supportMeetingCommerceTask(LoginUtils.getCurrentUser(), reqDto, meeting, multiSearchContactResp);
    }
}
