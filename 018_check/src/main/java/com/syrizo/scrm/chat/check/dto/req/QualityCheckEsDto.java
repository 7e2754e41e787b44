/*
 * Holds the filters for reading quality-check chat data: business, corp and time window, then
 * sender, receiver, trigger-group and behaviour filters, plus paging, a batch notify number and
 * message ids.
 */
package com.syrizo.scrm.chat.check.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.util.Collection;
import java.util.Date;
import java.util.List;

@Data
public class QualityCheckEsDto {
    // 获取ES数据条件
    private Long bizId;
    private String corpId;
    private Date startTime;
    private Date endTime;
    // 聊天内容 条件
    private String sendWeworkUserNum;
    private Integer senderType;
    private Integer sendStatus;
    private Integer type;
    private List<String> sendWeworkUserIds;
    private List<String> receiveTargetIds;
    private List<Long> triggerGroupIds;
    private List<Integer> triggerBehaviors;
    private PageDto pageDto;
    private String batchNotifyNo;
    /**
     * Typed as a Collection, so any collection of message ids, such as a set, can be passed.
     */
    private Collection<String> msgIds;

}
