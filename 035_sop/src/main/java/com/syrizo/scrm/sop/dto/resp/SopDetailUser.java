/*
 * An executing staff member in SOP details: number, wework user id and name.
 */
package com.syrizo.scrm.sop.dto.resp;

import lombok.Data;

/**
 * SOP 详情中的执行员工
 */
@Data
public class SopDetailUser {

    /** 员工编号 */
    private String id;

    private String weworkUserId;

    private String name;
}
