/*
 * Serializable refund settings holding the selectable reasons as IdName pairs plus an approval
 * type code, with Lombok accessors.
 */
package com.syrizo.scrm.common.service.dto.resp;

import com.syrizo.scrm.common.dto.IdName;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 退款配置
 */
@Data
public class RefundOrderConfigDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 退款原因 */
    private List<IdName> reasons;

    private Integer approvalType;
}
