/*
 * Edit request for a task group. validate checks only sopNum, while validateStatus also requires a
 * task status.
 */
package com.syrizo.scrm.groupsend.dto.request.sop;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 任务组编辑请求参数
 * </p>
 *
 */
@Data
public class EditSopReqDto {


    /**
     * 任务组号
     */
    private String sopNum;

    /**
     * 子任务号
     */
    private List<String> childrenIds;

    /**
     * 任务编辑时可修改的任务状态
     */
    private Integer taskStatus;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(sopNum), "sopNum不能为空");
    }

    /**
     * Runs validate first, so a blank sopNum fails before taskStatus is looked at.
     */
    public void validateStatus() {
        validate();
        // Only 0 or 1 pass; null, -1 or 2 each throw IllegalArgumentException.
        Preconditions.checkArgument(taskStatus != null && taskStatus >= 0 && taskStatus <= 1, "任务状态不正确，请确认必须为0或1");

    }

}
