package com.syrizo.scrm.meeting.service.impl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.MeetingStatus;
import com.syrizo.scrm.common.enums.MeetingType;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.dal.meeting.dto.QueryCustomSubscribeMeetingParam;
import com.syrizo.scrm.dal.meeting.dto.QueryMeetingListParam;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingSendDetail;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSendDetailMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingShareMembersMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.meeting.dto.request.MeetingListReqDto;
import com.syrizo.scrm.meeting.service.MeetingService;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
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
    private MeetingSendDetailMapper meetingSendDetailMapper;

    
    @Autowired
    private MeetingShareMembersMapper meetingShareMembersMapper;
    @Autowired
    private UserMapper userMapper;

    
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    
    @Autowired
    private UserRoleCommonService userRoleCommonService;


    /**
     * 查询自定义份组员工可以看到的会议
     * @param user
     * @param reqDto
     * @return
     */
    List<Meeting> getSubscribeMeetingList(CurrentUserInfo user, MeetingListReqDto reqDto) {
        Set<Long> chargeUserIds = userRoleCommonService.getManageUserIds();
        List<Meeting> meetings = Lists.newArrayList();
        // No managed users means nothing is visible; an empty list is returned and the page info
        // is left untouched.
        if(CollectionUtils.isNotEmpty(chargeUserIds)) {
            List<WeworkUserInfo> users = weworkUserMapper.queryWeworkUserByUserIds(user.getCorpId(),chargeUserIds);
            // Charge users are mapped to their WeWork numbers, since send details are keyed by
            // number and not by user id.
            Set<String> chargeUserNums = users.stream().map(WeworkUser::getNum).collect(Collectors.toSet());
            //2.0 查询条件 biz, corp, keywords, updateIds, chargeUserIds, type
            QueryMeetingListParam param = constructQueryParams(user, reqDto, chargeUserIds, NumberUtils.INTEGER_TWO);
            //3.0 查询自定义分组成员通知给自己会议的id
            QueryCustomSubscribeMeetingParam queryParam = param.buildToParam();
            queryParam.setSendStatus(NumberUtils.INTEGER_ONE);
            queryParam.setWeworkContactNum(reqDto.getWeworkContactId());
            // Task number "-1" is passed as a literal, together with send status 1, so only detail
            // rows with that task number and status count as subscribed.
            queryParam.setTaskNum("-1");
            queryParam.setWeworkUserNums(chargeUserNums);
            Set<Long> subscribeMeetingIds = getSubscribeMeetingIds(queryParam);
            //4.0 设置id，查询会议列表
            if(CollectionUtils.isNotEmpty(subscribeMeetingIds)) {
                param.setMeetingIds(subscribeMeetingIds);
                //5.0 查询会议列表、查询分页
                meetings = meetingMapper.queryByConditionForChargeUsers(param);
                // The count query runs only when the page has rows, so an empty page leaves the
                // previous count in pageDto.
                if(CollectionUtils.isNotEmpty(meetings)){//不为空时，查询总条数，置分页信息
                    int count = meetingMapper.queryByConditionForChargeUsersCount(param);
                    reqDto.getPageDto().setCount(count);
                    reqDto.getPageDto().setCurPageCount(meetings.size());
                }
            }
        }
        return meetings;
    }

    /**
     * 获取负责人查看的会议列表
     * @param user
     * @param reqDto
     * @param type
     * @return
     */
    List<Meeting> getMyChargeMeetingList(CurrentUserInfo user, MeetingListReqDto reqDto, int type) {
        //1.0 查询有权限的二级账号
        Set<Long> chargeUserIds = userRoleCommonService.getManageUserIds();
        //1.5 校验数据是否为空
        List<Meeting> meetings = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(chargeUserIds)) {
            List<User> users = userMapper.getUserInfoByIds(chargeUserIds);
            // Duplicate numbers collapse in the set; users whose number is null add one null
            // entry.
            Set<String> chargeUserNums = users.stream().map(User::getNum).collect(Collectors.toSet());
            //2.0 查询条件 biz, corp, keywords, updateIds, chargeUserIds, type
            QueryMeetingListParam param = constructQueryParams(user, reqDto, chargeUserIds, type);
            //3.0 查询负责人自己(二级用户)创建或负责的会议
            Set<Long> chargeUserCreateMeetingIds = getChargeUserCreateAndUpdateMeeting(param);
            //3.5 当用户指定负责人查看数据时，判断字段是否为空，非空并且查询结果为空时，则返回空
            if(StringUtils.isNotBlank(reqDto.getUpdateName()) && CollectionUtils.isEmpty(chargeUserCreateMeetingIds)) {
                return Lists.newArrayList();
            }
            //4.0 查询分享给二级用户的会议id
            Set<Long> chargeUserShareingMeetingIds = getShareToChargeUserMeetings(user, chargeUserNums);
            //5.0 合并查询得到的会议id
            chargeUserCreateMeetingIds.addAll(chargeUserShareingMeetingIds);
            //6.0 二级用户（负责人）能够看到的所有会议id
            param.setMeetingIds(chargeUserCreateMeetingIds); //重新设置查询条件
            //7.0 查询会议列表、 分页总数
            meetings = meetingMapper.queryByConditionForChargeUsers(param);
            if(CollectionUtils.isNotEmpty(meetings)){//不为空时，查询总条数，置分页信息
                int count = meetingMapper.queryByConditionForChargeUsersCount(param);
                reqDto.getPageDto().setCount(count);
                reqDto.getPageDto().setCurPageCount(meetings.size());
            }
        }
        //8.0 设置结果
        return meetings;
    }

    /**
     * 构建查询条件 
     * @param user
     * @param reqDto
     * @param chargeUserIds
     * @param type
     * @return
     */
    QueryMeetingListParam constructQueryParams(CurrentUserInfo user, MeetingListReqDto reqDto, Set<Long> chargeUserIds, int type) {
        Set<Long> updateIds = Sets.newHashSet();
        String updateName = reqDto.getUpdateName();
        if(StringUtils.isNotBlank(updateName)) {
            updateIds = getMeetingUpdateIds(user, updateName);
            // This logs whenever a name is given, even when ids were found; an empty updateIds
            // from an unmatched name goes into the param as is.
            log.info("getChargeUserCreateAndUpdateMeeting.updateIds is empty, updateName:{}", updateName);
        }
        QueryMeetingListParam param = reqDto.convertToParams(user.getBizId(), user.getCorpId(), updateIds, chargeUserIds);
        log.info("getMyMeeting.param:{}", param);
        //设置排序规则
        if(type == NumberUtils.INTEGER_ZERO) {
            param.setOrderRule(NumberUtils.INTEGER_ZERO);
        }else if(type == NumberUtils.INTEGER_ONE){
            //查询外部会议，状态为未开始和进行中
            param.setOrderRule(NumberUtils.INTEGER_ONE);
            param.setType(MeetingType.EXTERNAL_MEETING.getValue());
            param.setStatusList(Sets.newHashSet(MeetingStatus.UN_START.getValue() ,MeetingStatus.MEETING.getValue()));
        }else if(type == NumberUtils.INTEGER_TWO){
            param.setOrderRule(NumberUtils.INTEGER_ONE);
            param.setType(MeetingType.EXTERNAL_MEETING.getValue());
        }
        return param;
    }


    /**
     * 获取自定义数据权限的二级用户可以查看的会议id
     * @param queryParam
     * @return
     */
    Set<Long> getSubscribeMeetingIds(QueryCustomSubscribeMeetingParam queryParam) {
        // A null or empty mapper result is replaced by a new empty mutable set, so callers never
        // get null here.
        Set<Long> meetingIds = meetingSendDetailMapper.queryCustomSubscribeMeetingIds(queryParam);
        return CollectionUtils.isNotEmpty(meetingIds) ? meetingIds : Sets.newHashSet();
    }
    
    /**
     * 查询二级用户自己(负责人)创建，跟进的会议id
     * @param param
     * @return
     */
    Set<Long> getChargeUserCreateAndUpdateMeeting(QueryMeetingListParam param) {
        Set<Long> meetingIds = meetingMapper.queryByConditionNoPagination(param);
        log.info("getMyMeeting.params:{}, meetingIds:{}", param, meetingIds);
        return meetingIds;
    }

    /**
     * 查询分享给二级用户的会议id
     * @param user
     * @param chargeUserNums
     * @return
     */
    Set<Long> getShareToChargeUserMeetings(CurrentUserInfo user, Set<String> chargeUserNums) {
        // Same null-to-empty rule as the subscribe lookup, which keeps the addAll in
        // getMyChargeMeetingList from failing.
        Set<Long> meetingIds = meetingShareMembersMapper.queryMyOwnMeetingIdByUserNums(user.getBizId(), user.getCorpId(), chargeUserNums);
        return CollectionUtils.isNotEmpty(meetingIds) ? meetingIds : Sets.newHashSet();
    }
    
    /**
     * 按名称查询跟进人id
     * @param user
     * @param updateName
     * @return
     */
    Set<Long> getMeetingUpdateIds(CurrentUserInfo user, String updateName) {
        // The name match can return several user ids, so every user with that name counts as a
        // follower.
        Set<Long> updateIds = null;
        updateIds = userMapper.queryIdsByName(user.getBizId(), user.getCorpId(), updateName);
        log.info("getMyMeeting: updateIds:{}", updateIds);
        return updateIds;
    }


    Map<Long, Integer> getMeetingSendMapByMeetingIds(Collection<Long> meetingIds, String weworkUserNum, String customerId,
                                                               String taskNum, Integer sendStatus) {
        // meetingIds.toString() is evaluated even when info logging is off and fails on a null
        // collection.
        log.info("getMeetingSendMapByMeetingIds: meetingIds: {}, weworkUserNum: {}, customerId: {}, taskNum: {}, sendStatus: {}",
                 meetingIds.toString(), weworkUserNum, customerId, taskNum, sendStatus);
        List<MeetingSendDetail> list = meetingSendDetailMapper.querySendDetailListByMeetingIds(meetingIds, weworkUserNum, customerId, taskNum, sendStatus);
        Map<Long, Integer> result = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(list)) {
            //会议id -> 发送状态，跳过没有发送状态的记录
            result = list.stream()
                    .filter(p -> p.getSendStatus() != null)
                    .collect(Collectors.toMap(MeetingSendDetail::getMeetingId, MeetingSendDetail::getSendStatus));
        }
        return result;
    }

}
