/*
 * Request for editing a conversation archive record. Lombok supplies the accessors. validate only
 * checks the id and the status and leaves every other field unchecked.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.ConversationArchiveStatusEnum;

import java.util.Objects;

import lombok.Data;

@Data
public class ConversationArchiveEditReqDto {

    private Long id;

    /**
     * 报名人名称
     */
    private String applyName;

    /**
     * 会话存档状态
     */
    private Integer status;

    /**
     * 累计报名次数
     */
    private Long applyCount;

    /**
     * 成交金额
     */
    private Long dealAmount;

    private String remark;

    /**
     * 附件
     */
    private String attachments;

    /**
     * 累计到课次数
     */
    private Long realOpenCount;

    /**
     * Guava Preconditions throws IllegalArgumentException with the given message on the first
     * failed check.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(id), "ID不能为空");
        // Status must be a value that getEnumBy resolves to a non-null enum.
        Preconditions.checkArgument(Objects.nonNull(ConversationArchiveStatusEnum.getEnumBy(status)), "会话存档状态不合法");
    }
}
