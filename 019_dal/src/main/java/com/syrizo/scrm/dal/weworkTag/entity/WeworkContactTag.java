package com.syrizo.scrm.dal.weworkTag.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 员工给客户打的标签：type 1 企业标签按 tagId，其他类型按 tagName
 */
@Table(name = "wework_contact_tag")
@Getter
@Setter
public class WeworkContactTag {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String weworkUserId;

    private String contactId;

    private Integer type;

    /**
     * Filled for type 1 corp tags, where matching goes by tagId.
     */
    private String tagId;

    /**
     * The matching key for every type other than 1, where tagId is not what identifies the tag.
     */
    private String tagName;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    /**
     * 分组用的键 "weworkUserId:contactId"，由调用方填，不入库
     */
    @Transient
    private String weworkUserAndContactId;
}
