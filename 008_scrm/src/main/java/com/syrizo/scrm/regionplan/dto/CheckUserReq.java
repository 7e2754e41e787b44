package com.syrizo.scrm.regionplan.dto;

import lombok.Data;

import java.util.List;

/**
 * 校验员工请求参数
 */
@Data
public class CheckUserReq {

    /**
     * 企微员工列表
     */
    private List<String> weworkUserIds;
}
