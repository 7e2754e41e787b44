/*
 * Identifies a group-send task by task number, or an SOP by sopNum, with optional paging. It
 * offers two checks of differing strictness.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
* @Description groupSend task编号
*/
@Data
public class IdReq {

    /**
     * taskNum
     */
    private String taskNum;

    /**
     * sopNum
     */
    private String sopNum;

    /**
     * 翻页对象
     */
    private PageDto pageDto;

    /**
     * Requires taskNum itself, so a request carrying only sopNum fails here.
     */
    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(taskNum), "taskNum不能为空");
    }

    /**
     * Passes when either number is non-blank. It throws only when both are null, empty or
     * whitespace.
     */
    public void validateSendTarget(){
        Preconditions.checkArgument(StringUtils.isNotBlank(taskNum) || StringUtils.isNotBlank(sopNum), "taskNum和sopNum不能为空");
    }

}
