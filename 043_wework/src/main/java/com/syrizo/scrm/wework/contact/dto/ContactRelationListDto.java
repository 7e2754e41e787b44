/*
 * Holds one row of a customer list: the link between a work account and a contact, with the
 * contact's names, phone numbers, tags, channel, add time and way, stage, follow-up records,
 * zombie-fan flag and outreach plan. Lombok's @Data generates the getters, setters, equals,
 * hashCode and toString, so the class has no logic of its own, and every field may be null until
 * it is set. Coded values such as type, addWay, stageType and planType sit beside text fields for
 * their descriptions, and nothing here keeps the two in step.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.syrizo.scrm.dal.follow.dto.FollowRecordInfo;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;

import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * <p>
 * 客户列表信息
 * </p>
 */
@Data
public class ContactRelationListDto {

    /**
     * Row identifier held as a String, kept apart from the numeric bizId; no format or uniqueness
     * is enforced here.
     */
    private String id;

    /**
     * 业务id
     */
    private Long bizId;

    /**
     * 联系人id
     */
    private String contactId;

    /**
     * 企微账号ID
     */
    private String weworkUserId;

    /**
     * 企微账号昵称
     */
    private String weworkUserNickname;

    /**
     * 头像地址
     */
    private String avatar;

    /**
     * 昵称
     */
    private String nickname;

    /**
     * 备注名称
     */
    private String remarkName;

    /**
     * 类型
     */
    private Integer type;

    /**
     * 公司名称
     */
    private String corpName;

    /**
     * 备注手机号
     */
    private List<String> remarkMobiles;

    /**
     * 客户手机号
     */
    private List<String> customerMobiles;

    /**
     * 标签信息
     */
    private List<WeworkTagDto> weworkTags;

    /**
     * 添加方式
     */
    private Integer addWay;

    /**
     * 添加方式描述
     */
    private String addWayDesc;

    /**
     * 渠道id
     */
    private String channelId;

    /**
     * 渠道名称
     */
    private String channelName;

    /**
     * 添加时间
     */
    private Date addTime;

    /**
     * 阶段值
     */
    private String stageValue;

    /**
     * 阶段描述
     */
    private String stageName;

    /**
     * 阶段类型
     */
    private Integer stageType;

    /**
     * 跟进记录
     */
    private List<FollowRecordInfo> followRecords;

    /**
     * 最后跟进时间
     */
    private Date lastFollowTime;

    /**
     * 客户编号
     */
    private String customerNum;

    /**
     * 是否僵尸粉
     */
    private Integer isZombieFans;

    /**
     * 建联计划名称
     */
    private String planName;

    /**
     * 建联计划类型
     */
    private Integer planType;

    /**
     * 建联计划类型描述
     */
    private String  planTypeDesc;

}
