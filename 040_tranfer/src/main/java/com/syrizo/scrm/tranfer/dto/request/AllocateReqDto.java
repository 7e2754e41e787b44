/*
 * Describes a bulk transfer from several departing members to one takeover member, covering all
 * members or a given id set, with optional filters; validateParams throws IllegalArgumentException
 * when required fields are missing.
 */
package com.syrizo.scrm.tranfer.dto.request;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class AllocateReqDto {

    /**
     * 是否全选，为false时离职成员userId集合不能为空
     */
    private Boolean isSelectAll;

    /**
     * 离职成员userId集合
     */
    private Set<String> weworkUserIds;

    /**
     * 接替成员userId
     */
    private String takeoverUserId;

    /**
     * 高级筛选条件
     */
    private SelectParams selectParams;

    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(isSelectAll), "是否全选不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(takeoverUserId), "接替成员userId不能为空");
        // No single departing member id is required here; only an explicit false makes
        // weworkUserIds mandatory.
        if (Boolean.FALSE.equals(isSelectAll)) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkUserIds), "离职成员userId集合不能为空");
        }
    }

}
