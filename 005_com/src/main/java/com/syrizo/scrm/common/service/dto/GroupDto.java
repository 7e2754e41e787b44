/*
 * Serializable id, name and type for a group, all plain strings with Lombok-generated accessors.
 */
package com.syrizo.scrm.common.service.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 通用分组
 */
@Data
public class GroupDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 分组编号, 默认分组为 default */
    private String id;

    /** 分组名 */
    private String name;

    /** 分组业务类型 */
    private String type;
}
