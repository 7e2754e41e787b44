/*
 * Holds a request for counts across departing members, either all of them or the listed userIds,
 * with optional filters; validateParams throws IllegalArgumentException on invalid input.
 */
package com.syrizo.scrm.tranfer.dto.request;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class AllocateCountReqDto {

    /**
     * 是否全选
     */
    private Boolean isSelectAll;

    /**
     * 离职成员userId集合，当isSelectAll为false时非空
     */
    private List<String> weworkUserIds;

    /**
     * 高级筛选条件
     */
    private SelectParams selectParams;

    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(isSelectAll), "是否全选的值不能为空");
        // With isSelectAll true, weworkUserIds is not checked at all.
        if (Boolean.FALSE.equals(isSelectAll)) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkUserIds), "非全选情况下离职成员userId集合不能为空");
        }
    }

}
