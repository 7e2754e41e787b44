package com.syrizo.scrm.dal.wework.dto;

import lombok.Data;

/**
 * 按成员查询
 */
@Data
public class WeworkUserBaseReq {

    /** 成员编号 */
    private String weworkUserId;
}
