/*
 * One permission as returned to the client: its id, code, name and path, plus the id and name of
 * the system it belongs to.
 */
package com.syrizo.scrm.permission.dto.response;

import java.io.Serializable;

import lombok.Data;

/**
 * 权限
 */
@Data
public class PermissionRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String code;

    private String name;

    private String path;

    private Long systemId;

    private String systemName;
}
