/*
 * Summarises progress of a group-send task from counts of pending, in-progress and finished sends.
 * buildFromId2StatusCount copies the three counts from a status-count record and then calls
 * calAllTaskNumAndComplateTaskNum, which derives the total and the completion percentage. A caller
 * that fills the counts through setters must call that method afterwards, or allTaskNum and
 * process keep their default of zero.
 */
package com.syrizo.scrm.groupsend.dto.response;

import com.syrizo.scrm.dal.groupsend.dto.Id2StatusCount2Dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * <p>Description: sop群发任务进度dto <p>
 */
@Data
@EqualsAndHashCode()
@ToString()
public class SopGroupSendProcessDto implements Serializable {
    private static final long serialVersionUID = -3548982835425920031L;
    /**
     * 任务进度
     */
    private Double process = 0D;
    /**
     * 总任务数
     */
    private Integer allTaskNum = 0;
    /**
     * 已完成任务数
     */
    private Integer alreadySendTaskNum = 0;
    /**
     * 正在进行任务数
     */
    private Integer sendingTaskNum = 0;
    /**
     * 待发送任务数
     */
    private Integer tobeSendTaskNum = 0;

    /**
     * 计算总任务数和己完成任务数
     *
     */
    public void calAllTaskNumAndComplateTaskNum() {
        // With a null finished or pending count, the method returns early and leaves the total and
        // percentage unchanged.
        if (alreadySendTaskNum == null || tobeSendTaskNum == null) {
            return;
        }
        // 总任务数(包括已完成,待发送,正在进行)
        allTaskNum = alreadySendTaskNum + tobeSendTaskNum + sendingTaskNum;

        DecimalFormat df = new DecimalFormat("###.00");
        // The zero check avoids dividing by zero. For example, 1 finished, 2 pending and 0 sending
        // give 1/3*100 = 33.33..., which is formatted to 33.33.
        Double taskProcess = allTaskNum == 0 ? 0D : (alreadySendTaskNum * 1.0 / allTaskNum) * 100D;
        process = Double.valueOf(df.format(taskProcess));
    }


    /**
     * 从Id2StatusCount创建
     * @param id2StatusCount 群发任务状态统计dto
     * @return SopGroupSendProcessDto
     */
    public static SopGroupSendProcessDto buildFromId2StatusCount(Id2StatusCount2Dto id2StatusCount) {
        SopGroupSendProcessDto dto = new SopGroupSendProcessDto();
        dto.setTobeSendTaskNum(id2StatusCount.getTobeSendCount());
        dto.setSendingTaskNum(id2StatusCount.getSendingCount());
        dto.setAlreadySendTaskNum(id2StatusCount.getFinishedCount());
        dto.calAllTaskNumAndComplateTaskNum();
        return dto;
    }

}
