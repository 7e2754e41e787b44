package com.syrizo.scrm.lockcustomer.dto;

import com.syrizo.scrm.common.dto.IdName;
import com.syrizo.scrm.common.service.dto.req.ShareCustomerConfigDto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 客资共享配置，及成员是否有共享权限
 */
@Data
public class ShareCustomerResp implements Serializable {

    /** 是否启用 */
    private Integer status;

    /** 共享的内容开关 */
    private ShareCustomerConfigDto customerConfigDto;

    /** 可共享的部门 */
    private List<IdName<Long>> weworkDepIds;

    /** 可共享的成员 */
    private List<IdName<String>> weworkUserNums;

    /** 是否有共享权限 0 否 1 是 */
    private Integer hasPermission;
}
