/*
 * Groups a module's permissions under its name; Lombok @Data supplies the accessors, equals,
 * hashCode and toString for both fields.
 */
package com.syrizo.scrm.permission.dto.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 一个模块的权限
 */
@Data
public class PermissionGroupRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String moduleName;

    private List<PermissionRespDto> permissions;
}
