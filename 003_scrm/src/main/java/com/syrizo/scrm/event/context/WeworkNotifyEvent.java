/*
 * Serializable notification event carrying a topic and notify type, a business id, text content,
 * the target user ids and a send time.
 */
package com.syrizo.scrm.event.context;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class WeworkNotifyEvent implements Serializable {
    /**
     * 消息类型
     */
    private String topic;
    /**
     * 通知类型
     */
    private Integer notifyType;
    private Long bizId;
    private String notifyContent;

    /**
     * 通知的对象id
     */
    private List<String> weworkUserIds;

    /**
     * 发送时间
     */
    private Date sendDate;

}
