/*
 * Serializable request linking an org to an online school, with a check that both ids are present.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.google.common.base.Preconditions;
import lombok.Data;

import java.io.Serializable;

/**
 * 机构关联网校
 */
@Data
public class OrgNetSchoolReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 机构id */
    private Long id;

    private Long netSchoolId;

    /**
     * Checks id before netSchoolId and throws IllegalArgumentException at the first null.
     */
    public void validate() {
        Preconditions.checkArgument(id != null, "机构id不能为空");
        Preconditions.checkArgument(netSchoolId != null, "网校id不能为空");
    }
}
