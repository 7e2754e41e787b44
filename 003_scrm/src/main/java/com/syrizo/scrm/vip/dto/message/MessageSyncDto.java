/*
 * Bundles a batch of messages from one WeWork account under a corporation id; callers run validate
 * before use, which both checks the fields and fills in each message.
 */
package com.syrizo.scrm.vip.dto.message;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.vip.dto.model.WeworkMessage;

import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 消息对象
 */
@Getter @Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class MessageSyncDto {

    /**
     * 企业微信账号id
     */
    private String weworkId;

    /**
     * 消息列表
     */
    private List<WeworkMessage> messageList;

    /**
     * 企业id
     */
    private String corpId;

    /**
     * Each failed check throws IllegalArgumentException in order, so a blank weworkId is reported
     * before an empty list.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkId), "weworkId not null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(messageList), "messageList not null");
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId not null");

        // Overwrites any corpId already on a message, and stamps each message with its own new
        // Date, so times within one batch may differ slightly.
        messageList.forEach( t -> {
            t.setCorpId(corpId);
            t.setUpdateTime(new Date());
        });

    }
}
