/*
 * Request to act on a batch of users' accounts. validate rejects an empty id list and an unknown
 * type.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.HandleQyAccountType;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class HandleQyAccountReqDto {

    /**
     * 用户id
     */
    private List<Long> ids;

    /**
     * 1-开通 2-关闭, 见 HandleQyAccountType
     */
    private Integer type;

    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "用户不能为空");
        // Runs only after ids passed; a type that HandleQyAccountType.get cannot resolve fails.
        Preconditions.checkArgument(Objects.nonNull(HandleQyAccountType.get(type)), "操作类型不合法");
    }
}
