/*
 * Response row for one allocation record: an external contact, with its remark name, company,
 * phones and tag names, moved from an employee to a takeover employee, plus status and allocation
 * time.
 */
package com.syrizo.scrm.tranfer.dto.response;

import com.syrizo.common.dto.resp.IdAndNameDto;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class InJobAllocateRecordRespDto {
    /**外部联系人ID*/
    private String weworkContactId;
    /**外部联系人头像*/
    private String avatar;
    /**外部联系人名称*/
    private String nickname;
    /**备注名称*/
    private String remark;
    /**备注公司*/
    private String corpName;
    /**备注电话*/
    private List<String> remarkMobiles;
    /**标签名称*/
    private List<String> weworkTagNames;
    /**员工ID*/
    private String weworkUserId;
    /**员工名称*/
    private String weworkUserName;
    /**状态*/
    private Integer status;
    /**状态描述*/
    private String statusDesc;
    /**接替员工ID*/
    private String takeoverUserId;
    /**接替员工名称*/
    private String takeoverUserName;
    /**员工部门信息*/
    private List<List<IdAndNameDto>> nodes;
    /**分配时间*/
    private Date allocateTime;
}
