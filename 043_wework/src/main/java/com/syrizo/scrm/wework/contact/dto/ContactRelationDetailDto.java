package com.syrizo.scrm.wework.contact.dto;

import com.syrizo.scrm.dal.wework.dto.WeworkRoomDto;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;

import java.util.List;

import lombok.Data;

/**
 * @description: 客户员工关系详情
 */
@Data
public class ContactRelationDetailDto {

    /** 列表唯一id */
    private String id;
    /** 客户id */
    private String contactId;
    /** 员工id */
    private String weworkUserId;
    /** 客户头像 */
    private String avatar;
    /** 客户昵称 */
    private String nickname;
    /** 客户备注名称 */
    private String remarkName;
    /** 客户性别 */
    private Integer sex;
    /** 客户类型 */
    private Integer type;
    /** 企业简称 */
    private String corpName;
    /** 备注的联系方式 */
    private List<String> remarkMobiles;
    /** 客户的手机号 */
    private List<String> customerMobiles;
    /** 客户的标签 */
    private List<WeworkTagDto> weworkTags;
    /** 渠道id */
    private String channelId;
    /** 渠道名称 */
    private String channelName;
    /** 渠道描述 */
    private String desc;
    /** 添加方式 */
    private Integer addWay;
    /** 添加方式描述 */
    private String addWayDesc;
    /** 国家/地区 */
    private String region;
    /** 所有群聊 */
    List<WeworkRoomDto> weworkRooms;
    /** 所有员工 */
    List<WeworkUserDto> weworkUsers;
    /** 是否是僵尸粉 */
    private Integer isZombieFans;
    /** 客户是否已删除 */
    private Integer isDeleted;
}
