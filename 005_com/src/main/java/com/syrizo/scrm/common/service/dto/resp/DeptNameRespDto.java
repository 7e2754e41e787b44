/*
 * Serializable pair of department id and department name, with Lombok-generated accessors and
 * setters.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 部门名称
 */
@Data
public class DeptNameRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer deptId;

    private String deptName;
}
