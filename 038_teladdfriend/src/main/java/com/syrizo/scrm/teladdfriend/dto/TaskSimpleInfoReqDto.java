/*
 * Names one member within one task; validateParams throws IllegalArgumentException through Guava
 * Preconditions when either id is null, empty or whitespace.
 */
package com.syrizo.scrm.teladdfriend.dto;

import com.google.common.base.Preconditions;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class TaskSimpleInfoReqDto {

    private String taskNum;

    private String weworkUserNum;

    public void validateParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(taskNum), "任务唯一标识不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserNum), "成员唯一标识不能为空");
    }

}
