/*
 * One registration type: an Integer id and its name.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校报名类型
 */
@Data
public class SignTypeInfo {

    private Integer id;

    private String name;
}
