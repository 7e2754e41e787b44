/*
 * Request carrying a user id and a list of secondary user ids; validate throws
 * IllegalArgumentException only when userId is null and never checks the list.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.ToString;

@ToString
@Data
public class UserBindRelationReqDto {

    /**
     * 用户编号，必传参数
     */
    private Long userId;

    private List<Long> secondaryUserId;

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(userId), "用户编号不能为空");
    }
}
