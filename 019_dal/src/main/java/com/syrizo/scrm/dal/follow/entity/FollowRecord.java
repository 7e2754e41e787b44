/*
 * Maps one follow-up by a member on a customer: content and JSON params, with an IDENTITY id that
 * other tables can reference.
 */
package com.syrizo.scrm.dal.follow.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 跟进记录
 */
@Table(name = "follow_record")
@Getter
@Setter
public class FollowRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long userId;

    private String weworkUserNum;

    /**
     * Customer id; other tables name the same key contactId.
     */
    private String weworkContactId;

    private Integer type;

    private String content;

    /**
     * JSON of the request parameters saved with the record.
     */
    private String params;

    private Long createBy;

    private Date createTime;
}
