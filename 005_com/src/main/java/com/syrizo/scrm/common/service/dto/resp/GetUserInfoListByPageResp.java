/*
 * Serializable page result holding a list of UserSimpleInfo items alongside an Integer total, with
 * Lombok accessors.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 员工分页
 */
@Data
public class GetUserInfoListByPageResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<UserSimpleInfo> list;

    private Integer total;
}
