/*
 * Request naming a meeting, a customer name and paging parameters, with Lombok-generated accessors
 * and a presence check for the meeting id.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.io.Serializable;

@Data
public class MajorCustomerReq implements Serializable {

    /**
     * 会议id
     */
    private Long meetingId;

    /**
     * 姓名
     */
    private String name;

    /**
     * 分页参数
     */
    private PageDto pageDto;

    /**
     * Throws IllegalArgumentException when meetingId is null; name and pageDto are not checked.
     */
    public void validate() {
        Preconditions.checkArgument(meetingId != null, "会议id不能为空");
    }
}
