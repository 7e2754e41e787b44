/*
 * Per-staff statistics row: the promoting staff member, scan, browsing, add-contact and group-join
 * counts, staff type and department.
 */
package com.syrizo.scrm.applet.dto.resp;

import com.syrizo.common.annotation.FieldDesc;

import lombok.Data;

@Data
public class AppletStaffListResp {
    @FieldDesc(desc="推广员工")
    private String spreadStaffName;
    @FieldDesc(desc="扫码人数")
    private Integer scanCount;
    @FieldDesc(desc="浏览人数")
    private Integer browsePeopleCount;
    @FieldDesc(desc="加v人数")
    private Integer addWeworkCount;
    @FieldDesc(desc="入群人数")
    private Integer intoGroupCount;
    /**
     * Only staffTypeDesc, not this numeric code, has a FieldDesc label.
     */
    private Integer staffType;
    @FieldDesc(desc="员工类型")
    private String staffTypeDesc;
    @FieldDesc(desc="部门")
    private String deptName;
    /**
     * Like staffType, userId has no FieldDesc label.
     */
    private String userId;

}
