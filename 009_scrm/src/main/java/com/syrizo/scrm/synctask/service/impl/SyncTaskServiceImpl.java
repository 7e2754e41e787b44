/*
 * Persists sync tasks through SyncTaskMapper and moves them through status values. start inserts
 * the row through startWithOutMq with START status, then publishes a JSON message keyed by corpId.
 * running, success and failed each build a partial entity through the shared update helper. Both
 * paths key rows by the id that the insert produces, so a task must exist before any status call
 * refers to it.
 */
package com.syrizo.scrm.synctask.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.dal.synctask.entity.SyncTask;
import com.syrizo.scrm.dal.synctask.mapper.SyncTaskMapper;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.dto.req.SyncTypeReq;
import com.syrizo.scrm.synctask.service.enums.SyncTaskStatus;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

/**
 * 同步任务记在 sync_task 表中；start 另把任务发到 kafka.topic.sync_task，由执行同步的一方取走，
 * 再以 running、success 或 failed 回写任务状态。
 */
@Service
public class SyncTaskServiceImpl implements SyncTaskService {

    private static final Logger log = LoggerFactory.getLogger(SyncTaskServiceImpl.class);

    @Value("${kafka.topic.sync_task}")
    private String syncTaskTopic;

    @Autowired
    private SyncTaskMapper syncTaskMapper;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    @Override
    public SyncTaskStatus getTaskStatus(Long taskId) {
        SyncTask task = syncTaskMapper.selectByPrimaryKey(taskId);
        // Returns null when no row has this id; otherwise it maps the stored integer through
        // SyncTaskStatus.get.
        return task == null ? null : SyncTaskStatus.get(task.getStatus());
    }

    @Override
    public void startAll() {
        throw new UnsupportedOperationException("startAll");
    }

    @Override
    public Long start(Integer syncType) {
        throw new UnsupportedOperationException("start(syncType)");
    }

    @Override
    public Long start(Long bizId, String corpId, SyncTaskType taskType, Long userId) {
        // The row is written first so its id can go into the message; a reader of the message
        // reports status against that id.
        Long taskId = startWithOutMq(bizId, corpId, taskType, userId, SyncTaskStatus.START);
        JSONObject msg = new JSONObject();
        msg.put("taskId", taskId);
        msg.put("bizId", bizId);
        msg.put("corpId", corpId);
        // taskType goes out as getValue(), the same value stored on the row, not the enum name.
        msg.put("taskType", taskType.getValue());
        msg.put("userId", userId);
        // corpId is the record key, so with Kafka's default partitioner one corp's tasks share a
        // partition and keep their order. send returns a future that is not awaited here, so
        // taskId is returned before the broker acknowledges.
        kafkaTemplate.send(syncTaskTopic, corpId, msg.toJSONString());
        log.info("sync task started, taskId: {}, corpId: {}, type: {}", taskId, corpId, taskType);
        return taskId;
    }

    @Override
    public Long startWithOutMq(Long bizId, String corpId, SyncTaskType taskType, Long userId, SyncTaskStatus status) {
        SyncTask task = new SyncTask();
        task.setBizId(bizId);
        task.setCorpId(corpId);
        task.setTaskType(taskType.getValue());
        task.setStatus(status.getValue());
        task.setUserId(userId);
        task.setCreateTime(new Date());
        task.setUpdateTime(new Date());
        syncTaskMapper.insertSelective(task);
        // start places this returned id in its message.
        return task.getId();
    }

    @Override
    public void running(Long taskId) {
        // storage and reason are passed as null; only status and update time are given values.
        update(taskId, SyncTaskStatus.RUNNING, null, null);
    }

    @Override
    public void success(Long taskId, int storage) {
        // storage is boxed from int; the other two status calls pass null for it.
        update(taskId, SyncTaskStatus.SUCCESS, storage, null);
    }

    @Override
    public void failed(Long taskId, String reason) {
        // reason is the only value set besides status and time; storage stays null.
        update(taskId, SyncTaskStatus.FAILED, null, reason);
    }

    @Override
    public Date lastSyncTime(SyncTypeReq req) {
        throw new UnsupportedOperationException("lastSyncTime");
    }

    @Override
    public Long getLastRunningTask(String corpId, SyncTaskType syncTaskType) {
        throw new UnsupportedOperationException("getLastRunningTask");
    }

    /**
     * Builds a fresh entity holding only the id, status, storage, reason and update time instead
     * of loading the row, then writes it with the selective update by primary key. createTime,
     * bizId and the other columns are not set here.
     */
    private void update(Long taskId, SyncTaskStatus status, Integer storage, String reason) {
        SyncTask task = new SyncTask();
        task.setId(taskId);
        task.setStatus(status.getValue());
        task.setStorage(storage);
        task.setReason(reason);
        task.setUpdateTime(new Date());
        syncTaskMapper.updateByPrimaryKeySelective(task);
    }
}
