/*
 * Carries the request to create a task that adds friends by phone number: the task name, executing
 * members, add type, dedup flag, phone entries with remarks, and optional channels, tags,
 * deadline, file and welcome message. Lombok @Data supplies the accessors. validate checks the
 * required fields in a fixed order and throws IllegalArgumentException with the message of the
 * first rule that fails. taskType defaults to the normal add type and isMarketingSop to false when
 * the caller leaves them unset.
 */
package com.syrizo.scrm.teladdfriend.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.addfriend.TelAddFriendWelcomeDto;
import com.syrizo.scrm.common.dto.addfriend.TelAndRemarkDto;
import com.syrizo.scrm.common.enums.addfriend.AddFriendsTaskType;
import com.syrizo.scrm.common.enums.addfriend.TelAddType;

import java.util.Date;
import java.util.Objects;
import java.util.Set;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 通过手机号添加好友入参
 *
 */
@Data
public class TelAddFriendAddReqDto {

    /**
     * 任务编号
     * */
    private String taskNum;

    /**
     * 任务名
     * */
    private String taskName;
    /**
     * 执行成员
     * */
    private Set<String> weworkUserNums;

    /**
     * 招募渠道
     * */
    private Set<String> channelIds;

    /**
     * 添加方式
     * {@link TelAddType}
     * */
    private Integer addType;

    /**
     * 标签IDs
     * */
    private Set<String> tagIds;

    /**
     * 是否去重
    */
    private Integer isDistinct;

    /**
     * 限制日期
     * */
    private Date deadline;

    /**
     * 文件地址
     * */
    private String fileUrl;

    /**
     * 备注格式
     * */
    private String friendRemark;

    /**
     * 欢迎语
     * */
    private TelAddFriendWelcomeDto friendWelcome;

    /**
     * 手机号列表及备注
     * */
    private Set<TelAndRemarkDto> telAndRemarkDtos;

    /**
     * 任务类型
     */
    private Integer taskType = AddFriendsTaskType.NORMAL_ADD.getValue();

    /**
     * 是否是营销sop
     *
     */
    private Boolean isMarketingSop = Boolean.FALSE;

    private String corpId;

    private Long bizId;

    /**
     * Defaults to -1 when the caller does not set it; validate leaves this field, corpId and bizId
     * unchecked.
     */
    private Long userId = -1L;

    /**
     * Fails fast: Guava's checkArgument throws at the first broken rule, so the rules after it are
     * not checked.
     */
    public void validate(){
        // The blank check runs before the length check so that length() is never called on null; a
        // 255-character name passes and a 256-character name fails.
        Preconditions.checkArgument(StringUtils.isNotBlank(taskName), "任务名不能为空");
        Preconditions.checkArgument(taskName.length() <= 255, "任务名称长度超过255");
        Preconditions.checkArgument(Objects.nonNull(addType), "添加手机号方式不能为空");
        // This lookup is reached only after the null check above; an addType for which
        // TelAddType.get returns null is rejected here.
        Preconditions.checkArgument(Objects.nonNull(TelAddType.get(addType)), "添加手机号方式不合法");
        Preconditions.checkArgument(Objects.nonNull(isDistinct), "是否去重不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(telAndRemarkDtos), "手机号不能为空");
        // This runs after the emptiness check, so the set is not null here; a failing entry is
        // reported before the member check below.
        telAndRemarkDtos.forEach(TelAndRemarkDto::validate);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkUserNums), "成员不能为空");
    }

}
