/*
 * Maps one meeting_keyword row: a named keyword inside a keyword group (groupId) under a biz, with
 * a status and creator and updater audit fields. @Data generates accessors and value equality.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 直播间关键词；status 见 KeywordStatusEnum
 */
@Data
@Table(name = "meeting_keyword")
public class MeetingKeyword {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    /** 关键词组 id */
    private Long groupId;

    private String name;

    /** 见 KeywordStatusEnum */
    private Integer status;

    /**
     * Named creatorBy, not createBy as in the sibling entities, so code that copies audit fields
     * between entities must handle this name on its own.
     */
    private Long creatorBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
