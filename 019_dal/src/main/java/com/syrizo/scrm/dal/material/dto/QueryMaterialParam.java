/*
 * Carries one business owner key, an id plus a type, used as one element of the params list when
 * materials of several owners are queried at once.
 */
package com.syrizo.scrm.dal.material.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * 素材所属业务: 业务id + 业务类型
 */
@Getter
@Setter
public class QueryMaterialParam {

    private Long fkId;

    private Integer fkType;

    public static QueryMaterialParam build(Long fkId, Integer fkType) {
        QueryMaterialParam param = new QueryMaterialParam();
        param.setFkId(fkId);
        param.setFkType(fkType);
        return param;
    }
}
