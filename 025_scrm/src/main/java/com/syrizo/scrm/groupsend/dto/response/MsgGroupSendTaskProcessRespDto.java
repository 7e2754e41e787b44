/*
 * Progress of one task's send targets. buildFromId2StatusCount copies the three status counts and
 * then calls calAllTaskNumAndComplateTaskNum, which derives the total and the percentage. Every
 * count starts at 0, so an empty instance reports 0 of 0 and 0 percent.
 */
package com.syrizo.scrm.groupsend.dto.response;

import com.syrizo.scrm.dal.groupsend.dto.Id2StatusCount;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.Data;

/**
 * 群发任务的发送进度：待发送、已发送、失败（含过期）的发送对象数与完成百分比
 */
@Data
public class MsgGroupSendTaskProcessRespDto implements Serializable {
    /**
     * Fixed so that serialized copies stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** 完成百分比，两位小数，如 33.33 */
    private Double process = 0D;

    /** 全部发送对象数 */
    private Integer allTaskNum = 0;

    /** 已发送 */
    private Integer alreadySendTaskNum = 0;

    /** 待发送（含发送中） */
    private Integer tobeSendTaskNum = 0;

    /** 失败与过期 */
    private Integer expireTaskNum = 0;

    /**
     * 由三个数算总数与进度：总数 = 已发送 + 待发送 + 失败；进度 = 已发送 / 总数 * 100。
     * 为 null 的数按 0 算；总数为 0 时进度为 0。
     */
    public void calAllTaskNumAndComplateTaskNum() {
        // Null counts are read as 0, because the setters below may store null from the statistics.
        int already = alreadySendTaskNum == null ? 0 : alreadySendTaskNum;
        int tobeSend = tobeSendTaskNum == null ? 0 : tobeSendTaskNum;
        int expire = expireTaskNum == null ? 0 : expireTaskNum;
        // The sum uses int addition; for example 2 sent, 3 waiting and 1 failed gives 6.
        allTaskNum = already + tobeSend + expire;
        // This guard avoids dividing by zero when there are no targets.
        if (allTaskNum == 0) {
            process = 0D;
            return;
        }
        // Example: 1 sent of 3 gives 33.333…, which becomes 33.33; 2 of 3 gives 66.666…, which
        // rounds HALF_UP to 66.67.
        process = BigDecimal.valueOf(already * 100D / allTaskNum).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 由明细的状态统计建进度；没有统计（null）时得各数为 0 的进度
     */
    public static MsgGroupSendTaskProcessRespDto buildFromId2StatusCount(Id2StatusCount id2StatusCount) {
        MsgGroupSendTaskProcessRespDto dto = new MsgGroupSendTaskProcessRespDto();
        if (id2StatusCount != null) {
            // The finished count becomes the sent count, and the expire count covers failed and
            // expired targets.
            dto.setTobeSendTaskNum(id2StatusCount.getTobeSendCount());
            dto.setAlreadySendTaskNum(id2StatusCount.getFinishedCount());
            dto.setExpireTaskNum(id2StatusCount.getExpireCount());
        }
        // Called even when the statistics are null, so the total and process are always set from
        // the counts.
        dto.calAllTaskNumAndComplateTaskNum();
        return dto;
    }
}
