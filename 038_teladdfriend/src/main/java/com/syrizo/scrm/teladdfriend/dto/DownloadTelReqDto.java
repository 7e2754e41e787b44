/*
 * Carries the filters for downloading a task's phone add-friend records. validateParams rejects a
 * blank task number, and rejects a status only when it is present and
 * TelAddFriendStatus.getTelAddFriendStatus returns null for it.
 */
package com.syrizo.scrm.teladdfriend.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.TelAddFriendStatus;

import java.util.Date;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class DownloadTelReqDto {

    //任务唯一标识 必选
    private String taskNum;
    //添加状态 非必选
    private Integer status;
    private String query;
    //开始创建时间 非必选
    private Date beginCreateTime;
    //结束创建时间 非必选
    private Date endCreateTime;
    //是否进群 非必选
    private Integer isJoinRoom;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(taskNum), "任务唯一标识不能为空");
        // Status is optional, so null skips the lookup. Only a non-null code has to match a known
        // enum constant, and any unknown code raises IllegalArgumentException.
        if (Objects.nonNull(status)) {
            TelAddFriendStatus telAddFriendStatus = TelAddFriendStatus.getTelAddFriendStatus(status);
            Preconditions.checkArgument(Objects.nonNull(telAddFriendStatus), "添加状态值不合法");
        }
    }
}
