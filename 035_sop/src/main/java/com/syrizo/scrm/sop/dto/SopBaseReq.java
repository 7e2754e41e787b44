package com.syrizo.scrm.sop.dto;

import lombok.Data;

/**
 * <p>
 * SOP请求的基础Req，其他Req继承这个
 * </p>
 *
 */
@Data
public class SopBaseReq {

    /**
     * sopId
     */
    private String sopId;

}
