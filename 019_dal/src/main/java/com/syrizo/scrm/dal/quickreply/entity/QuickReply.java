/*
 * Row of quick_reply, a corp-wide reply. Unlike a personal reply, it keeps its keywords inline in
 * one string and points to its group by num rather than numeric id.
 */
package com.syrizo.scrm.dal.quickreply.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 企业快捷回复（话术）：quickReplyGroupId 为分组编号，keyword 为逗号拼接的关键词，content 为消息列表的 json
 */
@Table(name = "quick_reply")
@Getter
@Setter
public class QuickReply {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    /**
     * A group num string, the value that QuickReplyMapper's groupIds filters and mvGroup work
     * with.
     */
    private String quickReplyGroupId;

    private String title;

    private String keyword;

    private String content;

    /**
     * String companions to the numeric createBy and updateBy; updates carry both through
     * QuickReplyModDto.
     */
    private String creator;

    private String updater;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
