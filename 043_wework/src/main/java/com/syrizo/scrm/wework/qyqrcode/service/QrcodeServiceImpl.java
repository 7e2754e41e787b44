/*
 * Records QR-code generation tasks, each with one sub-task per state string, and publishes every
 * affected sub-task's state to one configured Kafka topic. Publishing happens on creation, when a
 * task's auto-pass setting changes, and on deletion; the last two first reset the sub-tasks'
 * isSync flag to 0. Welcome text, tags and add-friend remarks are written straight onto sub-task
 * rows matched by corp and state, and nothing is published for them. genQrcode skips the task
 * tables and calls the contact-way client synchronously for a single user.
 */
package com.syrizo.scrm.wework.qyqrcode.service;

import cn.mirevo.wework.sdk.api.external.ContactWayClient;
import cn.mirevo.wework.sdk.entity.external.contactway.ConfigIdResp;
import cn.mirevo.wework.sdk.entity.external.contactway.ContactWay;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.service.QrCodeService;
import com.syrizo.scrm.common.service.dto.AddFriendRemarkConfigDto;
import com.syrizo.scrm.common.service.dto.AddQrcodeDto;
import com.syrizo.scrm.common.service.dto.AutoPassReq;
import com.syrizo.scrm.common.service.dto.FriendWelcomeDto;
import com.syrizo.scrm.common.service.dto.QrConfigDto;
import com.syrizo.scrm.common.service.dto.TagConfigDto;
import com.syrizo.scrm.common.service.dto.WelcomeConfigDto;
import com.syrizo.scrm.common.service.dto.req.qrcode.GenQrcodeReq;
import com.syrizo.scrm.common.service.dto.resp.qrcode.GenQrcodeResp;
import com.syrizo.scrm.dal.qyqrcodetask.entity.QyQrcodeSubTask;
import com.syrizo.scrm.dal.qyqrcodetask.entity.QyQrcodeTask;
import com.syrizo.scrm.dal.qyqrcodetask.mapper.QyQrcodeSubTaskMapper;
import com.syrizo.scrm.dal.qyqrcodetask.mapper.QyQrcodeTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class QrcodeServiceImpl implements QrCodeService {
    private static final Logger log = LoggerFactory.getLogger(QrcodeServiceImpl.class);
    /**
     * Topic name comes from configuration, and every publish in this class uses it.
     */
    @Value("${kafka.topic.task_config_contact_way}")
    private String configContactWayTaskTopic;
    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;
    @Resource
    private QyQrcodeTaskMapper qyQrcodeTaskMapper;
    @Resource
    private QyQrcodeSubTaskMapper qyQrcodeSubTaskMapper;
    @Resource
    private ContactWayClient contactWayClient;
    @Resource
    private WeworkUserMapper weworkUserMapper;

    @Override
    public void addQrcodeTask(AddQrcodeDto params) {
        log.info("add qrcode task param: {}", params);
        Long bizId = params.getBizId();
        String corpId = params.getCorpId();
        // bizId and corpId are mandatory, but an empty or null qrConfigs list returns quietly
        // without creating anything.
        if (bizId == null || StringUtils.isEmpty(corpId)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "bizId和corpId不能为空");
        }
        List<QrConfigDto> list = params.getQrConfigs();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        Integer autoPass = params.getAutoPass();
        for (QrConfigDto configDto : list) {
            // A config is skipped silently unless totalCount is positive and stateList has exactly
            // totalCount entries; for example, totalCount 3 with two states creates nothing.
            if (configDto.getTotalCount() == null || configDto.getTotalCount() <= 0
                    || CollectionUtils.isEmpty(configDto.getStateList())
                    || configDto.getStateList().size() != configDto.getTotalCount()) {
                continue;
            }
            QyQrcodeTask task = new QyQrcodeTask();
            task.setBizId(bizId);
            task.setCorpId(corpId);
            task.setWeworkUserNum(configDto.getWeworkUserNum());
            task.setQrcodeCount(configDto.getTotalCount());
            task.setAutoPass(autoPass);
            task.setCreateBy(-1L);
            task.setCreateTime(new Date());
            task.setUpdateBy(-1L);
            task.setUpdateTime(new Date());

            // A missing welcome message or tag list is stored as an empty string rather than null.
            if (configDto.getFriendWelcome() != null) {
                task.setWelcomeJson(JacksonUtil.obj2Str(configDto.getFriendWelcome()));
            } else {
                task.setWelcomeJson("");
            }

            if (CollectionUtils.isEmpty(configDto.getTagIds())) {
                task.setTagIds("");
            } else {
                // Tag ids are stored as one comma-joined string, e.g. ["t1","t2"] becomes "t1,t2".
                task.setTagIds(Joiner.on(",").join(configDto.getTagIds()));
            }
            // The sub-tasks below read task.getId() after this insert, so the insert has to come
            // before they are built.
            qyQrcodeTaskMapper.insertSelective(task);
            // Sub-task i takes stateList entry i; the size check above guarantees every index
            // exists.
            List<QyQrcodeSubTask> subTasks = Lists.newArrayListWithCapacity(configDto.getTotalCount());
            for (int i = 0; i < configDto.getTotalCount(); i++) {
                QyQrcodeSubTask subTask = new QyQrcodeSubTask();
                subTask.setBizId(bizId);
                subTask.setCorpId(corpId);
                subTask.setTaskId(task.getId());
                subTask.setState(configDto.getStateList().get(i));
                // New sub-tasks start with no URL, no config id and isSync 0, the same unsynced
                // flag that the update and delete paths reset to.
                subTask.setQrcodeUrl("");
                subTask.setQrConfigId("");
                subTask.setIsSync(0);
                subTask.setCreateBy(-1L);
                subTask.setUpdateBy(-1L);
                subTasks.add(subTask);
            }

            // Rows are inserted in batches of at most 300, so 700 sub-tasks become batches of 300,
            // 300 and 100.
            Lists.partition(subTasks, 300)
                    .forEach(lt -> qyQrcodeSubTaskMapper.batchInsert(lt));

            // 发送到kafka队列
            for (QyQrcodeSubTask subTask: subTasks) {
                // The key is "qrcodeSubTask" plus the state and the value is the state itself;
                // with Kafka's default key partitioning, all messages for one state land on one
                // partition and stay in order. The send result is not awaited.
                String msgKey = "qrcodeSubTask" + subTask.getState();
                kafkaTemplate.send(configContactWayTaskTopic, msgKey, String.valueOf(subTask.getState()));
            }
        }
    }

    @Override
    public void updateQrcodeAutoPass(AutoPassReq params) {
        log.info("update qrcode auto pass param: {}", params);
        String corpId = params.getCorpId();
        // corpId is required; an empty user list is a no-op.
        if (StringUtils.isEmpty(corpId)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "corpId不能为空");
        }
        List<String> weworkUserNums = params.getWeworkUserNums();
        if (CollectionUtils.isEmpty(weworkUserNums)) {
            return;
        }
        Integer autoPass = params.getAutoPass();
        for (String weworkUserNum : weworkUserNums) {
            // Tasks are loaded per user number, so each user costs one query plus the work for
            // every changed task.
            List<QyQrcodeTask> list = qyQrcodeTaskMapper.queryTaskByWeworkUserNum(corpId, weworkUserNum);
            for (QyQrcodeTask task : list) {
                // Tasks already holding the requested value are left alone, so their sub-tasks are
                // neither reset nor republished.
                if (Objects.equals(task.getAutoPass(), autoPass)) {
                    continue;
                }
                task.setAutoPass(autoPass);
                task.setUpdateTime(new Date());
                qyQrcodeTaskMapper.updateByPrimaryKeySelective(task);

                // 任务下的子任务重新同步到企微
                qyQrcodeSubTaskMapper.updateSubTaskSyncByTaskId(task.getId(), 0);
                // All sub-tasks of the task were just marked unsynced; each one's state is now
                // republished with the same key format used at creation.
                List<String> subTaskStates = qyQrcodeSubTaskMapper.querySubTaskStateByTask(task.getId());
                // 发送到kafka队列
                for (String subTaskState : subTaskStates) {
                    String msgKey = "qrcodeSubTask" + subTaskState;
                    kafkaTemplate.send(configContactWayTaskTopic, msgKey, String.valueOf(subTaskState));
                }
            }
        }
    }

    @Override
    public void delQrcode(String corpId, List<String> configIds) {
        // corpId is not checked here; an empty configIds list returns immediately.
        log.info("del qrcode configIds param: {}", configIds);
        if (CollectionUtils.isEmpty(configIds)) {
            return;
        }
        for (String configId : configIds) {
            QyQrcodeSubTask subTask = new QyQrcodeSubTask();
            subTask.setCorpId(corpId);
            subTask.setQrConfigId(configId);
            // Finds the sub-task by corp and config id; ids with no matching row are skipped
            // without error.
            subTask = qyQrcodeSubTaskMapper.selectOne(subTask);
            if (subTask == null) {
                continue;
            }
            // The row is soft-deleted and marked unsynced, then announced on Kafka like any other
            // change, so deletion goes through the same queue as creation.
            subTask.setIsSync(0);
            subTask.setIsDeleted(1);
            subTask.setUpdateTime(new Date());
            qyQrcodeSubTaskMapper.updateByPrimaryKeySelective(subTask);

            // 发送到kafka队列
            String msgKey = "qrcodeSubTask" + subTask.getState();
            kafkaTemplate.send(configContactWayTaskTopic, msgKey, String.valueOf(subTask.getState()));
        }
    }

    /**
     * 批量更新欢迎语
     * @param corpId
     * @param configDtos
     */
    @Override
    @Transactional
    public void setWelcomeConfig(String corpId, List<WelcomeConfigDto> configDtos) {
        log.info("set qrcode welcome config param: {}", configDtos);
        // Unlike addQrcodeTask, an empty config list here is rejected with an error instead of
        // being ignored.
        if (StringUtils.isBlank(corpId)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "corpId参数不能为空");
        }

        if (CollectionUtils.isEmpty(configDtos)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "配置参数不能为空");
        }

        for (WelcomeConfigDto configDto : configDtos) {
            String state = configDto.getState();
            // Entries without a state are skipped; a null welcome clears the stored value to an
            // empty string.
            if (StringUtils.isEmpty(state)) {
                continue;
            }
            FriendWelcomeDto welcomeDto = configDto.getFriendWelcome();
            String welcomeStr = "";
            if (welcomeDto != null) {
                welcomeStr = JacksonUtil.obj2Str(welcomeDto);
            }
            // Matches by corp and state, so every sub-task sharing that state gets the new text;
            // the whole loop runs in one transaction.
            qyQrcodeSubTaskMapper.updateWelcomeByState(corpId, state, welcomeStr);
        }
    }

    /**
     * 批量更新标签
     * @param corpId
     * @param configDtos
     */
    @Override
    @Transactional
    public void setTagConfig(String corpId, List<TagConfigDto> configDtos) {
        log.info("set qrcode tag config param: {}", configDtos);
        if (StringUtils.isBlank(corpId)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "corpId参数不能为空");
        }

        // An empty config list is an error, the same as in setWelcomeConfig.
        if (CollectionUtils.isEmpty(configDtos)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "配置参数不能为空");
        }

        for (TagConfigDto configDto : configDtos) {
            String state = configDto.getState();
            if (StringUtils.isEmpty(state)) {
                continue;
            }
            List<String> tagIdList = configDto.getTagIds();
            // A null or empty tag list overwrites the stored tags with an empty string, clearing
            // them.
            String tagIds = "";
            if (CollectionUtils.isNotEmpty(tagIdList)) {
                tagIds = Joiner.on(",").join(tagIdList);
            }
            qyQrcodeSubTaskMapper.updateTagIdsByState(corpId, state, tagIds);
        }
    }

    /**
     * 更新加好友备注配置
     * @param corpId
     * @param dto
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void setAddFriendRemarkConfig(String corpId, AddFriendRemarkConfigDto dto) {
        // rollbackFor = Exception.class makes checked exceptions roll back as well, not only
        // runtime ones.
        log.info("setAddFriendRemarkConfig param: {}", dto);
        if (StringUtils.isBlank(corpId)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "corpId参数不能为空");
        }
        if (dto == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "配置参数不能为空");
        }
        // The DTO validates itself before the update by state; any failure there stops the method
        // before the database is touched.
        dto.validate();
        // 更新加好友备注信息
        qyQrcodeSubTaskMapper.updateAddFriendRemarkByState(corpId, dto.getState(), dto.getRemark());
    }

    /**
     * 同步生成二维码
     *
     * @param req
     * @return 返回二维码地址
     */
    @Override
    public GenQrcodeResp genQrcode(GenQrcodeReq req) {
        log.info("genQrcodeAsync params:{}", req);
        // The request validates itself before the user lookup.
        req.validate();
        // 获取企微用户信息
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(req.getWeworkUserNum());
        // An unknown user number throws IllegalArgumentException from Guava, not a
        // BusinessException.
        Preconditions.checkArgument(weworkUser != null, "weworkUserId不存在");
        ContactWay params = new ContactWay();
        // 企微账号发起加好友，单人二维码
        params.setType(1);
        params.setScene(2);
        // 自定义附加信息
        params.setState(req.getState());
        // The contact way is bound to exactly one user, the one resolved from the request's user
        // number.
        params.setUserIds(Lists.newArrayList(weworkUser.getWeworkUserId()));
        // Verification is skipped only when autoPass equals 1; any other value keeps verification
        // on.
        params.setSkipVerify(req.getAutoPass() == 1);
        GenQrcodeResp resp = new GenQrcodeResp();
        try {
            // The call uses the corp id stored on the user record, not one taken from the request.
            ConfigIdResp configIdResp = contactWayClient.create(weworkUser.getCorpId(), params);
            resp.setWeworkUserNum(req.getWeworkUserNum());
            resp.setConfigId(configIdResp.getConfigId());
            resp.setQrCode(configIdResp.getQrCode());
            resp.setState(req.getState());
            return resp;
        } catch (WeworkException e) {
            log.error("生成企微二维码失败", e);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "生成企微二维码异常," + e.getErrorMsg());
        }
    }
}
