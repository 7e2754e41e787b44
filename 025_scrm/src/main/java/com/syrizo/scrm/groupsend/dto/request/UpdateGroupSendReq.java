/*
 * Carries the fields for updating a group-send task, and validate checks them. Each failed rule
 * throws IllegalArgumentException with its message, and Lombok @Data supplies the accessors.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class UpdateGroupSendReq {

   String taskNum;

    Integer fkType;
    /**
     * SOP模板id
     */
    Long fkId;
    /**
     * 过期时间
     */
    Date deadline;

    /**
     * 群发内容
     */
    List<UniformMsgDto> contents;

    /**
     * 操作人
     */
    Long operatorId;

    /**
     * 发送端
     */
    Integer source;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(taskNum), "taskNum is null or empty");
        Preconditions.checkArgument(fkType != null, "fkType is null");
        Preconditions.checkArgument(fkId != null, "fkId is null");
        // An update must carry a new deadline, a non-empty contents list, or both. For example, a
        // null deadline with empty contents fails.
        Preconditions.checkArgument(deadline != null || CollectionUtils.isNotEmpty(contents), "deadline,contents can not be null at same time");
        Preconditions.checkArgument(operatorId != null, "operatorId is null");
        // Contents may be left out once a deadline is set, so each message is validated only when
        // the list has entries.
        if(CollectionUtils.isNotEmpty(contents)) {
            contents.forEach(a->a.validate());
        }

    }

}
