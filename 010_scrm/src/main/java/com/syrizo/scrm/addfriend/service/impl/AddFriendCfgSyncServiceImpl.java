/*
 * Keeps each active member's contact-way QR code in line with that member's add-friend config.
 * startAll walks every authorized corp and publishes one Kafka message per active member through
 * enqueue. sync loads or creates the member's config row and works out whether auto-accept should
 * be on right now from the enabled flag, the time window and today's add count. If a QR code
 * already exists and its recorded state already matches, only the sync time is saved. Otherwise
 * refreshQrcode runs on the qrcodeSyncThreadPool, creates or updates the contact way, and writes
 * the outcome back to the same row; syncRetryContactWay feeds failed rows back into that step.
 */
package com.syrizo.scrm.addfriend.service.impl;

import cn.mirevo.wework.sdk.api.external.ContactWayClient;
import cn.mirevo.wework.sdk.entity.external.contactway.ConfigIdResp;
import cn.mirevo.wework.sdk.entity.external.contactway.ContactWay;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.addfriend.dto.SyncQrcodeDto;
import com.syrizo.scrm.addfriend.service.AddFriendCfgSyncService;
import com.syrizo.scrm.common.enums.WeworkActiveStatusEnum;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfig;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigMapper;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.token.service.CustomizedTokenService;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.base.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class AddFriendCfgSyncServiceImpl implements AddFriendCfgSyncService {
    private static final Logger log = LoggerFactory.getLogger(AddFriendCfgSyncServiceImpl.class);
    /**
     * Produces zero-padded 24-hour "HH:mm" strings, so comparing them as strings in between gives
     * the same order as comparing the times.
     */
    private SimpleDateFormat formater = new SimpleDateFormat("HH:mm");

    /**
     * Kafka topic that enqueue publishes sync requests to.
     */
    @Value("${kafka.topic.task_add_friend_qrcode}")
    private String topic;
    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;
    @Autowired
    @Qualifier("qrcodeSyncThreadPool")
    private ExecutorService executorService;
    @Autowired
    private IdGen idGen;
    @Autowired
    private ContactWayClient contactWayClient;
    @Autowired
    private WeworkCorpMapper weworkCorpMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private WeworkContactLogMapper weworkContactLogMapper;
    @Autowired
    private AddFriendConfigMapper addFriendConfigMapper;
    @Autowired
    private CustomizedTokenService customizedTokenService;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Override
    public AddFriendConfig defaultConfig(Long bizId, String corpId, String weworkUserNum, Long operatorId) {
        AddFriendConfig addFriendConfig = new AddFriendConfig();
        addFriendConfig.setBizId(bizId);
        addFriendConfig.setCorpId(corpId);
        addFriendConfig.setWeworkUserNum(weworkUserNum);
        // 通过好友申请
        addFriendConfig.setSkipVerifyCurrentEnabled(null);
        addFriendConfig.setSkipVerifyIsEnabled(1);
        addFriendConfig.setSkipVerifyType(1);
        addFriendConfig.setSkipVerifyStartTime(null);
        addFriendConfig.setSkipVerifyEndTime(null);
        addFriendConfig.setSkipVerifyIsLimited(0);
        addFriendConfig.setSkipVerifyLimit(0);
        // 好友备注
        addFriendConfig.setRemarkIsEnabled(0);
        addFriendConfig.setRemarkIsSpecified(1);
        addFriendConfig.setRemarkUseOther(0);
        addFriendConfig.setRemarkFormat("");
        // 好友标签
        addFriendConfig.setAttachTagIsEnabled(0);
        addFriendConfig.setAttachTagIsSpecified(1);
        addFriendConfig.setAttachTagUseOther(0);
        // 欢迎语
        addFriendConfig.setWelcomeIsEnabled(0);
        addFriendConfig.setWelcomeIsSpecified(1);
        addFriendConfig.setWelcomeUseOther(0);
        addFriendConfig.setWelcomeJson(null);
        // other
        addFriendConfig.setCreateBy(operatorId);
        addFriendConfig.setCreateTime(new Date());
        addFriendConfig.setUpdateBy(operatorId);
        addFriendConfig.setUpdateTime(new Date());
        // This state is sent with the contact way, and isLimited uses it to count today's adds for
        // the member.
        addFriendConfig.setQrcodeState("AFC_$_" + idGen.getNum());
        addFriendConfig.setIsSync(0);
        // -999 marks a row whose QR code has never been set up; syncRetryContactWay skips rows
        // with this code.
        addFriendConfig.setErrorCode(-999);
        addFriendConfig.setErrorMsg("准备初始化二维码..");
        return addFriendConfig;
    }

    @Override
    public void startAll() {
        log.info("启动同步任务");
        // 当前有授权的企业
        List<WeworkCorp> corpList = weworkCorpMapper.selectAllAuthed();
        // When no corp is authorized, nothing is queued.
        if (CollectionUtils.isEmpty(corpList)) {
            log.info("当前没有授权过的企业信息，不启动同步任务。");
            return;
        }
        for (WeworkCorp corp : corpList) {
            start(corp);
        }
    }

    /**
     * Queues every active member of one corp. Inactive members are skipped and, if their QR flag
     * is on, the flag is cleared and saved first.
     */
    private void start(WeworkCorp corp) {
        Long bizId = corp.getBizId();
        String corpId = corp.getCorpId();
        log.debug("启动同步任务, bizId:{}, corpId:{}", bizId, corpId);
        List<WeworkUser> list = weworkUserMapper.queryByCorpId(corpId);
        if (CollectionUtils.isEmpty(list)) {
            log.warn("企业微信成员列表为空, corpId:{}", corpId);
            return;
        }
        // 拆分出微信号，并加入同步队列
        for (WeworkUser u : list) {
            String weworkUserId = u.getWeworkUserId();
            String weworkUserNum = u.getNum();
            WeworkActiveStatusEnum status = WeworkActiveStatusEnum.get(u.getStatus());
            if (status != WeworkActiveStatusEnum.ALREADY_ACTIVE) {
                log.warn("成员未激活, {} - {}, status:{}", corpId, weworkUserId, status);
                if (u.getEnableQrcode() == 1) {
                    u.setEnableQrcode(0);
                    weworkUserMapper.updateByPrimaryKeySelective(u);
                }
                // 未激活的成员，不去初始化二维码了
                continue;
            }
            SyncQrcodeDto dto = new SyncQrcodeDto();
            dto.setBizId(bizId);
            dto.setCorpId(corpId);
            dto.setWeworkUserId(weworkUserId);
            dto.setWeworkUserNum(weworkUserNum);
            enqueue(dto);
        }
    }

    @Override
    public void enqueue(SyncQrcodeDto params) {
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(params.getBizId() != null, "bizId is null");
        Preconditions.checkArgument(params.getCorpId() != null, "corpId is null");
        Preconditions.checkArgument(params.getWeworkUserId() != null, "weworkUserId is null");
        Preconditions.checkArgument(params.getWeworkUserNum() != null, "weworkUserNum is null");
        log.debug("加入队列. {} - {}", params.getCorpId(), params.getWeworkUserId());
        String key = params.getWeworkUserNum();
        String json = JacksonUtil.obj2Str(params);
        try {
            kafkaTemplate.send(topic, key, json);
        } catch (Exception e) {
            log.error("send kafka failed: {}\n", json, e);
        }
    }

    @Override
    public void sync(SyncQrcodeDto params) {
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(params.getBizId() != null, "bizId is null");
        Preconditions.checkArgument(params.getCorpId() != null, "corpId is null");
        Preconditions.checkArgument(params.getWeworkUserId() != null, "weworkUserId is null");
        Preconditions.checkArgument(params.getWeworkUserNum() != null, "weworkUserNum is null");

        Long bizId = params.getBizId();
        String corpId = params.getCorpId();
        String weworkUserId = params.getWeworkUserId();
        String weworkUserNum = params.getWeworkUserNum();
        log.debug("同步新好友配置. {} - {}", corpId, weworkUserId);
        AddFriendConfig addFriendConfig = getOrCreate(bizId, corpId, weworkUserId, weworkUserNum);
        // The desired skip-verify value is worked out before the shortcut, because the shortcut
        // compares against it.
        boolean skipVerify = isSkipVerify(addFriendConfig);
        if (StringUtils.isNotBlank(addFriendConfig.getQrConfigId())) {
            if (addFriendConfig.getSkipVerifyCurrentEnabled() != null) {
                boolean currentSkipVerify = addFriendConfig.getSkipVerifyCurrentEnabled() != null
                        && addFriendConfig.getSkipVerifyCurrentEnabled() != 0;
                // Example: auto-accept is enabled for 24 hours with no limit, so skipVerify is
                // true; the stored current value is 1, which gives true, so only lastSyncTime is
                // saved.
                if (skipVerify == currentSkipVerify) {
                    log.debug("二维码参数无变动，不需要修改。{} - {}", corpId, weworkUserId);
                    addFriendConfig.setLastSyncTime(new Date());
                    addFriendConfigMapper.updateByPrimaryKey(addFriendConfig);
                    return;
                }
            }
        }
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(weworkUserNum);
        // 回退配置成员依旧不能设置二维码
        if(addFriendConfig.getErrorCode() != null
                && weworkUser.getEnableQrcode() != 1){

            log.info("add friend qrcode config not update last time config error weworkUserNum: {}",weworkUserNum);
            return;
        }
        // 获取token
        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        // 企业未授权代开发自建应用
        if (StringUtils.isBlank(accessToken)) {
            log.warn("企业未授权代开发自建应用, corpId:{}", corpId);
            addFriendConfig.setIsSync(0);
            addFriendConfig.setErrorCode(-1);
            addFriendConfig.setErrorMsg("企业未授权代开发自建应用");
            addFriendConfig.setLastSyncTime(new Date());
            addFriendConfigMapper.updateByPrimaryKey(addFriendConfig);
            return;
        }
        // 执行同步
        executorService.submit(() -> {
            refreshQrcode(corpId, weworkUserId, skipVerify, addFriendConfig);
        });
    }

    @Override
    public void syncRetryContactWay(Long bizId) {
        List<AddFriendConfig> list = addFriendConfigMapper.queryFailList(bizId);
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        for (AddFriendConfig addFriendConfig : list) {
            if (addFriendConfig.getErrorCode() == -999) {
                // 排除首次配置二维码返回
                continue;
            }
            boolean skipVerify = isSkipVerify(addFriendConfig);
            // 执行同步
            executorService.submit(() -> {
                // The row stores only the member number, so the user id is looked up on the pool
                // thread before calling the API.
                String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(addFriendConfig.getWeworkUserNum());
                refreshQrcode(addFriendConfig.getCorpId(), weworkUserId, skipVerify, addFriendConfig);
            });
        }
    }

    /**
     * Looks the row up by corp and member number; when none exists it inserts defaultConfig with
     * operator -1 and returns that object.
     */
    private AddFriendConfig getOrCreate(Long bizId, String corpId, String weworkUserId, String weworkUserNum) {
        AddFriendConfig addFriendConfig = addFriendConfigMapper.getByWeworkUserUniqIndex(corpId, weworkUserNum);
        if (addFriendConfig == null) {
            log.info("新好友配置不存在，自动创建. {} - {}", corpId, weworkUserId);
            // 默认配置
            addFriendConfig = defaultConfig(bizId, corpId, weworkUserNum, -1L);
            addFriendConfigMapper.insertSelective(addFriendConfig);
        }
        return addFriendConfig;
    }

    /**
     * Creates a contact way when there is no config id, otherwise updates the existing one. Every
     * outcome ends by stamping lastSyncTime and saving the whole row.
     */
    private void refreshQrcode(String corpId, String weworkUserId, boolean skipVerify,
                               AddFriendConfig addFriendConfig) {

        try {
            if (StringUtils.isBlank(addFriendConfig.getQrConfigId())) {
                log.info("创建二维码: {} - {}, skipVerify:{}", corpId, weworkUserId, skipVerify);
                saveQrcode(weworkUserId, skipVerify, addFriendConfig);
                log.info("二维码创建成功: {} - {}, configId:{}, qrcode:{}", corpId, weworkUserId, addFriendConfig.getQrConfigId(), addFriendConfig.getQrcodeUrl());
            } else {
                log.info("更新二维码: {} - {}, skipVerify:{}", corpId, weworkUserId, skipVerify);
                updateQrcode(weworkUserId, skipVerify, addFriendConfig);
                log.info("二维码更新成功: {} - {}", corpId, weworkUserId);
            }

            // 更新
            addFriendConfig.setSkipVerifyCurrentEnabled(skipVerify ? 1 : 0);
            addFriendConfig.setIsSync(1);
            addFriendConfig.setErrorCode(0);
            addFriendConfig.setErrorMsg(null);
        } catch (WeworkException e) {
            log.error("配置二维码失败, {}, {} - {}", e.getMessage(), corpId, weworkUserId);
            addFriendConfig.setIsSync(0);
            addFriendConfig.setErrorCode(e.getErrorCode());
            addFriendConfig.setErrorMsg(e.getErrorMsg());
            // 修改二维码状态
            weworkUserMapper.updateUserQrcode(addFriendConfig.getBizId(), weworkUserId, 0);
        } catch (Exception e) {
            log.error("配置二维码失败, {} - {}", corpId, weworkUserId, e);
            addFriendConfig.setIsSync(0);
            addFriendConfig.setErrorCode(999);
            addFriendConfig.setErrorMsg("配置二维码失败，请联系客服。");
        }
        addFriendConfig.setLastSyncTime(new Date());
        addFriendConfigMapper.updateByPrimaryKey(addFriendConfig);
    }

    /**
     * Sends a new contact way for this single user and copies the returned config id and QR URL
     * onto the entity; saving happens in refreshQrcode, and API exceptions reach its catch blocks.
     */
    public void saveQrcode(String weworkUserId, boolean skipVerify, AddFriendConfig addFriendConfig) {
        ContactWay params = new ContactWay();
        params.setType(1);
        params.setScene(2);
        params.setState(addFriendConfig.getQrcodeState());
        params.setUserIds(Collections.singletonList(weworkUserId));
        params.setSkipVerify(skipVerify);
        ConfigIdResp resp = contactWayClient.create(addFriendConfig.getCorpId(), params);
        addFriendConfig.setQrConfigId(resp.getConfigId());
        addFriendConfig.setQrcodeUrl(resp.getQrCode());
    }

    /**
     * Reuses the stored config id and state and sends only the new skip-verify value; the user
     * list is not sent.
     */
    public void updateQrcode(String weworkUserId, boolean skipVerify, AddFriendConfig addFriendConfig) {
        ContactWay params = new ContactWay();
        params.setConfigId(addFriendConfig.getQrConfigId());
        params.setType(1);
        params.setScene(2);
        params.setState(addFriendConfig.getQrcodeState());
        params.setSkipVerify(skipVerify);
        // 响应内容为不必要参数。
        contactWayClient.update(addFriendConfig.getCorpId(), params);
    }

    /**
     * The checks run in order: enabled flag, then time window, then daily limit. The limit check
     * needs a database count, so it runs only when the earlier two allow auto-accept.
     */
    private boolean isSkipVerify(AddFriendConfig addFriendConfig) {
        // 是否开启自动通过
        if (addFriendConfig.getSkipVerifyIsEnabled() == 0) {
            return false;
        }
        // 是否休息时间
        if (isRestTime(addFriendConfig)) {
            return false;
        }
        // 是否达到上限
        if (isLimited(addFriendConfig)) {
            return false;
        }
        return true;
    }

    /**
     * A limit applies only when the limited flag is non-zero and the limit is positive. Adds for
     * this member and state are counted from the start of today to now. Example: limit 50 with 50
     * adds gives true, so auto-accept turns off.
     */
    private boolean isLimited(AddFriendConfig addFriendConfig) {
        // 是否限制
        if (addFriendConfig.getSkipVerifyIsLimited() == null
                || addFriendConfig.getSkipVerifyIsLimited() == 0) {
            return false;
        }
        if (addFriendConfig.getSkipVerifyLimit() == null
                || addFriendConfig.getSkipVerifyLimit() <= 0) {
            return false;
        }

        String corpId = addFriendConfig.getCorpId();
        String weworkUserNum = addFriendConfig.getWeworkUserNum();
        String state = addFriendConfig.getQrcodeState();
        Date startTime = DateUtil.getTodayStartTime();
        Date endTime = DateUtil.getDate();
        // 今日加上限制
        int count = weworkContactLogMapper.getAddCountByWeworkUserState(corpId, weworkUserNum, state,startTime,endTime);
        return count >= addFriendConfig.getSkipVerifyLimit();
    }

    private boolean isRestTime(AddFriendConfig addFriendConfig) {
        // 24小时
        if (addFriendConfig.getSkipVerifyType() == 1) {
            return false;
        }
        // 自定义
        String begin = addFriendConfig.getSkipVerifyStartTime();
        String end = addFriendConfig.getSkipVerifyEndTime();
        String now = formater.format(new Date());
        return !between(now, begin, end);
    }

    /**
     * Both ends are inclusive. Example: for 22:00~07:00, cp is positive; 23:30 is at or after
     * 22:00, so it is inside the window, while 12:00 matches neither test and is rest time.
     */
    private boolean between(String now, String begin, String end) {
        int cp = begin.compareTo(end);
        // 2个值不相等
        if (cp != 0) {
            if (cp > 0) {
                // 开始时间大于结束时间，例：08:00 ~ 07:00
                return now.compareTo(begin) >= 0 || now.compareTo(end) <= 0;
            }
            // 开始时间小于结束时间，例：08:00 ~ 22:00
            return now.compareTo(begin) >= 0 && now.compareTo(end) <= 0;
        }
        // 开始时间等于结束时间。
        return now.compareTo(begin) == 0;
    }

}
