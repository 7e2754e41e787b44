/*
 * Carries newly imported phone numbers together with a deduplication count. Because mobiles is a
 * Set, it holds each number only once.
 */
package com.syrizo.scrm.teladdfriend.dto;

import com.google.common.base.Preconditions;

import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 *  对任务中手机号去重结果参数
 * </p>
 */
@Data
public class MobileDto {

    // 去重值
    private Integer filterCount;

    // 用来传递新导入的电话号码
    private Set<String> mobiles;

    /**
     * Fails for a null set as well as an empty one, since CollectionUtils.isNotEmpty treats both
     * as empty.
     */
    public void validateParams() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(mobiles), "手机号集合不能为空");
    }
}
