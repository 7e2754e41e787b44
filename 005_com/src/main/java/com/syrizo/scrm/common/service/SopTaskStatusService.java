/*
 * Publishes an SOP task status callback to Kafka, but only when the database holds a matching SOP
 * task detail for the given task, task type and customer. The detail rows are used only as an
 * existence check and for logging. The caller's arguments are copied into a SopTaskCallbackDto,
 * serialized to JSON and sent to the configured topic. Every exception is caught and logged, so
 * callers never see a failure.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.SopTaskCallbackDto;
import com.syrizo.scrm.common.enums.sop.SopTaskType;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class SopTaskStatusService {

    private static final Logger log = LoggerFactory.getLogger(SopTaskStatusService.class);

    /**
     * Topic name comes from the kafka.topic.sop_task_callback property; startup fails if that
     * property is absent.
     */
    @Value("${kafka.topic.sop_task_callback}")
    private String sopTaskTopic;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    @Autowired
    private SopTaskDetailMapper sopTaskDetailMapper;

    /**
     * taskType must not be null, since getValue() is called on it inside the try; a
     * NullPointerException would be caught and logged rather than thrown. status, failReason and
     * runTime go into the message as given.
     */
    public void sendSopTaskStatusMsg(Long taskId, Long subTaskId, SopTaskType taskType, String customerId,
                                     Integer status, String failReason, Date runTime) {
        try {
            // Non-SOP tasks share this path, so this lookup decides whether any message is sent at
            // all.
            List<SopTaskDetail> sopTaskDetails = sopTaskDetailMapper.querySopTask(taskId, taskType.getValue(), customerId);
            log.info("sendSopTaskStatusMsg, taskId: {}, taskType:{}, customerId: {} ,sopTaskDetails: {}",
                    taskId,taskType.getValue(), customerId, sopTaskDetails);
            // No matching detail means the task is not SOP-driven, so the method returns quietly
            // without publishing.
            if (CollectionUtils.isEmpty(sopTaskDetails)) {
                log.info("sendSopTaskStatusMsg not sop task taskId: {}, taskType: {}, customerId: {}",
                        taskId, taskType, customerId);
                return;
            }
            SopTaskCallbackDto callbackDto = new SopTaskCallbackDto();
            callbackDto.setTaskId(taskId);
            callbackDto.setSubTaskId(subTaskId);
            callbackDto.setTaskType(taskType.getValue());
            callbackDto.setCustomerId(customerId);
            callbackDto.setStatus(status);
            callbackDto.setFailReason(failReason);
            callbackDto.setRunTime(runTime);
            log.info("sendSopTaskStatusMsg callbackDto: {}", callbackDto);
            // Keying by taskId sends all callbacks of one task to the same partition under Kafka's
            // default partitioner, which keeps their order. Because send is asynchronous, the
            // catch below only sees errors raised before the record is handed off.
            kafkaTemplate.send(sopTaskTopic, String.valueOf(taskId), JacksonUtil.obj2Str(callbackDto));
        } catch (Exception e) {
            log.error("callback sop task error: ", e);
        }

    }
}
