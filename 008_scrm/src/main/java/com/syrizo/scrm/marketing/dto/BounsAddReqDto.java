/*
 * Creates a code set: a non-blank name and a non-empty code list are required.
 */
package com.syrizo.scrm.marketing.dto;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 新增奖励码集
 */
@Data
public class BounsAddReqDto {
    /** 码集名称 */
    private String name;

    /** 码 */
    private List<String> bounsList;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "名称不能为空");
        // Spring CollectionUtils treats both null and empty as empty; blank or duplicate codes
        // inside the list are not checked.
        Preconditions.checkArgument(!CollectionUtils.isEmpty(bounsList), "兑换码不能为空");
    }
}
