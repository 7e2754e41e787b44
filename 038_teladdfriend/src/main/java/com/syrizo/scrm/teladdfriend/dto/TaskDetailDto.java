/*
 * Describes one phone add-friend task's settings: channels, sales accounts, tags, add type,
 * deadline, remark template and welcome message. Lombok's @Data generates the accessors, equals
 * and hashCode over every field, including the nested lists.
 */
package com.syrizo.scrm.teladdfriend.dto;

import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.common.dto.addfriend.TelAddFriendWelcomeDto;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class TaskDetailDto {

    // 任务唯一标识
    private String taskNum;
    // 任务名称
    private String taskName;
    // 获客渠道集合
    private List<ChannelDto> channelList;
    // 销售账号集合
    private List<WeworkUserDto> weworkUserList;
    // 添加类型
    private Integer addType;
    // 标签集合
    private List<WeworkTagDto> tagList;
    // 任务期限
    private Date deadline;
    // 重复手机号是否添加
    private Integer isDistinct;
    // 备注模版
    private String friendRemark;
    // 欢迎语
    private TelAddFriendWelcomeDto friendWelcome;
}
