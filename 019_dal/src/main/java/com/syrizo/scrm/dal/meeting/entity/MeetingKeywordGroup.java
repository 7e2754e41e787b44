/*
 * Maps one meeting_keyword_group row: a named group of keywords per biz, with status used as a
 * soft-delete flag and create and update audit fields. @Data generates accessors and equality.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 直播间关键词组；status 1-有效 0-已删除(YnEnum)
 */
@Data
@Table(name = "meeting_keyword_group")
public class MeetingKeywordGroup {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A string number kept alongside the numeric id; the two are separate keys, and callers must
     * use whichever one a query expects.
     */
    private String num;

    private Long bizId;

    private String name;

    /** 1-有效 0-已删除 */
    private Integer status;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
