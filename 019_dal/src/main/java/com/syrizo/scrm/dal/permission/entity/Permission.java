/*
 * Maps one permission code and name to an API path and an HTTP request method inside a system.
 */
package com.syrizo.scrm.dal.permission.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 接口权限：权限码与接口路径
 */
@Table(name = "permission")
@Getter
@Setter
public class Permission {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Groups permissions by the system they belong to.
     */
    private Long systemId;

    private String code;

    private String name;

    private String moduleName;

    private String path;

    /**
     * Stored with path, so the same path can carry a different code for each method.
     */
    private String requestMethod;

    private Long createBy;

    private Long updateBy;
}
