/*
 * Serializable customer record with Lombok accessors and two constructors.
 */
package com.syrizo.scrm.common.service.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 客户（手机号、姓名、归属员工）
 */
@Data
@NoArgsConstructor
public class CustomerDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 手机号 */
    private String phone;

    /** 姓名 */
    private String name;

    /** 归属员工id */
    private Long userId;

    /**
     * Leaves userId null; the no-argument constructor leaves all three fields null.
     */
    public CustomerDto(String phone, String name) {
        this.phone = phone;
        this.name = name;
    }
}
