package com.syrizo.scrm.dal.weworkUserTag.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 企微员工标签
 */
@Table(name = "wework_user_tag")
@Getter
@Setter
public class WeworkUserTag {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /**
     * Rows pair a member with a tag; unlike the other tag tables there is no isDeleted or audit
     * column.
     */
    private String weworkUserId;

    private String tagId;
}
