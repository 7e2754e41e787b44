/*
 * Maps one share plan: the add-friend setup a source (fkType, fkId, optional detail and channel)
 * uses for one link. A new share record looks up its plan through selectWhenCreateRecord and
 * stores the plan id.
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
 * 获客链接的分享计划：来源业务（fkType/fkId、明细、渠道）分发某链接时的加好友配置
 */
@Table(name = "wework_customer_acquisition_share_plan")
@Getter
@Setter
@ToString
public class WeworkCustomerAcquisitionSharePlan {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private Long customerAcquisitionLinkId;

    /**
     * Part of the plan match; a null channel only matches plans that have no channel.
     */
    private Long channelId;

    /** 来源类型，见 CustomerAcquisitionFkTypeEnum */
    private Integer fkType;

    private String fkId;

    private String fkDetailId;

    private String addFriendRemark;

    private String welcomeContent;

    private String tagIds;

    /**
     * Written together with remark, welcome and tags by updateWelcomeConfigByAllocRuleNum.
     */
    private Integer isAddFriendConfigEnable;

    /**
     * Key matched by updateWelcomeConfigByAllocRuleNum, so every plan that shares one rule num
     * gets the same add-friend config.
     */
    private String weworkAllocRuleNum;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
