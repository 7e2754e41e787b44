/*
 * Request naming packages by ID, where validate rejects a null or empty packageIds list with
 * IllegalArgumentException.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class PackageMenuReqDto {

    /**
     * id集合
     */
    private List<Long> packageIds;

    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(packageIds),"ID不能为空");
    }

}
