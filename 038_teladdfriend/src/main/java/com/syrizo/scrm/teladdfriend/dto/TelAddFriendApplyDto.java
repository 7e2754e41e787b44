/*
 * Request naming one subtask by detailNum; validateParams rejects a null, empty or whitespace-only
 * detailNum with IllegalArgumentException.
 */
package com.syrizo.scrm.teladdfriend.dto;

import com.google.common.base.Preconditions;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 通过手机号添加好友入参
 *
 */
@Data
public class TelAddFriendApplyDto {

    /**
     * 子任务唯一标识
     * */
    private String detailNum;

    public void validateParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(detailNum), "子任务唯一标识不能为空");
    }

}
