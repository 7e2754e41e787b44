/*
 * Request keyed by an Integer id; validate() rejects only null, so zero or a negative id passes.
 */
package com.syrizo.scrm.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

@Data
public class CategoriesReq {
    private Integer id;

    public void validate() {
        Preconditions.checkArgument(id != null, "id不能为空");
    }
}
