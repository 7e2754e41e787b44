/*
 * Creates share links for a meeting, one per selected channel, and lists the links the logged-in
 * user has created. batchGenerateShareLink checks the meeting and its inputs, then hands off to
 * buildParamEncryList. For each channel, buildParamEncryList inserts a ParamEncry row with a fresh
 * number and writes a related row through meetingCusParamEncryRelService. It then calls
 * buildAndInsertShareChannelRecord, which picks the link URL and inserts a
 * MeetingShareChannelRecord. The URL comes from meetingUrlCommonService when live delivery is
 * switched on. Otherwise getMeetingChannelUrl puts the number into the meeting's stored invite
 * text and pulls a URL out of it. Every public method reads the current user from LoginUtils, so
 * each needs a logged-in context.
 */
package com.syrizo.scrm.meeting.service.impl;

import com.google.common.base.Preconditions;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.entity.MeetingShareChannelRecord;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingJoinQuitLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingShareChannelRecordMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.meeting.dto.reponse.WeworkUserMeetinChannelRespDto;
import com.syrizo.scrm.meeting.dto.request.BatchGenerateShareLinkReqDto;
import com.syrizo.scrm.meeting.service.MeetingShareChannelRecordService;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.scrm.service.MeetingCusParamEncryRelService;
import com.syrizo.scrm.service.MeetingUrlCommonService;
import com.syrizo.scrm.service.MeetingUrlService;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.apache.curator.shaded.com.google.common.collect.Maps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 会议分享渠道记录信息
 */
@Service
public class MeetingShareChannelRecordServiceImpl implements MeetingShareChannelRecordService {
    private static final Logger log = LoggerFactory.getLogger(MeetingShareChannelRecordServiceImpl.class);
    @Autowired
    private MeetingShareChannelRecordMapper meetingShareChannelRecordMapper;
    @Autowired
    private MeetingMapper meetingMapper;
    @Autowired
    private ParamEncryMapper paramEncryMapper;
    @Autowired
    private IdGen idGen;
    @Autowired
    private ChannelMapper channelMapper;
    @Autowired
    private MeetingJoinQuitLogMapper meetingJoinQuitLogMapper;
    @Autowired
    private MeetingSettingMapper meetingSettingMapper;
    @Resource
    private MeetingCusParamEncryRelService meetingCusParamEncryRelService;
    @Resource
    private MeetingUrlService meetingUrlService;
    @Resource
    private MeetingUrlCommonService meetingUrlCommonService;
    @Resource
    private MeetingBjyMapper meetingBjyMapper;
    @Resource
    private MeetingCacheService meetingCacheService;
    @Value("${baijiacloud.quickenter.url}")
    private String quickEnterUrl;
    @Override
    public void batchGenerateShareLink(BatchGenerateShareLinkReqDto dto) {
        // Each Preconditions check throws IllegalArgumentException with its message, so nothing is
        // written until every check has passed.
        Meeting meeting = meetingMapper.selectByPrimaryKey(dto.getMeetingId());
        Preconditions.checkArgument(Objects.nonNull(meeting), "会议不存在");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(dto.getChannelIds()), "请选择渠道");
        //查询已生成链接的渠道id
        Map<String, Long> channelMap = channelMapper.getIdByNums(meeting.getBizId(), dto.getChannelIds());
        // channelMap maps channel number to channel id, and only the numbers it returns get links;
        // its values are the ids used to look up existing records.
        Collection<Long> channelIds = channelMap.values();
        List<MeetingShareChannelRecord> records = meetingShareChannelRecordMapper.queryMyMeetingShareLinks(dto.getWeworkUserNum(), dto.getMeetingId(), channelIds);
        log.info("batchGenerateShareLink.reqDto:{}, records:{}", dto, records);
        // All or nothing: if even one of the requested channels already has a record for this user
        // and meeting, the whole batch is refused and no channel gets a link.
        Preconditions.checkArgument(CollectionUtils.isEmpty(records), "部分或者全部渠道已经生成渠道链接，不能重复生成");
        // The setting is looked up by the logged-in user's bizId rather than the meeting's. Only
        // its existence is checked; its contents are not used here.
        MeetingSetting meetingSetting = meetingSettingMapper.getSetting(LoginUtils.getCurrentUser().getBizId());
        Preconditions.checkArgument(Objects.nonNull(meetingSetting), "没有配置百家云直播参数，请联系企微管理员");
        //生成 param_encry数据
        buildParamEncryList(meeting, channelMap);
    }


    void buildParamEncryList(Meeting meeting, Map<String, Long> channelMap) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        // One timestamp is shared by every ParamEncry row in the batch.
        Date now = new Date();
        for (Map.Entry<String, Long> entry : channelMap.entrySet()) {
            Long channelId = entry.getValue();
            ParamEncry param = new ParamEncry();
            param.setCreateTime(now);
            //生成编号
            String num = idGen.getNum();
            param.setNum(num);
            param.setType(1);
            // Only the meeting id, the user's wework number and the channel id carry real values;
            // the other fields are fixed at "-1" and -1.
            MeetingParams mp = new MeetingParams(meeting.getId(), "-1", user.getWeworkUserNum(), "-1", NumberUtils.INTEGER_MINUS_ONE, channelId);
            param.setParams(JacksonUtil.obj2Str(mp));
            paramEncryMapper.insert(param);
            log.info("buildParamEncryList.meeting:{}, channelId:{}, param:{}", meeting, channelId, param);
            // Runs after the ParamEncry insert and passes the same num, so the related row points
            // at an existing param row.
            meetingCusParamEncryRelService.insertWhenInsertParamEncry(meeting.getBizId(), num, meeting.getId(), "-1", channelId);
            //插入到 share record list
            buildAndInsertShareChannelRecord(meeting, param, user, channelId, entry.getKey(), mp);
        }
    }

    /**
     * Builds and inserts one share record for one channel; channelNum is the map key that matches
     * channelId.
     */
    void buildAndInsertShareChannelRecord(Meeting meeting, ParamEncry param, CurrentUserInfo user, long channelId,
                                          String channelNum, MeetingParams meetingParams) {
        MeetingShareChannelRecord meetingShareChannelRecord = new MeetingShareChannelRecord();
        Date now = new Date();
        meetingShareChannelRecord.setAvatarUrl("");
        meetingShareChannelRecord.setBizId(user.getBizId());
        meetingShareChannelRecord.setChannelId(channelId);
        meetingShareChannelRecord.setChannelQrcodeUrl("");
        String meetingUrl;
        // YES.getValue() is on the left of equals, so a null switch takes the fixed-URL branch
        // instead of throwing.
        if (YnEnum.YES.getValue().equals(meeting.getLiveDeliverySwitch())){
            //获取鉴权会议链接
            meetingUrl = meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(),channelNum,meeting.getNum(),user
                            .getWeworkUserNum(),
                    false,meeting.getRoomId(),meeting.getMeetingUrl(),meeting.getLiveDeliveryAuthMode());

            //设置缓存
            try{
                meetingCacheService.setInviteChannel(user.getBizId(), channelId, channelNum);
            }catch (Exception e){
                log.error("buildAndInsertShareChannelRecord,setInviteChannel error", e);
            }
            try{
                // The meeting end time is passed to this cache write and to the next one.
                meetingCacheService.setInviteUserId(meeting.getBizId(), user.getWeworkUserNum(), meeting.getEndTime(), user.getId());
            }catch (Exception e){
                log.error("meetingCacheService,setInviteUserId error", e);
            }
            try{
                meetingCacheService.setMeetingParamWhenGenChannelInvite(meeting.getBizId(), meeting.getId(), channelId, meetingParams, meeting.getEndTime());
            }catch (Exception e){
                log.error("meetingCacheService,setMeetingParamWhenGenChannelInvite error", e);
            }
        } else {
            //使用固定url
            meetingUrl = getMeetingChannelUrl(meeting.getMeetingInfo(), param.getNum(), meeting.getInviteInfoType());
        }
        meetingShareChannelRecord.setChannelUrl(meetingUrl);
        meetingShareChannelRecord.setCorpId(user.getCorpId());
        meetingShareChannelRecord.setCreateTime(now);
        meetingShareChannelRecord.setFillWords("");
        // New records start with isDownload and status both at 0.
        meetingShareChannelRecord.setIsDownload(NumberUtils.INTEGER_ZERO);
        meetingShareChannelRecord.setMeetingId(meeting.getId());
        meetingShareChannelRecord.setNum(param.getNum());
        meetingShareChannelRecord.setStatus(NumberUtils.INTEGER_ZERO);
        meetingShareChannelRecord.setUpdateTime(now);
        meetingShareChannelRecord.setWeworkUserNum(user.getWeworkUserNum());
        meetingShareChannelRecordMapper.insert(meetingShareChannelRecord);
        log.info("buildAndInsertShareChannelRecord.meeting:{}, channelId:{}, param:{}", meeting, channelId, param);
    }

    String getMeetingChannelUrl(String meetingInfo, String encryNum, Integer inviteInfoType){
        if (StringUtils.isNotBlank(meetingInfo)){
            //取出会议链接,需要加密参数
            //判断是有无${customstr}
            if (meetingInfo.contains("&${customstr}")){
                meetingInfo = meetingInfo.replace("${customstr}", "customstr=" + encryNum);
            } else if (meetingInfo.contains("${customstr}")){
                meetingInfo = meetingInfo.replace("${customstr}", "&customstr=" + encryNum);
            }

        }
        log.info("getMeetingChannelUrl inviteInfoType : {}, meetingInfo: {}", inviteInfoType, meetingInfo);

        // inviteInfoType is unboxed here, so it must not be null. Type 1 is parsed as
        // comma-separated H5 text; any other value is parsed line by line.
        if (inviteInfoType == 1) {
            meetingInfo = handleH5MeetingInfo(meetingInfo);
        } else {
            meetingInfo = handleMeetingInfo(meetingInfo);
        }

        return meetingInfo;
    }

    /**
     * 解析会议链接数据
     */
    private String handleMeetingInfo(String input){
        // The loop keeps overwriting meetingInfo, so the result comes from the last line that
        // contains 直播链接. Text without that marker is returned unchanged.
        String meetingInfo = input;
        if(meetingInfo.contains("直播链接")){
            // Splits on both "\n" and "\r\n" line endings.
            String[] infoList = meetingInfo.split("\\r?\\n");
            for (String info:infoList) {
                if(info.contains("直播链接")){
                    meetingInfo = getUrlFromString(info);
                }
            }
        }
        log.info("handleMeetingInfo meetingInfo : {}", meetingInfo);
        return meetingInfo;
    }

    /**
     * 解析连接数据
     */
    private String handleH5MeetingInfo(String input){
        String meetingInfo = input;
        if(meetingInfo.contains("link")){
            String[] infoList = meetingInfo.split(",");
            for (String info:infoList) {
                if(info.contains("link")){
                    meetingInfo = getUrlFromString(info);
                }
            }
        }
        log.info("handleH5MeetingInfo meetingInfo : {}", meetingInfo);
        return meetingInfo;
    }


    private static String getUrlFromString(String data) {
        String regex = "(https?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]";
        Pattern p = Pattern.compile(regex);
        Matcher matcher =  p.matcher(data);
        if (matcher.find()){
            return  matcher.group();
        }
        return data;
    }


    /**
     * Passes null as the channel filter to fetch all of the user's records for the meeting. The
     * result is a Set of distinct channel ids, or an empty List when there are no records.
     */
    @Override
    public Collection<Long> getWeworkUserMeetingChannelIds(long meetingId) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        List<MeetingShareChannelRecord> records = meetingShareChannelRecordMapper.queryMyMeetingShareLinks(user.getWeworkUserNum(), meetingId, null);
        if (CollectionUtils.isNotEmpty(records)) {
            return records.stream().map(MeetingShareChannelRecord::getChannelId).collect(Collectors.toSet());
        } else {
            return Lists.newArrayList();
        }
    }

    /**
     * Returns one DTO per share record. It adds the channel name when the channel is found, and
     * the count from the join/quit log for that meeting and channel.
     */
    @Override
    public List<WeworkUserMeetinChannelRespDto> queryWeworkUserMeetingChannels(long meetingId) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Long bizId = user.getBizId();
        List<MeetingShareChannelRecord> records = meetingShareChannelRecordMapper.queryMyMeetingShareLinks(user.getWeworkUserNum(), meetingId, null);
        if (CollectionUtils.isEmpty(records)) {
            return Collections.emptyList();
        }
        // Fetches all channels in one batch query, so the loop below only does map lookups for
        // names.
        Map<Long, Channel> channelMap = getChannelMap(bizId, records);
        List<WeworkUserMeetinChannelRespDto> result = Lists.newArrayList();
        for (MeetingShareChannelRecord meetingShareChannelRecord : records) {
            WeworkUserMeetinChannelRespDto dto = convertToDto(meetingShareChannelRecord);
            Channel channel = channelMap.get(meetingShareChannelRecord.getChannelId());
            if (channel != null) {
                dto.setChannelName(channel.getName());
            }
            // One count query runs per record. The count must be non-null, since intValue is
            // called on it.
            Long count = meetingJoinQuitLogMapper.queryCountByChannelId(meetingId, meetingShareChannelRecord.getChannelId());
            log.info("queryWeworkUserMeetingChannels count : {}, meetingId: {}, channelId: {}", count, meetingId, meetingShareChannelRecord.getChannelId());
            dto.setCount(count.intValue());
            result.add(dto);
        }
        return result;
    }

    /**
     * Dates become epoch milliseconds, so createTime and updateTime must be set.
     */
    WeworkUserMeetinChannelRespDto convertToDto(MeetingShareChannelRecord meetingShareChannelRecord) {
        WeworkUserMeetinChannelRespDto dto = new WeworkUserMeetinChannelRespDto();
        dto.setChannelId(meetingShareChannelRecord.getChannelId());
        dto.setCreateTime(meetingShareChannelRecord.getCreateTime().getTime());
        dto.setUpdateTime(meetingShareChannelRecord.getUpdateTime().getTime());
        dto.setMeetingId(meetingShareChannelRecord.getMeetingId());
        // The stored URL is parsed again with handleMeetingInfo. A plain URL passes through
        // unchanged, while text still holding 直播链接 is reduced to its URL.
        String channelUrl = handleMeetingInfo(meetingShareChannelRecord.getChannelUrl());
        dto.setMeetingUrl(channelUrl);
        dto.setParamNum(meetingShareChannelRecord.getNum());
        return dto;
    }

    /**
     * Collectors.toMap throws IllegalStateException on duplicate keys, so the channel ids returned
     * must be unique. When no channels come back, an empty map is returned.
     */
    Map<Long, Channel> getChannelMap(Long bizId, List<MeetingShareChannelRecord> records) {
        Set<Long> channelIds = records.stream().map(MeetingShareChannelRecord::getChannelId).collect(Collectors.toSet());
        List<Channel> channels = channelMapper.queryChannels(bizId, channelIds);
        return CollectionUtils.isNotEmpty(channels) ? channels.stream().collect(Collectors.toMap(Channel::getId, p -> p)) :
                Maps.newHashMap();
    }
}
