package com.syrizo.scrm.sop.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * SOP 模板任务: 企微群发的内容
 */
@Data
public class GroupSendDto {

    /** 关联的业务任务id */
    private Long fkTaskId;

    /** 关联的业务类型, 未传时为0 */
    private Integer fkType;

    /** 群发的消息 */
    private List<UniformMsgDto> contentList;

    /**
     * The message list must not be null or empty.
     */
    public void validateParams() {
        // Only contentList is checked. fkTaskId and fkType may still be null.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(contentList), "群发内容不能为空");
    }
}
