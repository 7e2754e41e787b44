/*
 * Caches meeting-related lookups in Redis, either as plain strings or as fastjson JSON, under keys
 * built from the templates below. Each kind of entry has a setter and a getter. Most getters read
 * the key, parse the value, and log and return null when the value is blank or unparsable. Only
 * getMeetingByNum falls back to the database, and it repopulates the cache on the pool thread.
 * Entries tied to a meeting expire a number of hours after the meeting's end time; app ids,
 * meeting settings and channel ids are written without expiry. The init methods bulk-load one
 * business, or every business when bizId is null, by passing mapper rows to the matching setter.
 */
package com.syrizo.scrm.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.trace.utils.TraceIdUtils;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class MeetingCacheServiceImpl implements MeetingCacheService {
    /**
     * The logger is looked up by the name meetingCacheLog rather than by class. It is also handed
     * to every StopWatchDto, so timing output goes to the same log.
     */
    private static final Logger log = LoggerFactory.getLogger("meetingCacheLog");

    @Resource
    private StringRedisTemplate stringRedisTemplate;
    @Resource
    private MeetingMapper meetingMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Resource
    private MeetingSettingMapper meetingSettingMapper;
    @Resource
    private OfficialAccountMapper officialAccountMapper;
    @Resource
    private ChannelMapper channelMapper;
    /**
     * Used only to resolve a business's corpId when setInviteUserId must look up a user id itself.
     */
    @Resource
    private BusinessCustomerMapper businessCustomerMapper;

    /**
     * redis中：
     * 1、meetingNum -> meeting
     * 2、bizId -> appId(official_account)
     * 3、bizId -> meeting_setting
     * 4、bizId+weworkUserNum（邀约人员企微账号） -> userId（crm用户）
     * 5、bizId+channelNum -> channelId（渠道ID）
     * 6、bizId+appId+meetingId+openId+unionId+channelId(可选) -> MeetingCustomerParamEncryRelation（会议参数building）
     * 7、bizId+meetingId+channelId -> MeetingParams（会议参数）
     * 8、bizId+meetingId+unionId -> paramEncry（会议参数）
     */

    private static final String CACHE_MEETING_KEY = "meetingCache:meeting:{0}";
    /**
     * MessageFormat renders Number arguments with the default locale's grouping, so a bizId of
     * 12345 becomes 12,345 in an English locale. Setter and getter keys still match because each
     * pair fills the same template with the same argument types in the same order.
     */
    private static final String CACHE_OFFICIAL_KEY = "meetingCache:official:{0}";
    private static final String CACHE_MEETING_SETTING_KEY = "meetingCache:meetingSetting:{0}";
    private static final String CACHE_INVITE_KEY = "meetingCache:meetingInvite:{0}:{1}";
    private static final String CACHE_CHANNEL_KEY = "meetingCache:meetingChannel:{0}:{1}";
    private static final String CACHE_ENCRY_RELATION_KEY = "meetingCache:encryRelation:{0}:{1}:{2}:{3}:{4}:{5}";
    private static final String CACHE_CHANNEL_MEETING_PARAMS_KEY = "meetingCache:channelMeetingParams:{0}:{1}:{2}";
    private static final String CACHE_INVITE_MEETING_PARAMS_KEY = "meetingCache:inviteMeetingParams:{0}:{1}:{2}";

    /**
     * Sizes the pool from the CPU count, read once when the bean is created.
     */
    private final int size = Runtime.getRuntime().availableProcessors();
    /**
     * Extra threads beyond the core count start only once the 1024-slot queue is full. With 4
     * CPUs, 4 threads run while up to 1024 writes wait, then up to 8 threads run. CallerRunsPolicy
     * then makes the submitting request thread do the cache write itself, so writes are slowed
     * down rather than dropped.
     */
    private final ExecutorService threadPool = new ThreadPoolExecutor(size, size * 2, 10, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(1024), new NamedThreadFactory("meetingCacheService"), new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Runs after injection, so the pool is registered with the monitor once per bean instance.
     */
    @PostConstruct
    public void init() {
        ThreadPoolMonitorUtils.addToMonitor(threadPool);
    }

    /**
     * 计算会议缓存超时时间为当前至会议结束时间后3小时
     */
    private long calMeetingCacheTimeoutHours(Date meetingEndTime) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(meetingEndTime);
        calendar.add(Calendar.HOUR_OF_DAY, 3);
        long timeout = (calendar.getTime().getTime() - new Date().getTime()) / 1000 / 3600L;
        // Zero or negative means the window has passed or is under an hour; the fallback keeps the
        // Redis TTL positive.
        if (timeout <= 0) {
            timeout = 3L;
        }
        return timeout;
    }

    @Override
    public void setMeetingCache(Meeting meeting) {
        StopWatchDto stopWatchDto = new StopWatchDto("setMeetingCache", true, log);
        stopWatchDto.start("setCache");
        // The key uses the meeting's num, the same value getMeetingByNum is called with, so a
        // write-back lands on the key that missed.
        String key = MessageFormat.format(CACHE_MEETING_KEY, meeting.getNum());
        long timeoutHours = calMeetingCacheTimeoutHours(meeting.getEndTime());
        log.info("setMeetingCache,key:{},timeoutHours:{},meeting:{}", key, timeoutHours, meeting);
        stringRedisTemplate.opsForValue().set(key, JSONObject.toJSONString(meeting), timeoutHours, TimeUnit.HOURS);
        stopWatchDto.stop();
        stopWatchDto.print();
    }

    @Override
    public Meeting getMeetingByNum(String meetingNum) {
        log.info("getMeetingByNum,meetingNum:{}", meetingNum);
        StopWatchDto stopWatchDto = new StopWatchDto("getMeetingByNum", true, log);
        stopWatchDto.start("getFromCache");
        String key = MessageFormat.format(CACHE_MEETING_KEY, meetingNum);
        String meetingJson = stringRedisTemplate.opsForValue().get(key);
        stopWatchDto.stop();
        Meeting meeting = null;
        if (StringUtils.isNotBlank(meetingJson)) {
            try {
                meeting = JSONObject.parseObject(meetingJson, Meeting.class);
            } catch (Exception e) {
                log.error("getMeetingByNum,parse meeting error", e);
            }
        }
        if (meeting == null) {
            log.info("getMeetingByNum,从缓存中未查询到meeting,meetingNum:{}", meetingNum);
            stopWatchDto.start("getFromDB");
            meeting = selectByNum(meetingNum);
            // The lambda needs an effectively final reference, and meeting is reassigned above.
            Meeting finalMeeting = meeting;
            // The trace id is read on the request thread and set inside the task, so the worker's
            // log lines carry the same trace as this request.
            String traceId = TraceIdUtils.getTraceId();
            threadPool.submit(() -> {
                TraceIdUtils.setTraceId(traceId);
                try {
                    setMeetingCache(finalMeeting);
                } catch (Exception e) {
                    log.error("getMeetingByNum,setMeetingCache error", e);
                }
            });
            stopWatchDto.stop();
        }
        log.info("getMeetingByNum,meetingNum:{},meeting:{}", meetingNum, meeting);
        stopWatchDto.print();
        return meeting;
    }

    @Override
    public void setOfficialAppId(Long bizId, String latestAuthorizedAppId) {
        StopWatchDto stopWatchDto = new StopWatchDto("setOfficialAppId", true, log);
        stopWatchDto.start("setCache");
        log.info("setOfficialAppId,bizId:{},latestAuthorizedAppId:{}", bizId, latestAuthorizedAppId);
        // A null app id is stored as an empty string. getOfficialAppId then returns that empty
        // string and logs it as a miss, while an absent key returns null.
        if (latestAuthorizedAppId == null){
            latestAuthorizedAppId = "";
        }
        String key = MessageFormat.format(CACHE_OFFICIAL_KEY, bizId);
        // Written with no TTL, so the entry lasts until overwritten or removed elsewhere.
        stringRedisTemplate.opsForValue().set(key, latestAuthorizedAppId);
        stopWatchDto.stop();
        stopWatchDto.print();
    }

    @Override
    public String getOfficialAppId(Long bizId) {
        log.info("getOfficialAppId,bizId:{}", bizId);
        StopWatchDto stopWatchDto = new StopWatchDto("getOfficialAppId", true, log);
        stopWatchDto.start("getFromCache");
        String key = MessageFormat.format(CACHE_OFFICIAL_KEY, bizId);
        String appId = stringRedisTemplate.opsForValue().get(key);
        stopWatchDto.stop();
        if (StringUtils.isBlank(appId)) {
            log.info("getOfficialAppId,从缓存中未查询到appId,bizId:{}", bizId);
        }
        stopWatchDto.print();
        return appId;
    }

    @Override
    public void setMeetingSetting(Long bizId, MeetingSetting meetingSetting) {
        log.info("setMeetingSetting,bizId:{},meetingSetting:{}", bizId, meetingSetting);
        StopWatchDto stopWatchDto = new StopWatchDto("setMeetingSetting", true, log);
        stopWatchDto.start("setCache");
        String key = MessageFormat.format(CACHE_MEETING_SETTING_KEY, bizId);
        // No TTL. Passing a null meetingSetting serialises to JSON null, which parses back to null
        // in the getter.
        stringRedisTemplate.opsForValue().set(key, JSONObject.toJSONString(meetingSetting));
        stopWatchDto.stop();
        stopWatchDto.print();
    }

    @Override
    public MeetingSetting getMeetingSetting(Long bizId) {
        log.info("getMeetingSetting,bizId:{}", bizId);
        StopWatchDto stopWatchDto = new StopWatchDto("getMeetingSetting", true, log);
        stopWatchDto.start("getFromCache");
        String key = MessageFormat.format(CACHE_MEETING_SETTING_KEY, bizId);
        MeetingSetting meetingSetting = null;
        String meetingSettingJson = stringRedisTemplate.opsForValue().get(key);
        stopWatchDto.stop();
        if (StringUtils.isNotBlank(meetingSettingJson)) {
            try {
                meetingSetting = JSONObject.parseObject(meetingSettingJson, MeetingSetting.class);
            } catch (Exception e) {
                log.error("getMeetingSetting,parse error", e);
            }
        }
        if (meetingSetting == null) {
            log.info("getMeetingSetting,从缓存中未查询到meetingSetting,bizId:{}", bizId);
        }
        stopWatchDto.print();
        return meetingSetting;
    }

    @Override
    public void setInviteUserId(Long bizId, String weworkUserNum, Date meetingEndTime, Long userId) {
        log.info("setInviteUserId,bizId:{},weworkUserNum:{},meetingEndTime:{},userId:{}", bizId, weworkUserNum, meetingEndTime, userId);
        StopWatchDto stopWatchDto = new StopWatchDto("setInviteUserId", true, log);
        String key = MessageFormat.format(CACHE_INVITE_KEY, bizId, weworkUserNum);
        if (userId == null) {
            userId = -1L;
            stopWatchDto.start("queryUserIdByWeworkNums");
            // The business's corpId is passed to the mapper along with a single-element list. The
            // result is keyed by wework num, so only this num's entry is read.
            Map<String, Long> map = weworkUserMapper.queryUserIdByWeworkNums(businessCustomerMapper.getCorpIdById(bizId), Lists.newArrayList(weworkUserNum));
            stopWatchDto.stop();
            // The containsKey check matters because the map may hold no entry for this num.
            // Without a match, the -1 set above is what gets cached.
            if (!map.isEmpty() && map.containsKey(weworkUserNum)) {
                userId = map.get(weworkUserNum);
            }
        }

        stopWatchDto.start("setCache");
        long timeoutHours = calMeetingCacheTimeoutHours(meetingEndTime);
        stringRedisTemplate.opsForValue().set(key, String.valueOf(userId), timeoutHours, TimeUnit.HOURS);
        stopWatchDto.stop();
        stopWatchDto.print();
    }

    @Override
    public Long getInviteUserId(Long bizId, String weworkUserNum) {
        log.info("getInviteUserId,bizId:{},weworkUserNum:{}", bizId, weworkUserNum);
        String key = MessageFormat.format(CACHE_INVITE_KEY, bizId, weworkUserNum);
        Long userId = null;
        StopWatchDto stopWatchDto = new StopWatchDto("getInviteUserId", true, log);
        stopWatchDto.start("getFromCache");
        String userIdString = stringRedisTemplate.opsForValue().get(key);
        stopWatchDto.stop();
        if (StringUtils.isNotBlank(userIdString)) {
            try {
                userId = Long.valueOf(userIdString);
            } catch (Exception e) {
                log.error("getInviteUserId parse error", e);
            }
        }
        if (userId == null) {
            log.info("getInviteUserId,从缓存中未查询到userId,bizId:{},weworkUserNum:{}", bizId, weworkUserNum);
        }
        stopWatchDto.print();
        return userId;
    }

    @Override
    public void setInviteChannel(Long bizId, Long channelId, String channelNum) {
        log.info("setInviteChannel,bizId:{},channelId:{},channelNum:{}", bizId, channelId, channelNum);
        StopWatchDto stopWatchDto = new StopWatchDto("setInviteChannel", true, log);
        stopWatchDto.start("setCache");
        String key = MessageFormat.format(CACHE_CHANNEL_KEY, bizId, channelNum);
        stringRedisTemplate.opsForValue().set(key, String.valueOf(channelId));
        stopWatchDto.stop();
        stopWatchDto.print();
    }

    @Override
    public Long getInviteChannel(Long bizId, String channelNum) {
        log.info("getInviteChannel,bizId:{},channelNum:{}", bizId, channelNum);
        StopWatchDto stopWatchDto = new StopWatchDto("getInviteChannel", true, log);
        Long channelId = null;
        String key = MessageFormat.format(CACHE_CHANNEL_KEY, bizId, channelNum);
        stopWatchDto.start("getFromCache");
        String channelIdString = stringRedisTemplate.opsForValue().get(key);
        stopWatchDto.stop();
        if (StringUtils.isNotBlank(channelIdString)) {
            try {
                channelId = Long.valueOf(channelIdString);
            } catch (Exception e) {
                log.error("getInviteChannel,parse error", e);
            }
        }
        if (channelId == null) {
            log.info("getInviteChannel,从缓存中未查询到channelId,bizId:{},channelNum:{}", bizId, channelNum);
        }
        stopWatchDto.print();
        return channelId;
    }

    @Override
    public void setParamEncryRelation(MeetingCustomerParamEncryRelation relation, Date meetingEndTime) {
        log.info("setParamEncryRelation,relation:{},meetingEndTime:{}", relation, meetingEndTime);
        StopWatchDto stopWatchDto = new StopWatchDto("setParamEncryRelation", true, log);
        stopWatchDto.start("setCache");
        String key = MessageFormat.format(CACHE_ENCRY_RELATION_KEY, relation.getBizId(), relation.getAppId(),
                relation.getMeetingId(), relation.getOpenId(), relation.getUnionId(), relation.getChannelId() == null ? 0L : relation.getChannelId());
        long timeoutHours = calMeetingCacheTimeoutHours(meetingEndTime);
        stringRedisTemplate.opsForValue().set(key, JSONObject.toJSONString(relation), timeoutHours, TimeUnit.HOURS);
        stopWatchDto.stop();
        stopWatchDto.print();
    }

    @Override
    public MeetingCustomerParamEncryRelation getParamEncryRelation(Long bizId, Long meetingId, String appId, String openId, String unionId, Long channelId) {
        log.info("getParamEncryRelation,bizId:{},meetingId:{},appId:{},openId:{},unionId:{},channelId:{}", bizId, meetingId, appId, openId, unionId, channelId);
        StopWatchDto stopWatchDto = new StopWatchDto("getParamEncryRelation", true, log);
        stopWatchDto.start("getCache");
        // A null channelId is written into the key as 0, in the same way as the setter maps a
        // null relation.getChannelId(), so no channel and channel 0 share one entry.
        String key = MessageFormat.format(CACHE_ENCRY_RELATION_KEY, bizId, appId, meetingId, openId, unionId, channelId == null ? 0L : channelId);
        String encryRelationString = stringRedisTemplate.opsForValue().get(key);
        stopWatchDto.stop();
        MeetingCustomerParamEncryRelation relation = null;
        if (StringUtils.isNotBlank(encryRelationString)) {
            try {
                relation = JSONObject.parseObject(encryRelationString, MeetingCustomerParamEncryRelation.class);
            } catch (Exception e) {
                log.error("getParamEncryRelation parse error", e);
            }
        } else {
            log.info("getParamEncryRelation,从缓存中未查询到MeetingCustomerParamEncryRelation,bizId:{},meetingId:{},appId:{},openId:{},unionId:{},channelId:{}", bizId, meetingId, appId, openId, unionId, channelId);
        }
        stopWatchDto.print();
        return relation;
    }

    @Override
    public void setMeetingParamWhenGenChannelInvite(Long bizId, Long meetingId, Long channelId, MeetingParams meetingParams, Date meetingEndTime) {
        log.info("setMeetingParamWhenGenChannelInvite,bizId:{},meetingId:{},channelId:{},meetingEndTime:{},meetingParams:{}", bizId, meetingId, channelId, meetingEndTime, meetingParams);
        String key = MessageFormat.format(CACHE_CHANNEL_MEETING_PARAMS_KEY, bizId, meetingId, channelId);
        long timeoutHours = calMeetingCacheTimeoutHours(meetingEndTime);
        StopWatchDto stopWatchDto = new StopWatchDto("setMeetingParamWhenGenChannelInvite", true, log);
        stopWatchDto.start("setCache");
        stringRedisTemplate.opsForValue().set(key, JSONObject.toJSONString(meetingParams), timeoutHours, TimeUnit.HOURS);
        stopWatchDto.stop();
        stopWatchDto.print();
    }

    @Override
    public MeetingParams getMeetingParamByChannel(Long bizId, Long meetingId, Long channelId) {
        log.info("getMeetingParamByChannel,bizId:{},meetingId:{},channelId:{}", bizId, meetingId, channelId);
        StopWatchDto stopWatchDto = new StopWatchDto("getParamEncryRelation", true, log);
        stopWatchDto.start("getCache");
        String key = MessageFormat.format(CACHE_CHANNEL_MEETING_PARAMS_KEY, bizId, meetingId, channelId);
        MeetingParams meetingParams = null;
        String meetingParamsString = stringRedisTemplate.opsForValue().get(key);
        stopWatchDto.stop();
        if (StringUtils.isNotBlank(meetingParamsString)) {
            try {
                meetingParams = JSONObject.parseObject(meetingParamsString, MeetingParams.class);
            } catch (Exception e) {
                log.error("getMeetingParamByChannel parse error", e);
            }
        } else {
            log.info("getMeetingParamByChannel,从缓存中未查询到meetingParams,bizId:{},meetingId:{},channelId:{}", bizId, meetingId, channelId);
        }
        stopWatchDto.print();
        return meetingParams;
    }

    @Override
    public void setMeetingParamWhenSidebarGenInvite(Long bizId, Long meetingId, String unionId, ParamEncry paramEncry, Date meetingEndTime) {
        log.info("setMeetingParamWhenSidebarGenInvite,bizId:{},meetingId:{},unionId:{},meetingEndTime:{},paramEncry:{}", bizId, meetingId, unionId, meetingEndTime, paramEncry);
        // A blank unionId skips the write entirely. A later getMeetingParamBySidebarInvite with
        // the same blank id therefore always misses.
        if (StringUtils.isBlank(unionId)) {
            return;
        }
        StopWatchDto stopWatchDto = new StopWatchDto("setMeetingParamWhenSidebarGenInvite", true, log);
        String key = MessageFormat.format(CACHE_INVITE_MEETING_PARAMS_KEY, bizId, meetingId, unionId);
        long timeoutHours = calMeetingCacheTimeoutHours(meetingEndTime);
        stopWatchDto.start("setCache");
        stringRedisTemplate.opsForValue().set(key, JSONObject.toJSONString(paramEncry), timeoutHours, TimeUnit.HOURS);
        stopWatchDto.stop();
        stopWatchDto.print();
    }

    @Override
    public ParamEncry getMeetingParamBySidebarInvite(Long bizId, Long meetingId, String unionId) {
        log.info("getMeetingParamBySidebarInvite,bizId:{},meetingId:{},unionId:{}", bizId, meetingId, unionId);
        String key = MessageFormat.format(CACHE_INVITE_MEETING_PARAMS_KEY, bizId, meetingId, unionId);
        StopWatchDto stopWatchDto = new StopWatchDto("getMeetingParamBySidebarInvite", true, log);
        stopWatchDto.start("getCache");
        String paramEncryString = stringRedisTemplate.opsForValue().get(key);
        stopWatchDto.stop();
        ParamEncry paramEncry = null;
        if (StringUtils.isNotBlank(paramEncryString)) {
            try {
                paramEncry = JSONObject.parseObject(paramEncryString, ParamEncry.class);
            } catch (Exception e) {
                log.error("getMeetingParamBySidebarInvite parse error", e);
            }
        } else {
            log.info("getMeetingParamBySidebarInvite,从缓存中未查询到paramEncry,bizId:{},meetingId:{},unionId:{}", bizId, meetingId, unionId);
        }
        stopWatchDto.print();
        return paramEncry;
    }

    /**
     * Builds a probe entity with only num set and hands it to the mapper's selectOne. The result
     * may be null, and getMeetingByNum returns that null to its caller.
     */
    private Meeting selectByNum(String meetingNum) {
        Meeting select = new Meeting();
        select.setNum(meetingNum);
        return meetingMapper.selectOne(select);
    }

    @Override
    public void initMeetingSetting(Long bizId) {
        log.info("initMeetingSetting,bizId:{}", bizId);
        MeetingSetting select = new MeetingSetting();
        select.setIsDeleted(NumberUtils.INTEGER_ZERO);
        if (bizId != null) {
            select.setBizId(bizId);
        }
        List<MeetingSetting> meetingSettings = meetingSettingMapper.select(select);
        for (MeetingSetting meetingSetting : meetingSettings) {
            setMeetingSetting(meetingSetting.getBizId(), meetingSetting);
        }
        log.info("initMeetingSetting,done");
    }

    @Override
    public void initOfficialAppId(Long bizId) {
        log.info("initOfficialAppId,bizId:{}", bizId);
        // For a single business, a blank app id is skipped and any existing entry stays. The
        // all-business branch passes every row, and setOfficialAppId turns a null app id into an
        // empty string.
        if (bizId != null) {
            String appId = officialAccountMapper.queryLatestAppIdByBizId(bizId);
            if (StringUtils.isNotBlank(appId)) {
                setOfficialAppId(bizId, appId);
            }
        } else {
            List<OfficialAccount> officialAccounts = officialAccountMapper.queryAllBizLatestAppId();
            for (OfficialAccount officialAccount : officialAccounts) {
                setOfficialAppId(officialAccount.getBizId(), officialAccount.getAppId());
            }
        }
        log.info("initOfficialAppId,done");
    }

    @Override
    public void initChannelId(Long bizId) {
        log.info("initChannelId,bizId:{}", bizId);
        Channel select = new Channel();
        select.setIsDeleted(NumberUtils.INTEGER_ZERO);
        if (bizId != null) {
            select.setBizId(bizId);
        }
        List<Channel> channelList = channelMapper.select(select);
        for (Channel channel : channelList) {
            setInviteChannel(channel.getBizId(), channel.getId(), channel.getNum());
        }
        log.info("initChannelId,done");
    }

    @Override
    public void initInviteUserId(Long bizId, String timeoutTime) {
        log.info("initInviteUserId,timeoutTime:{},bizId:{}", timeoutTime, bizId);
        List<WeworkUser> weworkUsers = weworkUserMapper.queryAllUserIdByWeworkNums(bizId);
        if (CollectionUtils.isEmpty(weworkUsers)) {
            log.info("initInviteUserId,weworkUsers isEmpty");
            return;
        }
        Date timeout = DateUtil.getDate(timeoutTime, "yyyy-MM-dd HH:mm:ss");
        for (WeworkUser weworkUser : weworkUsers) {
            String weworkUserNum = weworkUser.getNum();
            // Rows without a wework num are skipped, because the num is part of the cache key.
            if (StringUtils.isBlank(weworkUserNum)) {
                continue;
            }
            // A row with a null userId makes setInviteUserId query the database for that user.
            // This costs one extra lookup per such row, and -1 is cached if nothing matches.
            Long userId = weworkUser.getUserId();
            // The key uses the row's own bizId, not the argument, so each user is cached under the
            // business the row belongs to.
            Long weworkUserBizId = weworkUser.getBizId();
            setInviteUserId(weworkUserBizId, weworkUserNum, timeout, userId);
        }
        log.info("initInviteUserId,缓存数据,size:{},done", weworkUsers.size());
    }
}
