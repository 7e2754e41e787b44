/*
 * Maps one wework_customer_acquisition row for tk.mybatis generic CRUD. Link, member and
 * department rows point back to it through customerAcquisitionId.
 */
package com.syrizo.scrm.dal.customeracquisition.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 获客链接（一次创建）：名称、类型和加好友后的备注、欢迎语（WelcomeDto 的 JSON）、标签（逗号分隔）
 */
@Table(name = "wework_customer_acquisition")
@Getter
@Setter
@ToString
public class WeworkCustomerAcquisition {
    /**
     * IDENTITY generation leaves id null until insert, and the database's auto-increment value is
     * then written back here.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    /** 链接类型，见 LinkTypeEnum */
    private Integer linkType;

    private String linkName;

    /**
     * Link rows carry their own skipVerify and linkName as well, so this row's values are not the
     * only copy.
     */
    private Integer skipVerify;

    private String addFriendRemark;

    private String welcomeContent;

    private String tagIds;

    private Integer isDeleted;

    private Long createBy;

    private Long updateBy;

    private Date createTime;

    private Date updateTime;
}
