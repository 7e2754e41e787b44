/*
 * Holds one attribute key/value pair, read from JSON under either the camelCase names or attr_key
 * and attr_value.
 */
package com.syrizo.scrm.shop.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.google.common.base.Preconditions;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AttrItem {

    /*属性名称*/
    @JsonAlias("attr_key")
    private String attrKey;
    /*属性值*/
    @JsonAlias("attr_value")
    private String attrValue;

    /**
     * Throws IllegalArgumentException if either part is null, blank or over 40 characters; a
     * 41-character attrValue fails the second check.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(attrKey) && StringUtils.length(attrKey) <= 40, "attrKey不能为空,且最多为40个字符");
        Preconditions.checkArgument(StringUtils.isNotBlank(attrValue) && StringUtils.length(attrValue) <= 40, "attrValue不能为空,且最多为40个字符");
    }
}
