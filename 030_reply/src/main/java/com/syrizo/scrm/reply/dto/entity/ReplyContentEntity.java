/*
 * Flat document shape for a corp quick reply, holding its merchant and corp ids, group, title,
 * keyword text and list of message contents.
 */
package com.syrizo.scrm.reply.dto.entity;

import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;

import java.util.List;

import lombok.Data;

/**
 * 企业快捷回复在 Elasticsearch 中的文档：id 为 quick_reply 的主键，groupId 为分组编号，isDelete 1 为已删除
 */
@Data
public class ReplyContentEntity {
    private Long id;
    private Long bizId;
    private String corpId;
    private String groupId;
    private String title;
    private String keyword;
    private List<UniformMsgDto> contentList;
    private Integer isDelete;
}
