/*
 * Parameter object for QuickReplyMapper.updateQuickReply. Its groupId is a String, like the group
 * num in QuickReply.quickReplyGroupId.
 */
package com.syrizo.scrm.dal.quickreply.dto;

import lombok.Data;

/**
 * 企业快捷回复的修改内容，按 num 与 bizId 定位
 */
@Data
public class QuickReplyModDto {
    private String num;
    private Long bizId;
    private String groupId;
    private String title;
    private String keyword;
    private String content;
    private Long updateBy;
    private String updater;
}
