/*
 * Changes a material's listing status by id; no validation is defined.
 */
package com.syrizo.scrm.material.dto.req;

import lombok.Data;

@Data
public class AppletMaterialModStatusReq {
    /**
     * 资料num
     */
    private String id;
    /**
     * 上下架状态
     */
    private Integer status;
}
