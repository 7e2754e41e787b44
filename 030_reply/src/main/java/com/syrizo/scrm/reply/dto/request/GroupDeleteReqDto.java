/*
 * Request naming the reply group to delete; validate throws IllegalArgumentException only when id
 * is null.
 */
package com.syrizo.scrm.reply.dto.request;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

@Data
public class GroupDeleteReqDto {
    private String id;

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(id), "分组ID不能为空");
    }
}
