/*
 * Carries the filters, sort choice and paging settings for a contact relation list query,
 * including a single user id, a list of user ids and a list of department ids.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class ContactRelationListParams {

    private Integer departmentId;

    private Date addTimeStart;

    private Date addTimeEnd;

    private Integer addWay;

    private String channelId;

    private String query;

    /**
     * 客资号码
     */
    private String mobile;

    /**
     * 客户手机号
     */
    private String customerMobile;

    private String weworkUserId;
    /**
     * 是否仅本人客户
     */
    private Boolean isOnlyMe = false;
    /**
     * 最后一次跟进时间
     */
    private Date followTime;
    /**
     * 阶段id
     */
    private Long stageId;
    /**
     * 标签
     */
    private List<String> weworkTagIds;
    /**
     * 排序字段（最近添加，最早添加）
     */
    private String sortOrder;
    /**
     * 是否全量拉取
     */
    private Integer isAll;
    /**
     * 关系id
     */
    private String contactId;
    /***
     *  是否僵尸粉 1:是 0:否
     */
    private Integer isZombieFans;

    /**
     * Paging settings, which nothing in this class checks for null.
     */
    private PageDto pageDto;
    /**
     * 企微用户
     */
    private List<String> weworkUserIds;
    // 部门权限
    private List<Long> deptIds;

}
