/*
 * Row of quick_reply_group. Lombok @Data builds equals and hashCode from every field, including id
 * and timestamps, so two loads of the same group stop being equal once updateTime changes.
 */
package com.syrizo.scrm.dal.quickreply.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 企业快捷回复分组：visibleType 1 全员可见，2 指定部门可见（见 QuickReplyGroupOrg）；按值比较相等
 */
@Table(name = "quick_reply_group")
@Data
public class QuickReplyGroup {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String groupName;

    private Integer visibleType;

    private Integer isDefault;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
