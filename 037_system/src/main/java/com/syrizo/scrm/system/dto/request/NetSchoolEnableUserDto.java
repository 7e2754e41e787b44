/*
 * Lombok holder for a single status flag.
 */
package com.syrizo.scrm.system.dto.request;

import lombok.Data;

@Data
public class NetSchoolEnableUserDto {

    /**
     * 1-启用 0-禁用
     */
    private Integer status;
}
