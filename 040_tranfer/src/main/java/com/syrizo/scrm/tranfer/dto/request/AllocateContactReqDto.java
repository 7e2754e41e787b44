/*
 * Carries a request to hand one departing member's customers to a takeover member, either all of
 * them or a chosen set of contact ids, with optional filters; validateParams throws
 * IllegalArgumentException on incomplete input.
 */
package com.syrizo.scrm.tranfer.dto.request;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class AllocateContactReqDto {

    /**
     * 是否全选
     */
    private Boolean isSelectAll;

    /**
     * 离职成员userId
     */
    private String weworkUserId;

    /**
     * 接替成员userId
     */
    private String takeoverUserId;

    /**
     * 客户id集合，非全选时不能为空
     */
    private Set<String> contactIds;

    /**
     * 高级筛选条件
     */
    private SelectParams selectParams;

    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(isSelectAll), "是否全选不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId), "离职成员唯一标识不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(takeoverUserId), "接替成员唯一标识不能为空");
        // Boolean.FALSE.equals means only an explicit false demands contactIds; when select-all is
        // true, contactIds may be empty or null.
        if (Boolean.FALSE.equals(isSelectAll)) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(contactIds), "客户id集合不能为空");
        }
    }

}
