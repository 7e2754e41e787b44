/*
 * Wraps a list of ids for batch requests.
 */
package com.syrizo.scrm.marketing.dto;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.springframework.util.CollectionUtils;

/**
 * 一组编号
 */
@Data
public class IdsReq {
    private List<String> ids;

    /**
     * Throws IllegalArgumentException with the given message when ids is null or empty.
     */
    public void validate() {
        Preconditions.checkArgument(!CollectionUtils.isEmpty(ids), "ids不能为空");
    }
}
