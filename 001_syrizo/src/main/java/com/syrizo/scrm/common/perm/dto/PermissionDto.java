/*
 * Serializable value describing one interface permission: its module and method ids, display
 * names, permission code, request path and HTTP method.
 */
package com.syrizo.scrm.common.perm.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 扫描得到的接口权限
 */
@Data
public class PermissionDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer moduleId;
    private String moduleName;
    private Integer methodId;
    private String name;
    private String code;
    private String path;
    private String requestMethod;
}
