package com.syrizo.scrm.dal.weworkTag.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 企微客户标签组
 */
@Table(name = "wework_tag_group")
@Getter
@Setter
public class WeworkTagGroup {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String groupId;

    private String groupName;

    /**
     * Backticks are needed because ORDER is a reserved SQL word; without them the generated
     * statements fail.
     */
    @Column(name = "`order`")
    private Long order;

    private Date addTime;

    private Integer isSysCreate;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
