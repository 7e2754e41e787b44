/*
 * Maps one row of wework_tab_use. Each row pairs one tabNum with the tabSeq position stored for
 * it, scoped by bizId and corpId. A member's full ordering is therefore spread over several rows,
 * which are flagged through isDeleted.
 */
package com.syrizo.scrm.dal.wework.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 成员自己的tab排序
 */
@Table(name = "wework_tab_use")
@Getter
@Setter
public class WeworkTabUse {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    /** WeworkTabSetting.num */
    private String tabNum;

    private Integer tabSeq;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
