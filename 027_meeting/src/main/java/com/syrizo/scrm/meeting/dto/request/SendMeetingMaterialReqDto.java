/*
 * Request to send meeting material to one customer, built on the meeting detail request.
 * validate() runs the parent checks first and then requires the customer id.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@Data
@EqualsAndHashCode(callSuper = false)
public class SendMeetingMaterialReqDto extends MeetingDetailReqDto {
    private String weworkContactId;

    /**
     * 发送方式 1点名 2私聊
     */
    private int sendType = 2;

    /**
     * 操作类型 0点名、发送 1再次发送（从最新邀约状态开始发送）
     */
    private int operateType;

    @Override
    public void validate() {
        super.validate();
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkContactId), "客户id不能为空");
    }
}
