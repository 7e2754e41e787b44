/*
 * A phone number to add with its remark and, for marketing SOP, the number of the member who
 * carries out the task.
 */
package com.syrizo.scrm.common.dto.addfriend;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 要添加的手机号及其备注名；营销SOP按成员分配时带上成员编号
 */
@Data
public class TelAndRemarkDto {

    private String tel;

    /** 备注名，未填为空串 */
    private String remark = "";

    /** 执行成员编号（营销SOP） */
    private String weworkUserNum;

    /**
     * 任务内手机号的唯一键：手机号，带成员编号时为 手机号:成员编号
     */
    public String getUniqKey() {
        // Tel 138 with member u01 gives the key 138:u01; when the member number is blank, the key
        // is just the phone number.
        return StringUtils.isBlank(weworkUserNum) ? tel : tel + ":" + weworkUserNum;
    }

    /**
     * Only tel is required; a blank tel throws IllegalArgumentException.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(tel), "手机号不能为空");
    }
}
